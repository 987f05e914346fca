/*
 * Two Robolectric tests build a WaveformView without a layout and load WAV files written by
 * RingtoneEditActivityTest.wav and parsed by CheapSoundFile. The first checks the empty view, then
 * the conversions across the zoom levels. The second measures the view at 720 px and checks the
 * scroll offset after a run of zoom steps.
 */
package ringtone.maker.third.waveformview;

import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ringtone.maker.modules.main.RingtoneEditActivityTest;
import ringtone.maker.modules.soundfile.CheapSoundFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The waveform's own rules: nothing before a file is set, the zoom bounds, and conversions that
 * scale with the zoom while frames and seconds do not.
 */
@RunWith(RobolectricTestRunner.class)
public class WaveformViewTest {

    @Test
    public void zoomIsBoundedAndConversionsFollowIt() throws Exception {
        WaveformView view = new WaveformView(RuntimeEnvironment.getApplication(), null);
        // With no sound file set, setting a selection and drawing must not throw, and every query
        // answers 0 or false.
        view.setSelection(0, 10, 0);
        view.draw(new Canvas());
        assertFalse(view.canZoomIn() || view.canZoomOut());
        assertEquals(0, view.getMaxPos());
        assertEquals(0, view.pixelsToMillisecs(100));

        // 44100 Hz, 215 frames of 1024 samples: one pixel per frame fits a 320 px screen.
        File file = RingtoneEditActivityTest.wav(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "w.wav"), 44100, 215 * 1024);
        view.setSoundFile(CheapSoundFile.create(file.getPath(), null));
        assertEquals(215, view.getMaxPos());
        // 44100 / 1024 = 43.07 frames a second at one pixel a frame, so one second is 43 pixels.
        assertEquals(43, view.secondsToPixels(1.0));
        // 43 pixels are 43 × 1024 / 44100 = 998.5 ms, within the 12 ms tolerance of 1000.
        assertEquals(1000, view.pixelsToMillisecs(43), 12);

        view.setSelection(43, 86, 0);
        // Two zoom-ins reach the top level and the third changes nothing. Positions end at four
        // times their starting values, so 43 and 86 become 172 and 344.
        view.zoomIn();
        view.zoomIn();
        assertFalse(view.canZoomIn());
        view.zoomIn();
        assertEquals(4 * 215, view.getMaxPos());
        assertEquals(4 * 43, view.getStart());
        assertEquals(4 * 86, view.getEnd());
        assertEquals(172, view.secondsToPixels(1.0));
        // Frames per second stay at 43 at any zoom; only pixels scale.
        assertEquals(43, view.secondsToFrames(1.0));

        for (int i = 0; i < 6; i++) {
            // From four times, five steps reach one eighth and the sixth is refused. 215 / 8
            // truncates to 26.
            view.zoomOut();
        }
        assertFalse(view.canZoomOut());
        assertTrue(view.canZoomIn());
        assertEquals(215 / 8, view.getMaxPos());
        // At one eighth a pixel covers eight frames, so 5 pixels come back as 40 frames.
        assertEquals(40, view.secondsToFrames(view.pixelsToSeconds(5)));
    }

    @Test
    public void zoomKeepsPartOfTheWaveformInView() throws Exception {
        WaveformView view = new WaveformView(RuntimeEnvironment.getApplication(), null);
        // An exact 720 px width makes 360 the middle used by the offset checks.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // 3.51 s: 151 frames, which fit 720 px at four pixels a frame.
        File file = RingtoneEditActivityTest.wav(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "z.wav"), 44100, 151 * 1024);
        view.setSoundFile(CheapSoundFile.create(file.getPath(), null));
        assertEquals(604, view.getMaxPos());

        // Out twice, in three times, out once: the middle of the view never passes the end.
        boolean[] zoomIn = {false, false, true, true, true, false};
        for (boolean in : zoomIn) {
            if (in) {
                view.zoomIn();
            } else {
                view.zoomOut();
            }
            assertTrue(view.getOffset() + 360 <= view.getMaxPos() || view.getOffset() == 0);
        }
        assertEquals(0, view.getOffset());
        view.zoomIn();
        // The offset ends at 604 − 360 = 244, the largest offset the loop's check allows.
        assertEquals(604 - 360, view.getOffset());
    }
}
