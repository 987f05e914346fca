/*
 * Checks CheapSoundFile, which opens MP3, WAV and AMR files by reading their frames directly,
 * without a codec. setUp writes one file per format through TestAudio and gives the frames
 * distinct gains, so calling gains(file) on any output shows which source frames it holds and in
 * what order. Each edit works on the frames read when the object was created and writes a new
 * output file on every call. Copy and cut leave a clip at the path EditAudioFileManager holds, and
 * later pastes read that clip.
 */
package ringtone.maker.modules.soundfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ringtone.maker.modules.soundfile.TestAudio.MP3_FRAME;
import static ringtone.maker.modules.soundfile.TestAudio.concat;
import static ringtone.maker.modules.soundfile.TestAudio.gains;
import static ringtone.maker.modules.soundfile.TestAudio.range;
import static ringtone.maker.modules.soundfile.TestAudio.read;
import static ringtone.maker.modules.soundfile.TestAudio.write;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ringtone.maker.modules.b.a.EditAudioFileManager;
import ringtone.maker.util.SharedPrefs;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheapSoundFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private File mp3;
    private File wav;
    private File amr;
    // WAV: 2500 mono samples at 8000 Hz; frames of 1024 at 1000, -2000, then 452 at +-300.
    private short[] wavSamples = new short[2500];

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Saves go into the temporary folder.
        SharedPrefs.putPref(context, "save_audio_file_path", tmp.newFolder("save").getPath());
        // Five MP3 frames whose gains, 10 to 50, label them.
        mp3 = write(tmp.newFile("song.mp3"), TestAudio.mp3(10, 20, 30, 40, 50));
        for (int i = 0; i < wavSamples.length; i++) {
            // Samples below 1024 are 1000, samples up to 2048 are -2000, and the rest alternate
            // ±300, giving gains of 1000, 2000 and 300.
            wavSamples[i] = (short) (i < 1024 ? 1000 : i < 2048 ? -2000 : (i % 2 == 0 ? 300 : -300));
        }
        // The upper-case extension still opens as WAV, so extension matching ignores case.
        wav = write(tmp.newFile("voice.WAV"), TestAudio.wav(8000, 1, wavSamples));
        amr = write(tmp.newFile("rec.amr"), TestAudio.amr());
    }

    @Test
    public void opensEachFormatIntoFramesWithGains() throws Exception {
        CheapSoundFile m = CheapSoundFile.create(mp3.getPath(), null);
        assertEquals("MP3", m.getFormatName());
        // This file's MP3 frames carry 1152 samples each at 44100 Hz, mono, 128 kbps.
        assertEquals(5, m.getNumFrames());
        assertArrayEquals(new int[]{10, 20, 30, 40, 50}, gains(mp3));
        assertEquals(44100, m.getSampleRate());
        assertEquals(1, m.getChannels());
        assertEquals(1152, m.getSamplesPerFrame());
        assertEquals(128, m.getBitrate());

        CheapSoundFile w = CheapSoundFile.create(wav.getPath(), null);
        assertEquals("WAV", w.getFormatName());
        // 2500 samples at 1024 per frame give three frames, the last of 452 samples.
        assertEquals(3, w.getNumFrames());
        assertArrayEquals(new int[]{1000, 2000, 300}, gains(wav));
        assertEquals(8000, w.getSampleRate());
        assertEquals(128, w.getBitrate());
        assertEquals(1024, w.getSamplesPerFrame());

        CheapSoundFile a = CheapSoundFile.create(amr.getPath(), null);
        assertEquals("AMR", a.getFormatName());
        assertEquals(4, a.getNumFrames());
        // Set payload bits: 31 * 8, none, 5 * 8 / 4 for the SID frame, 31 * 4.
        assertArrayEquals(new int[]{248, 0, 10, 124}, gains(amr));
        assertEquals(8000, a.getSampleRate());
        assertEquals(160, a.getSamplesPerFrame());
    }

    @Test
    public void refusesOtherFilesAndStopsOnCancel() throws Exception {
        // An .ogg name is refused here, unlike in AudioFormats, and so is a name with no
        // extension.
        assertNull(CheapSoundFile.create(write(tmp.newFile("a.ogg"), new byte[10]).getPath(), null));
        assertNull(CheapSoundFile.create(write(tmp.newFile("noext"), new byte[10]).getPath(), null));
        try {
            CheapSoundFile.create(new File(tmp.getRoot(), "gone.mp3").getPath(), null);
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A cancel on the second progress call keeps the two frames read.
        final int[] calls = {0};
        CheapSoundFile partial = CheapSoundFile.create(mp3.getPath(), new CheapSoundFile.ProgressListener() {
            public boolean onProgress(double fractionComplete) {
                assertTrue(fractionComplete > 0 && fractionComplete <= 1);
                return ++calls[0] < 2;
            }
        });
        assertEquals(2, partial.getNumFrames());
        // The second frame kept is the one labelled 20.
        assertEquals(20, partial.getFrameGains()[1]);
    }

    @Test
    public void writeSegmentCopiesFramesInTheInputFormat() throws Exception {
        byte[] mp3Bytes = read(mp3);
        File out = new File(tmp.getRoot(), "out.mp3");
        CheapSoundFile.create(mp3.getPath(), null).writeSegment(out, 1, 2);
        // Frame 1 starts 30 bytes plus one frame into the file, and two frames end two frame
        // lengths after that.
        int first = 30 + MP3_FRAME;
        assertArrayEquals(range(mp3Bytes, first, first + 2 * MP3_FRAME), read(out));

        byte[] amrBytes = read(amr);
        out = new File(tmp.getRoot(), "out.amr");
        // This asks for 10 frames from frame 2, more than the file has; the output keeps the first
        // 6 bytes and everything from byte 6 + 33 to the end.
        CheapSoundFile.create(amr.getPath(), null).writeSegment(out, 2, 10);
        assertArrayEquals(concat(range(amrBytes, 0, 6), range(amrBytes, 6 + 33, amrBytes.length)), read(out));

        out = new File(tmp.getRoot(), "out.wav");
        // One frame from frame 1 is samples 1024 to 2048, under a fresh one-channel header.
        CheapSoundFile.create(wav.getPath(), null).writeSegment(out, 1, 1);
        byte[] pcm = TestAudio.pcm(Arrays.copyOfRange(wavSamples, 1024, 2048));
        assertArrayEquals(concat(TestAudio.wavHeader(8000, 1, pcm.length), pcm), read(out));
    }

    @Test
    public void editsKeepTheRightFrames() throws Exception {
        CheapSoundFile m = CheapSoundFile.create(mp3.getPath(), null);
        int type = m.getFormatType();
        File out = new File(tmp.getRoot(), "ringRm_temp1.mp3");

        // End frames are exclusive, so 1 to 4 keeps frames 1 to 3.
        assertEquals(2, m.trimTo(out, 1, 4));
        assertArrayEquals(new int[]{20, 30, 40}, gains(out));

        // Frames 1 and 2 are removed from the whole source, not from the trimmed file.
        assertEquals(3, m.removeRange(context, out, 0, 1, 3, type));
        assertArrayEquals(new int[]{10, 40, 50}, gains(out));

        // The clip keeps the input's extension.
        assertEquals(0, m.copyRange(context, 3, 5));
        File clip = new File(EditAudioFileManager.getInstance().getTempCopyFile());
        assertTrue(clip.getPath().endsWith(".mp3"));
        assertArrayEquals(new int[]{40, 50}, gains(clip));

        // Frames 0 and 1 leave the output and become the clip.
        assertEquals(1, m.cutRange(context, out, 0, 0, 2, type));
        assertArrayEquals(new int[]{30, 40, 50}, gains(out));
        assertArrayEquals(new int[]{10, 20}, gains(new File(EditAudioFileManager.getInstance().getTempCopyFile())));

        // Position 1 puts the clip before frame 1; position 5, the frame count, appends it.
        assertEquals(4, m.pasteAt(context, out, 1, type));
        assertArrayEquals(new int[]{10, 10, 20, 20, 30, 40, 50}, gains(out));
        assertEquals(4, m.pasteAt(context, out, 5, type));
        assertArrayEquals(new int[]{10, 20, 30, 40, 50, 10, 20}, gains(out));

        // The MP3 clip does not go into a WAV file, nor a WAV clip into an AMR file.
        CheapSoundFile w = CheapSoundFile.create(wav.getPath(), null);
        File wavOut = new File(tmp.getRoot(), "ringRm_temp1.wav");
        // The clip is still the MP3 left by the cut, so pasting it into a WAV output gives 5.
        assertEquals(5, w.pasteAt(context, wavOut, 0, w.getFormatType()));
        // Frame 2 of the WAV, samples 2048 to 2500, becomes the clip.
        assertEquals(0, w.copyRange(context, 2, 3));
        CheapSoundFile a = CheapSoundFile.create(amr.getPath(), null);
        assertEquals(5, a.pasteAt(context, new File(tmp.getRoot(), "ringRm_temp1.amr"), 0, a.getFormatType()));
        // A WAV clip goes into a WAV file.
        assertEquals(4, w.pasteAt(context, wavOut, 1, w.getFormatType()));
        // Frame 0, then the clip, then frames 1 and 2 of the source.
        byte[] pcm = concat(TestAudio.pcm(Arrays.copyOfRange(wavSamples, 0, 1024)),
                TestAudio.pcm(Arrays.copyOfRange(wavSamples, 2048, 2500)),
                TestAudio.pcm(Arrays.copyOfRange(wavSamples, 1024, 2500)));
        assertArrayEquals(concat(TestAudio.wavHeader(8000, 1, pcm.length), pcm), read(wavOut));

        // An output this format cannot be written as.
        assertEquals(6, m.trimTo(new File(tmp.getRoot(), "t.ogg"), 0, 1));
        // A .wav output from an MP3 source is refused with 6, the same as .ogg.
        assertEquals(6, m.removeRange(context, new File(tmp.getRoot(), "t.wav"), 0, 0, 1, type));
    }
}
