/*
 * Checks AudioFormats, which decodes through MediaExtractor and MediaCodec, against codecs whose
 * output can be predicted byte for byte. setUp builds 12,000 bytes of stereo PCM and installs
 * pass-through decoders for AAC and Vorbis plus a length-prefixing AAC encoder. track() writes a
 * file whose path the extractor maps to that PCM. Every saved or edited file is therefore made of
 * slices of pcm: frame k covers bytes 4096·k up to 4096·(k+1), capped at 12,000. tearDown clears
 * the codec and extractor registrations so each test starts with only what setUp adds.
 */
package ringtone.maker.modules.soundfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ringtone.maker.modules.soundfile.TestAudio.concat;
import static ringtone.maker.modules.soundfile.TestAudio.range;
import static ringtone.maker.modules.soundfile.TestAudio.read;
import static ringtone.maker.modules.soundfile.TestAudio.write;

import android.app.Application;
import android.content.Context;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import ringtone.maker.modules.b.a.EditAudioFileManager;
import ringtone.maker.util.SharedPrefs;

/**
 * The full decoder under Robolectric: the extractor serves the track's bytes in chunks of the
 * decoder's input buffer size (4096 bytes), the "decoder" hands them on as PCM, and the
 * "encoder" writes each chunk's length before its bytes, which the muxer stores as they come.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioFormatsTest {

    private static final String AAC = "audio/mp4a-latm";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    // 3000 stereo samples at 8000 Hz: left i, right -i.
    private byte[] pcm;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Points the save folder into the temporary folder, so anything the code saves under this
        // setting is removed after each test.
        SharedPrefs.putPref(context, "save_audio_file_path", tmp.newFolder("save").getPath());
        // Left and right are interleaved: 6000 shorts make 3000 stereo samples, or 12,000 bytes.
        // Each channel's magnitude at sample i is i, which rms relies on.
        short[] samples = new short[6000];
        for (int i = 0; i < 3000; i++) {
            samples[2 * i] = (short) i;
            samples[2 * i + 1] = (short) -i;
        }
        pcm = TestAudio.pcm(samples);
        // Copies input to output unchanged, so the decoded PCM equals pcm exactly.
        ShadowMediaCodec.CodecConfig.Codec passOn = new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }
        };
        // Input and output buffers of 4096 bytes; the input size sets the chunking the class
        // comment describes.
        ShadowMediaCodec.addDecoder(AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, passOn));
        ShadowMediaCodec.addDecoder("audio/vorbis", new ShadowMediaCodec.CodecConfig(4096, 4096, passOn));
        // The encoder's output buffer is 8192 bytes, room for the 4-byte length plus a full
        // 4096-byte chunk.
        ShadowMediaCodec.addEncoder(AAC, new ShadowMediaCodec.CodecConfig(4096, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                // Empty input writes nothing, so the output holds no zero-length records.
                if (in.hasRemaining()) {
                    out.putInt(in.remaining());
                    out.put(in);
                }
            }
        }));
    }

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
    }

    /**
     * The file holds 100 zero bytes only so that the path exists; the extractor serves pcm for
     * that path as one 8000 Hz stereo track, whose mime picks the decoder.
     */
    private File track(String name, String mime) throws Exception {
        File file = write(tmp.newFile(name), new byte[100]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createAudioFormat(mime, 8000, 2), pcm);
        return file;
    }

    /**
     * Both channels have magnitude i at sample i, so the root of one channel's mean of i² is the
     * frame gain. For 0 to 1024 the mean is 1023 · 2047 / 6 ≈ 349,013.5, whose root rounds to 591.
     */
    private static double rms(int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) i * i;
        }
        return Math.sqrt(sum / (to - from));
    }

    @Test
    public void decodesToPcmFramesAndGains() throws Exception {
        File ogg = track("song.ogg", "audio/vorbis");
        AudioFormats audio = AudioFormats.create(ogg.getPath(), null, false);
        assertEquals("OGG", audio.getFormatName());
        assertEquals(8000, audio.getSampleRate());
        assertEquals(2, audio.getChannels());
        assertEquals(3000, audio.getNumSamples());
        // 3000 samples at 1024 per frame give frames of 1024, 1024 and 952 samples.
        assertEquals(3, audio.getNumFrames());
        assertEquals(1024, audio.getSamplesPerFrame());
        ShortBuffer samples = audio.getSamples();
        assertEquals(0, samples.position());
        short[] got = new short[samples.remaining()];
        samples.get(got);
        assertArrayEquals(pcm, TestAudio.pcm(got));
        // Only the first three entries, one per frame, are compared.
        int[] gains = Arrays.copyOf(audio.getFrameGains(), 3);
        assertArrayEquals(new int[]{(int) Math.round(rms(0, 1024)), (int) Math.round(rms(1024, 2048)),
                (int) Math.round(rms(2048, 3000))}, gains);

        assertTrue(Arrays.asList(AudioFormats.getExtensions()).containsAll(Arrays.asList("mp3", "wav", "amr", "m4a")));
    }

    @Test
    public void refusesOtherFilesAndStopsOnCancel() throws Exception {
        // An unknown extension gives null, while a known extension whose file is missing throws.
        assertNull(AudioFormats.create(write(tmp.newFile("a.xyz"), new byte[10]).getPath(), null, false));
        try {
            AudioFormats.create(new File(tmp.getRoot(), "gone.ogg").getPath(), null, false);
            fail();
        } catch (FileNotFoundException expected) {
        }
        File ogg = track("song.ogg", "audio/vorbis");
        // With the cancel flag set, no samples are kept.
        assertEquals(0, AudioFormats.create(ogg.getPath(), null, true).getNumSamples());
        // A cancel after the first 4096 bytes keeps those 1024 samples.
        AudioFormats partial = AudioFormats.create(ogg.getPath(), new CheapSoundFile.ProgressListener() {
            // Returning false on the first progress call stops the read; 4096 bytes at 4 bytes per
            // stereo sample make the 1024 samples kept.
            public boolean onProgress(double fractionComplete) {
                return false;
            }
        }, false);
        assertEquals(1024, partial.getNumSamples());
        assertEquals(1, partial.getNumFrames());
    }

    @Test
    public void savesWavAndAac() throws Exception {
        AudioFormats audio = AudioFormats.create(track("song.m4a", AAC).getPath(), null, false);
        File wav = new File(tmp.getRoot(), "out.wav");
        // Start frame 1 with two frames covers bytes 4096 to 12,000, which is 7904 bytes of data
        // under a fresh header.
        audio.writeWavFile(wav, 1, 2);
        assertArrayEquals(concat(TestAudio.wavHeader(8000, 2, 12000 - 4096), range(pcm, 4096, 12000)), read(wav));

        File m4a = new File(tmp.getRoot(), "out.m4a");
        // Each PCM chunk that passes through the encoder becomes a length followed by its bytes;
        // the last frame's 952 samples are 3808 bytes.
        audio.writeM4aFile(m4a, 0, 3);
        assertArrayEquals(concat(lengthOf(4096), range(pcm, 0, 4096), lengthOf(4096), range(pcm, 4096, 8192),
                lengthOf(3808), range(pcm, 8192, 12000)), read(m4a));
    }

    /**
     * Builds the 4-byte little-endian length as the encoder's prefix appears in the saved file.
     */
    private static byte[] lengthOf(int n) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array();
    }

    /**
     * Wraps the joined parts in a WAV header whose data length is their total.
     */
    private byte[] wavOf(byte[]... parts) {
        byte[] data = concat(parts);
        return concat(TestAudio.wavHeader(8000, 2, data.length), data);
    }

    @Test
    public void editsKeepTheRightSamples() throws Exception {
        AudioFormats audio = AudioFormats.create(track("song.m4a", AAC).getPath(), null, false);
        int type = audio.getFormatType();
        File out = new File(tmp.getRoot(), "ringRm_temp1.wav");
        // Frame byte offsets: 0, 4096, 8192, 12000.
        assertEquals(2, audio.trimTo(out, 1, 3));
        assertArrayEquals(wavOf(range(pcm, 4096, 12000)), read(out));

        // Frame 1 is taken out, which leaves frames 0 and 2.
        assertEquals(3, audio.removeRange(out, 0, 1, 2, type));
        assertArrayEquals(wavOf(range(pcm, 0, 4096), range(pcm, 8192, 12000)), read(out));

        // The copied frame is written as a WAV clip at the path the manager holds.
        assertEquals(0, audio.copyRange(context, 0, 1));
        File clip = new File(EditAudioFileManager.getInstance().getTempCopyFile());
        assertArrayEquals(wavOf(range(pcm, 0, 4096)), read(clip));

        // The result is built from the decoded source and not from out's previous contents:
        // cutting frame 2 leaves frames 0 and 1.
        assertEquals(1, audio.cutRange(context, out, 0, 2, 3, type));
        assertArrayEquals(wavOf(range(pcm, 0, 8192)), read(out));

        // Position 1 puts the clip before frame 1. The clip is frame 2 from the cut above, and
        // frames 1 and 2 follow it.
        assertEquals(4, audio.pasteAt(context, out, 1, type));
        assertArrayEquals(wavOf(range(pcm, 0, 4096), range(pcm, 8192, 12000), range(pcm, 4096, 12000)), read(out));

        // The edit is written as AAC when the input was .m4a.
        File m4a = new File(tmp.getRoot(), "ringRm_temp2.m4a");
        // One frame of 952 samples encodes to a single 3808-byte record.
        assertEquals(2, audio.trimTo(m4a, 2, 3));
        assertArrayEquals(concat(lengthOf(3808), range(pcm, 8192, 12000)), read(m4a));

        // An output neither WAV nor AAC can be written as.
        File ogg = new File(tmp.getRoot(), "ringRm_temp1.ogg");
        // Trim, cut and paste all return 6 for an .ogg output.
        assertEquals(6, audio.trimTo(ogg, 0, 1));
        assertEquals(6, audio.cutRange(context, ogg, 0, 0, 1, type));
        assertEquals(6, audio.pasteAt(context, ogg, 0, type));

        // A mono clip, and an MP3 clip, do not go into this stereo file.
        File mono = write(tmp.newFile("mono.wav"), TestAudio.wav(8000, 1, new short[100]));
        // Replacing the clip path makes the paste read this file instead of the last copy.
        EditAudioFileManager.getInstance().setTempCopyFile(mono.getPath());
        assertEquals(5, audio.pasteAt(context, out, 0, type));
        File mp3 = write(tmp.newFile("clip.mp3"), TestAudio.mp3(10));
        EditAudioFileManager.getInstance().setTempCopyFile(mp3.getPath());
        // Both the mono clip and the MP3 clip are refused with 5.
        assertEquals(5, audio.pasteAt(context, out, 0, type));
    }
}
