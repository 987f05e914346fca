/*
 * Builds the bytes of small MP3, AMR and WAV files that tests write to disk and parse with
 * CheapSoundFile. mp3 wraps frames from mp3Frame between an ID3v2 tag and an ID3v1 tag. amr chains
 * amrFrame results after the magic line. wav and wavHeader lay out RIFF fields through writeAscii
 * and writeLe. write, read, range and concat move the bytes to and from files and cut or join
 * them, and gains reads a written file back through CheapSoundFile.create.
 */
package ringtone.maker.modules.soundfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Builds small audio files for the tests: hand-made MP3 and AMR-NB frames and PCM WAV files.
 */
final class TestAudio {

    /**
     * The MPEG-1 Layer III frame length is 144 × bitrate / sample rate plus padding: 144 × 128000
     * / 44100 = 417.96, truncated to 417 when there is no padding slot.
     */
    static final int MP3_FRAME = 417;

    private TestAudio() {
    }

    /**
     * MPEG-1 Layer III, 128 kbps, 44100 Hz, mono, no CRC: 417 bytes. Granule 0's global_gain is
     * gain, the rest of the side info is zero; the main data is filled with fill.
     */
    static byte[] mp3Frame(int gain, int fill) {
        byte[] frame = new byte[MP3_FRAME];
        // The four header bytes describe the format named above. Mono with no CRC makes the side
        // info 17 bytes, which is why the main data starts at byte 4 + 17.
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        // Side info from bit 32: main_data_begin 9, private 5, scfsi 4, part2_3_length 12,
        // big_values 9, then global_gain 8.
        int bit = 32 + 9 + 5 + 4 + 12 + 9;
        // The offset is 32 + 9 + 5 + 4 + 12 + 9 = 71, so the eight gain bits are bits 71 to 78 and
        // span bytes 8 and 9. They are written most significant first; for i = 0, bit 71 lands in
        // byte 8 with mask 0x80 >> 7 = 0x01.
        for (int i = 0; i < 8; i++) {
            if (((gain >> (7 - i)) & 1) != 0) {
                frame[(bit + i) >> 3] |= (byte) (0x80 >> ((bit + i) & 7));
            }
        }
        // Only the low 8 bits of fill are kept, and the fill starts at byte 21, so the header and
        // side info stay intact.
        Arrays.fill(frame, 4 + 17, MP3_FRAME, (byte) fill);
        return frame;
    }

