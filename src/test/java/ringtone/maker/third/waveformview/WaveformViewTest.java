package ringtone.maker.third.waveformview;

import android.graphics.Canvas;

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
        assertEquals(43, view.secondsToPixels(1.0));
        assertEquals(1000, view.pixelsToMillisecs(43), 12);

        view.setSelection(43, 86, 0);
        view.zoomIn();
        view.zoomIn();
        assertFalse(view.canZoomIn());
        view.zoomIn();
        assertEquals(4 * 215, view.getMaxPos());
        assertEquals(4 * 43, view.getStart());
        assertEquals(4 * 86, view.getEnd());
        assertEquals(172, view.secondsToPixels(1.0));
        assertEquals(43, view.secondsToFrames(1.0));

        for (int i = 0; i < 6; i++) {
            view.zoomOut();
        }
        assertFalse(view.canZoomOut());
        assertTrue(view.canZoomIn());
        assertEquals(215 / 8, view.getMaxPos());
        assertEquals(40, view.secondsToFrames(view.pixelsToSeconds(5)));
    }
}