    /**
     * An ID3v2 tag of 20 zero bytes, one frame per gain, then an ID3v1 tag.
     */
    static byte[] mp3(int... gains) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This is an ID3v2.3 header with revision 0 and no flags, then a four-byte size whose last
        // byte is 20. The size excludes the 10-byte header, so it covers the 20 zero bytes written
        // next, and the first frame starts at offset 30.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20}, 0, 10);
        out.write(new byte[20], 0, 20);
        for (int i = 0; i < gains.length; i++) {
            // Filling frame i with i + 1 gives each frame distinct main data, so a test can tell
            // the frames apart after a cut.
            byte[] frame = mp3Frame(gains[i], i + 1);
            out.write(frame, 0, frame.length);
        }
        // An ID3v1 tag is 128 bytes starting with TAG. With two gains the file is 30 + 2 × 417 +
        // 128 = 992 bytes.
        byte[] tag = new byte[128];
        tag[0] = 'T';
        tag[1] = 'A';
        tag[2] = 'G';
        out.write(tag, 0, tag.length);
        return out.toByteArray();
    }

    /**
     * "#!AMR\n", then a 12.2 kbit/s frame of 0xFF bytes, a NO_DATA frame, a SID frame of 0xFF
     * bytes and a 12.2 kbit/s frame of 0x0F bytes.
     */
    static byte[] amr() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n'}, 0, 6);
        // Each write length is 1 + payload, the size amrFrame returns; a larger length would make
        // write throw. The whole array is 6 + 32 + 1 + 6 + 32 = 77 bytes.
        out.write(amrFrame(7, 31, 0xFF), 0, 32);
        out.write(amrFrame(15, 0, 0), 0, 1);
        out.write(amrFrame(8, 5, 0xFF), 0, 6);
        out.write(amrFrame(7, 31, 0x0F), 0, 32);
        return out.toByteArray();
    }

    static byte[] amrFrame(int type, int payload, int fill) {
        byte[] frame = new byte[1 + payload];
        // The frame type sits in bits 3 to 6, and 0x04 is the quality bit of the AMR storage
        // header. Type 7 gives 0x3C, type 15 gives 0x7C and type 8 gives 0x44.
        frame[0] = (byte) ((type << 3) | 0x04);
        Arrays.fill(frame, 1, frame.length, (byte) fill);
        return frame;
    }

    /**
     * 16-bit little-endian PCM bytes of the interleaved samples.
     */
    static byte[] pcm(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // The byte casts keep the low eight bits, so -2 (0xFFFE) is written as FE then FF. The
            // cast drops the sign extension of >> 8.
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    /**
     * A canonical 44-byte-header WAV file, with a LIST chunk before the data chunk.
     */
    static byte[] wav(int sampleRate, int channels, short[] samples) {
        byte[] data = pcm(samples);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        // The RIFF size counts what follows it: 4 for WAVE, 24 for the fmt chunk, 12 for the LIST
        // chunk, 8 for the data header, then the samples. The samples start at offset 56.
        writeLe(out, 4 + 24 + 12 + 8 + data.length, 4);
        writeAscii(out, "WAVEfmt ");
        writeLe(out, 16, 4);
        writeLe(out, 1, 2);
        writeLe(out, channels, 2);
        writeLe(out, sampleRate, 4);
        // Byte rate and block align assume 16-bit samples: 44100 Hz stereo gives 176400 bytes a
        // second and 4-byte blocks.
        writeLe(out, sampleRate * channels * 2, 4);
        writeLe(out, channels * 2, 2);
        writeLe(out, 16, 2);
        writeAscii(out, "LIST");
        // A size of 4 covers only INFO, an empty list. A reader has to skip this unknown chunk
        // between fmt and data to reach the samples.
        writeLe(out, 4, 4);
        writeAscii(out, "INFO");
        writeAscii(out, "data");
        writeLe(out, data.length, 4);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }

    private static void writeLe(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // The low byte goes first, and write keeps only the low eight bits of each shifted
            // value.
            out.write((int) (value >> (8 * i)));
        }
    }

    static File write(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return file;
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    static byte[] range(byte[] bytes, int from, int to) {
        // The end index is exclusive. An end past the array's length pads the copy with zeros.
        return Arrays.copyOfRange(bytes, from, to);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * The gains of the frames of a file, as the cheap parser reads them.
     */
    static int[] gains(File file) throws IOException {
        CheapSoundFile soundFile = CheapSoundFile.create(file.getPath(), null);
        return Arrays.copyOf(soundFile.getFrameGains(), soundFile.getNumFrames());
    }

    /**
     * The 44-byte header a WAV writer is expected to put before dataBytes of PCM.
     */
    static byte[] wavHeader(int sampleRate, int channels, int dataBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        // 36 + dataBytes is the file length minus the 8 bytes of RIFF id and size: 1000 bytes of
        // PCM gives 1036.
        writeLe(out, 36 + dataBytes, 4);
        writeAscii(out, "WAVEfmt ");
        writeLe(out, 16, 4);
        writeLe(out, 1, 2);
        writeLe(out, channels, 2);
        writeLe(out, sampleRate, 4);
        writeLe(out, sampleRate * channels * 2, 4);
        writeLe(out, channels * 2, 2);
        writeLe(out, 16, 2);
        writeAscii(out, "data");
        writeLe(out, dataBytes, 4);
        return out.toByteArray();
    }
}
