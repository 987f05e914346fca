/*
 * Parses MP3, WAV and AMR files into a table of frame byte offsets, lengths and gains without
 * decoding them, reading through a windowed Reader. create picks the parser by extension, trims
 * the growing arrays to numFrames and derives an average bitrate. Each edit builds an array of
 * Runs, clamped frame ranges of some source, and writeRuns copies their bytes straight from the
 * source files, adding a WAV header or the AMR magic where needed. copyRange stores a clip path in
 * EditAudioFileManager for pasteAt to read back. AudioFormats overrides canWrite, openClip and
 * writeRuns so the same edit methods work on decoded samples.
 */
package ringtone.maker.modules.soundfile;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

import ringtone.maker.modules.b.a.EditAudioFileManager;
import ringtone.maker.util.FileUtil;

/**
 * Opens MP3, 16-bit PCM WAV and AMR-NB files without decoding them. The file is split into its
 * own frames (compressed frames, or blocks of PCM samples), each with a loudness value for the
 * waveform, and every save or edit copies whole frames in the input's own format.
 */
public class CheapSoundFile {

    public interface ProgressListener {
        /**
         * Called on the loading thread with 0..1; returning false stops the load, which then
         * returns what was read so far.
         */
        boolean onProgress(double fractionComplete);
    }

    // Format types. A clip is only pasted into a file of the same type, rate and channels.
    static final int TYPE_MP3 = 1;
    // 16-bit PCM: WAV files, and whatever the full decoder has decoded.
    static final int TYPE_PCM = 2;
    static final int TYPE_AMR = 3;

    // Edit results, kept by the editor in EditAudioFileManager.
    static final int EDIT_COPIED = 0;
    static final int EDIT_CUT = 1;
    static final int EDIT_TRIMMED = 2;
    static final int EDIT_REMOVED = 3;
    static final int EDIT_PASTED = 4;
    static final int EDIT_PASTE_REFUSED = 5;
    static final int EDIT_UNWRITABLE = 6;

    /**
     * 1024 samples per channel; at 44100 Hz one frame lasts about 23 ms.
     */
    static final int PCM_SAMPLES_PER_FRAME = 1024;

    private static final byte[] AMR_MAGIC = {'#', '!', 'A', 'M', 'R', '\n'};
    // Payload bytes after the one-byte frame header, by AMR-NB frame type; -1 is not a valid type.
    private static final int[] AMR_PAYLOAD = {12, 13, 15, 17, 19, 20, 26, 31, 5, 5, 5, 5, -1, -1, -1, 0};

    /**
     * Indexed by the 4-bit bitrate field, in kbps; index 15 is rejected before any lookup, so 15
     * entries suffice.
     */
    private static final int[] MP3_BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MP3_BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * Indexed by the 2-bit rate field; MPEG-2 and MPEG-2.5 shift these right by 1 and 2, so 44100
     * becomes 22050 and 11025.
     */
    private static final int[] MP3_RATES_V1 = {44100, 48000, 32000};

    File file;
    int formatType;
    String formatName;
    int sampleRate;
    int channels;
    int samplesPerFrame;
    int bitrate;
    /**
     * The count of valid entries; while parsing, the three arrays may be longer, and create trims
     * them to this length.
     */
    int numFrames;
    int[] frameGains = new int[0];
    // Where each frame lies in the file; unused by the full decoder, whose samples are in memory.
    long[] frameOffsets = new long[0];
    int[] frameLengths = new int[0];

    CheapSoundFile() {
    }

    /**
     * Opens the file with the parser its extension names; null when there is none. A missing file
     * or a file the parser cannot read throws.
     */
    public static CheapSoundFile create(String path, ProgressListener listener) throws IOException {
        String ext = extensionOf(path);
        int type;
        if (ext.equals("mp3")) {
            type = TYPE_MP3;
        } else if (ext.equals("wav")) {
            type = TYPE_PCM;
        } else if (ext.equals("amr")) {
            type = TYPE_AMR;
        } else {
            return null;
        }
        File f = new File(path);
        // Checked after the extension, so an unsupported name returns null even when the file is
        // missing.
        if (!f.isFile()) {
            throw new FileNotFoundException(path);
        }
        CheapSoundFile soundFile = new CheapSoundFile();
        soundFile.file = f;
        soundFile.formatType = type;
        // The Reader is closed in finally whether the parse finishes, stops on a listener cancel
        // or throws.
        Reader reader = new Reader(f);
        try {
            if (type == TYPE_MP3) {
                soundFile.readMp3(reader, listener);
            } else if (type == TYPE_PCM) {
                soundFile.readWav(reader, listener);
            } else {
                soundFile.readAmr(reader, listener);
            }
        } finally {
            reader.close();
        }
        // addFrame over-allocates by doubling, so the arrays are cut to the real count before
        // getFrameGains hands one out.
        soundFile.frameOffsets = Arrays.copyOf(soundFile.frameOffsets, soundFile.numFrames);
        soundFile.frameLengths = Arrays.copyOf(soundFile.frameLengths, soundFile.numFrames);
        soundFile.frameGains = Arrays.copyOf(soundFile.frameGains, soundFile.numFrames);
        long bytes = 0;
        for (int i = 0; i < soundFile.numFrames; i++) {
            bytes += soundFile.frameLengths[i];
        }
        if (type == TYPE_PCM) {
            // For PCM the bitrate follows from the format alone: 44100 Hz stereo gives 44100 * 2 *
            // 16 / 1000 = 1411 kbps.
            soundFile.bitrate = (int) Math.round(soundFile.sampleRate * soundFile.channels * 16 / 1000.0);
        } else if (soundFile.numFrames > 0) {
            // Duration is frames times samples per frame over the rate: 1000 MP3 frames of 1152
            // samples at 44100 Hz last about 26.1 s. With no frames the bitrate stays 0.
            double seconds = (double) soundFile.numFrames * soundFile.samplesPerFrame / soundFile.sampleRate;
            soundFile.bitrate = (int) Math.round(bytes * 8 / seconds / 1000);
        }
        return soundFile;
    }

    /**
     * Lower-case extension without the dot, or "" when the name has none.
     */
    static String extensionOf(String path) {
        // Only the last path segment is used, so a dot in a directory name is not taken for an
        // extension; /a.b/song.MP3 gives mp3.
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private void addFrame(long offset, int length, int gain) {
        // All three arrays grow together when full, first to 64 and then by doubling, so each
        // added frame costs amortized constant time.
        if (numFrames == frameGains.length) {
            int size = Math.max(64, numFrames * 2);
            long[] offsets = new long[size];
            int[] lengths = new int[size];
            int[] gains = new int[size];
            System.arraycopy(frameOffsets, 0, offsets, 0, numFrames);
            System.arraycopy(frameLengths, 0, lengths, 0, numFrames);
            System.arraycopy(frameGains, 0, gains, 0, numFrames);
            frameOffsets = offsets;
            frameLengths = lengths;
            frameGains = gains;
        }
        frameOffsets[numFrames] = offset;
        frameLengths[numFrames] = length;
        frameGains[numFrames] = gain;
        numFrames++;
    }

    /**
     * Reports position over file length and returns the listener's answer; no listener means go
     * on, and an empty file reports 1.0.
     */
    private static boolean goOn(ProgressListener listener, long position, long length) {
        return listener == null || listener.onProgress(length == 0 ? 1.0 : Math.min(1.0, (double) position / length));
    }

    /**
     * MPEG audio Layer III frames, after an optional ID3v2 tag; a trailing ID3v1 tag or junk is
     * skipped. A frame's gain is the largest global_gain of its granules and channels.
     */
    private void readMp3(Reader in, ProgressListener listener) throws IOException {
        long pos = 0;
        // at gives -1 past the end, so a file shorter than three bytes never matches the tag
        // check.
        if (in.at(0) == 'I' && in.at(1) == 'D' && in.at(2) == '3') {
            // The tag size is four bytes of 7 bits each: bytes 0, 0, 2 and 1 give 2 << 7 | 1 =
            // 257.
            long size = ((in.at(6) & 0x7F) << 21) | ((in.at(7) & 0x7F) << 14) | ((in.at(8) & 0x7F) << 7) | (in.at(9) & 0x7F);
            // Skips the 10-byte tag header and the tag body, plus a 10-byte footer when flag bit
            // 0x10 is set.
            pos = 10 + size + ((in.at(5) & 0x10) != 0 ? 10 : 0);
        }
        int version = -1;
        // Scans for a frame header, advancing one byte on a miss and a whole frame on a hit.
        while (pos + 4 <= in.length) {
            int b1 = in.at(pos + 1);
            int b2 = in.at(pos + 2);
            int b3 = in.at(pos + 3);
            int v = (b1 >> 3) & 3;
            int bitrateIndex = b2 >> 4;
            int rateIndex = (b2 >> 2) & 3;
            // Version 3 is MPEG-1, 2 MPEG-2, 0 MPEG-2.5; layer 1 is Layer III.
            boolean header = in.at(pos) == 0xFF && (b1 & 0xE0) == 0xE0 && v != 1 && ((b1 >> 1) & 3) == 1
                    && bitrateIndex != 0 && bitrateIndex != 15 && rateIndex != 3;
            boolean v1 = v == 3;
            int rate = header ? MP3_RATES_V1[rateIndex] >> (v1 ? 0 : (v == 2 ? 1 : 2)) : 0;
            // Once the first frame is found, only frames of the same version and rate follow.
            if (!header || (version != -1 && (v != version || rate != sampleRate))) {
                pos++;
                continue;
            }
            int kbps = v1 ? MP3_BITRATES_V1[bitrateIndex] : MP3_BITRATES_V2[bitrateIndex];
            // Frame length in bytes comes from bitrate and rate, plus the padding bit: MPEG-1 at
            // 128 kbps and 44100 Hz without padding gives 144000 * 128 / 44100 = 417.
            int length = (v1 ? 144000 : 72000) * kbps / rate + ((b2 >> 1) & 1);
            // A frame cut off by the end of the file ends the scan without being added.
            if (pos + length > in.length) {
                break;
            }
            // Channel mode 3 counts as one channel, and every other mode as two.
            int nch = (b3 >> 6) == 3 ? 1 : 2;
            // The first valid header fixes version, rate, channels and samples per frame for the
            // whole file.
            if (version == -1) {
                version = v;
                sampleRate = rate;
                channels = nch;
                samplesPerFrame = v1 ? 1152 : 576;
                formatName = "MP3";
            }
            // Side information follows the header and the optional CRC.
            long bit = (pos + 4 + ((b1 & 1) == 0 ? 2 : 0)) * 8;
            int granules;
            int perChannel;
            if (v1) {
                // Skips main_data_begin, the private bits and, for MPEG-1, the scfsi bits, to
                // reach the first granule-channel block.
                bit += 9 + (nch == 1 ? 5 : 3) + 4 * nch;
                granules = 2;
                // perChannel is the bit size of one granule-channel block; global_gain sits 21
                // bits into it, after part2_3_length and big_values.
                perChannel = 59;
            } else {
                bit += 8 + (nch == 1 ? 1 : 2);
                granules = 1;
                perChannel = 63;
            }
            int gain = 0;
            for (int i = 0; i < granules * nch; i++) {
                // Blocks follow one another, granule by granule and channel by channel, so block i
                // starts at i * perChannel.
                gain = Math.max(gain, in.bits(bit + i * perChannel + 21, 8));
            }
            addFrame(pos, length, gain);
            pos += length;
            // A cancel returns with the frames found so far and skips the no-frames check below.
            if (!goOn(listener, pos, in.length)) {
                return;
            }
        }
        if (numFrames == 0) {
            throw new IOException("No MP3 frames in " + file);
        }
    }

    /**
     * RIFF WAVE with 16-bit PCM samples, split into frames of PCM_SAMPLES_PER_FRAME samples per
     * channel (the last one may be shorter). A frame's gain is the RMS of its samples.
     */
    private void readWav(Reader in, ProgressListener listener) throws IOException {
        // Both signatures are compared as little-endian 32-bit words.
        if (in.le(0, 4) != 0x46464952 || in.le(8, 4) != 0x45564157) {
            throw new IOException("Not a RIFF WAVE file: " + file);
        }
        long pos = 12;
        long dataStart = -1;
        long dataLength = 0;
        // Walks the chunks until the data chunk is found; chunks after it are not read.
        while (pos + 8 <= in.length && dataStart < 0) {
            long id = in.le(pos, 4);
            long size = in.le(pos + 4, 4);
            if (id == 0x20746d66) {
                int tag = (int) in.le(pos + 8, 2);
                // When the tag is 0xFFFE and the chunk holds at least 26 bytes, the tag is
                // replaced by the two bytes 24 bytes into the chunk body, and the check below uses
                // that inner value.
                if (tag == 0xFFFE && size >= 26) {
                    tag = (int) in.le(pos + 32, 2);
                }
                channels = (int) in.le(pos + 10, 2);
                sampleRate = (int) in.le(pos + 12, 4);
                // Rejects any tag other than 1, any sample size other than 16 bits, and a zero
                // channel count or rate.
                if (tag != 1 || in.le(pos + 22, 2) != 16 || channels < 1 || sampleRate < 1) {
                    throw new IOException("Not 16-bit PCM: " + file);
                }
            } else if (id == 0x61746164) {
                dataStart = pos + 8;
                // Clamped to the bytes the file holds, so a header claiming more data is read only
                // as far as the file goes.
                dataLength = Math.min(size, in.length - dataStart);
            }
            // Chunks are padded to an even length, so an odd size skips one extra byte: size 13
            // moves pos by 8 + 13 + 1 = 22.
            pos += 8 + size + (size & 1);
        }
        // channels is still 0 when no fmt chunk was seen, since a new object starts with it at 0.
        if (channels == 0 || dataStart < 0) {
            throw new IOException("No fmt or data chunk: " + file);
        }
        formatName = "WAV";
        samplesPerFrame = PCM_SAMPLES_PER_FRAME;
        // A full frame is 1024 samples times channels times 2 bytes, for example 4096 bytes for
        // stereo.
        int frameBytes = PCM_SAMPLES_PER_FRAME * channels * 2;
        // Drops a trailing partial sample frame: 10 bytes of stereo data keep 8.
        dataLength -= dataLength % (channels * 2);
        byte[] buffer = new byte[frameBytes];
        for (long offset = 0; offset < dataLength; offset += frameBytes) {
            int length = (int) Math.min(frameBytes, dataLength - offset);
            in.read(dataStart + offset, buffer, length);
            double sum = 0;
            for (int i = 0; i < length; i += 2) {
                // Builds a little-endian signed short; the high byte keeps its sign through the
                // shift.
                int sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
                sum += (double) sample * sample;
            }
            // length / 2 is the number of 16-bit values in this frame, with all channels counted
            // together.
            addFrame(dataStart + offset, length, (int) Math.round(Math.sqrt(sum / (length / 2))));
            if (!goOn(listener, dataStart + offset + length, in.length)) {
                return;
            }
        }
    }

    /**
     * AMR-NB storage format: "#!AMR\n", then frames of one header byte and a payload whose size
     * the frame type gives. Frames are not decoded: a speech frame's gain is the number of set
     * bits in its payload, a silence descriptor counts a quarter of that, a NO_DATA frame is 0.
     */
    private void readAmr(Reader in, ProgressListener listener) throws IOException {
        for (int i = 0; i < AMR_MAGIC.length; i++) {
            if (in.at(i) != AMR_MAGIC[i]) {
                throw new IOException("Not an AMR-NB file: " + file);
            }
        }
        formatName = "AMR";
        sampleRate = 8000;
        channels = 1;
        samplesPerFrame = 160;
        long pos = AMR_MAGIC.length;
        while (pos < in.length) {
            // The frame type is bits 3 to 6 of the header byte, so every header maps to an index
            // from 0 to 15 in the payload table.
            int type = (in.at(pos) >> 3) & 0x0F;
            int payload = AMR_PAYLOAD[type];
            if (payload < 0) {
                throw new IOException("Bad AMR frame type " + type + " at " + pos + " in " + file);
            }
            // A truncated last frame ends the loop and is dropped.
            if (pos + 1 + payload > in.length) {
                break;
            }
            int gain = 0;
            for (int i = 1; i <= payload; i++) {
                gain += Integer.bitCount(in.at(pos + i));
            }
            // Types 8 to 11 are quartered here; types 12 to 14 threw above, and type 15 has no
            // payload, so its gain is already 0.
            if (type >= 8) {
                gain /= 4;
            }
            addFrame(pos, 1 + payload, gain);
            pos += 1 + payload;
            if (!goOn(listener, pos, in.length)) {
                return;
            }
        }
    }

    public String getFormatName() {
        return formatName;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Average bitrate in kbps.
     */
    public int getBitrate() {
        return bitrate;
    }

    public int getFormatType() {
        return formatType;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int[] getFrameGains() {
        // Returns the internal array itself, not a copy.
        return frameGains;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public int getChannels() {
        return channels;
    }

    /**
     * Writes count frames from start in the input's format.
     */
    public void writeSegment(File outputFile, int startFrame, int numFrames) throws IOException {
        writeRuns(outputFile, new Run[]{new Run(this, startFrame, startFrame + numFrames)});
    }

    /**
     * Keeps [start, end).
     */
    public int trimTo(File out, int start, int end) throws IOException {
        // Checked first, so nothing is written when the output extension or type does not fit.
        if (!canWrite(out, formatType)) {
            return EDIT_UNWRITABLE;
        }
        writeRuns(out, new Run[]{new Run(this, start, end)});
        return EDIT_TRIMMED;
    }

    /**
     * Keeps [from, start) and [end, the last frame].
     */
    public int removeRange(Context context, File out, int from, int start, int end, int formatType) throws IOException {
        if (!canWrite(out, formatType)) {
            return EDIT_UNWRITABLE;
        }
        // The range [start, end) is dropped; a from above 0 also drops the frames before it.
        writeRuns(out, new Run[]{new Run(this, from, start), new Run(this, end, numFrames)});
        return EDIT_REMOVED;
    }

    /**
     * Writes [start, end) to a clip file under the temp directory and records it for pasteAt.
     * Refused (6) for a file whose own format this object cannot write, as any paste into it
     * would be.
     */
    public int copyRange(Context context, int start, int end) throws IOException {
        if (!canWrite(file, formatType)) {
            return EDIT_UNWRITABLE;
        }
        String dir = FileUtil.getTempDirectory(context);
        if (dir == null) {
            throw new IOException("No temp directory");
        }
        // The name is fixed, so each copy replaces the previous clip file.
        File clip = new File(dir, "ringRm_clip." + clipExtension());
        writeRuns(clip, new Run[]{new Run(this, start, end)});
        // pasteAt later opens this absolute path through openClip.
        EditAudioFileManager.getInstance().setTempCopyFile(clip.getAbsolutePath());
        return EDIT_COPIED;
    }

    /**
     * copyRange of [start, end), then removeRange of it.
     */
    public int cutRange(Context context, File out, int from, int start, int end, int formatType) throws IOException {
        if (!canWrite(out, formatType)) {
            return EDIT_UNWRITABLE;
        }
        // The copy is made before the removal, so the clip holds exactly the frames that out will
        // lack.
        copyRange(context, start, end);
        removeRange(context, out, from, start, end, formatType);
        return EDIT_CUT;
    }

    /**
     * Inserts the clip of the last copy or cut before frame at. Refused (5) when the clip's
     * format type, sample rate or channels differ from this file's.
     */
    public int pasteAt(Context context, File out, int at, int formatType) throws IOException {
        // Reads the path stored by the last copyRange; openClip is overridable, so AudioFormats
        // can load the clip as decoded samples.
        CheapSoundFile clip = openClip(EditAudioFileManager.getInstance().getTempCopyFile());
        if (clip == null || clip.formatType != formatType || clip.sampleRate != sampleRate
                || clip.channels != channels) {
            return EDIT_PASTE_REFUSED;
        }
        if (!canWrite(out, formatType)) {
            return EDIT_UNWRITABLE;
        }
        // Three runs: the frames before at, the whole clip, then the rest; an at of 0 or numFrames
        // leaves one run empty.
        writeRuns(out, new Run[]{new Run(this, 0, at), new Run(clip, 0, clip.numFrames), new Run(this, at, numFrames)});
        return EDIT_PASTED;
    }

    /**
     * Whether out's extension is one this object can write for the given format type.
     */
    boolean canWrite(File out, int type) {
        // The extension must equal the clip extension for the type, so a TYPE_MP3 file writes only
        // to .mp3.
        return type == formatType && extensionOf(out.getPath()).equals(clipExtension());
    }

    String clipExtension() {
        // PCM maps to wav, and so does any type other than MP3 and AMR.
        return formatType == TYPE_MP3 ? "mp3" : formatType == TYPE_AMR ? "amr" : "wav";
    }

    CheapSoundFile openClip(String path) throws IOException {
        return create(path, null);
    }

    /**
     * Writes the frames of the runs, one after the other, in this object's format.
     */
    void writeRuns(File out, Run[] runs) throws IOException {
        // Summed first because a PCM output needs the data size in its WAV header.
        long dataBytes = 0;
        for (Run run : runs) {
            for (int i = run.start; i < run.end; i++) {
                dataBytes += run.source.frameLengths[i];
            }
        }
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
        try {
            if (formatType == TYPE_AMR) {
                os.write(AMR_MAGIC);
            } else if (formatType == TYPE_PCM) {
                writeWavHeader(os, sampleRate, channels, dataBytes);
            }
            byte[] buffer = new byte[8192];
            for (Run run : runs) {
                // Empty runs are skipped before their source file is opened.
                if (run.start >= run.end) {
                    continue;
                }
                RandomAccessFile in = new RandomAccessFile(run.source.file, "r");
                try {
                    int i = run.start;
                    while (i < run.end) {
                        // Frames that follow each other in the file are copied in one go.
                        long offset = run.source.frameOffsets[i];
                        long length = 0;
                        // Joins frames while each starts where the previous one ended; bytes the
                        // MP3 parser skipped between frames end the block there.
                        while (i < run.end && run.source.frameOffsets[i] == offset + length) {
                            length += run.source.frameLengths[i];
                            i++;
                        }
                        // readFully throws EOFException if the source file has become shorter
                        // since it was parsed.
                        in.seek(offset);
                        while (length > 0) {
                            int n = (int) Math.min(buffer.length, length);
                            in.readFully(buffer, 0, n);
                            os.write(buffer, 0, n);
                            length -= n;
                        }
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            os.close();
        }
    }

    static void writeWavHeader(OutputStream os, int sampleRate, int channels, long dataBytes) throws IOException {
        // A fixed 44-byte header for plain 16-bit PCM with a 16-byte fmt chunk.
        byte[] header = new byte[44];
        putLe(header, 0, 0x46464952, 4);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        putLe(header, 4, 36 + dataBytes, 4);
        putLe(header, 8, 0x45564157, 4);
        putLe(header, 12, 0x20746d66, 4);
        putLe(header, 16, 16, 4);
        putLe(header, 20, 1, 2);
        putLe(header, 22, channels, 2);
        putLe(header, 24, sampleRate, 4);
        // Bytes per second, then bytes per sample frame: 44100 Hz stereo gives 176400 and 4.
        putLe(header, 28, sampleRate * channels * 2, 4);
        putLe(header, 32, channels * 2, 2);
        putLe(header, 34, 16, 2);
        putLe(header, 36, 0x61746164, 4);
        putLe(header, 40, dataBytes, 4);
        os.write(header);
    }

    private static void putLe(byte[] b, int at, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Low byte first; the cast keeps only the low 8 bits of each shifted value.
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Frames [start, end) of source, clamped to the frames it has.
     */
    static final class Run {
        final CheapSoundFile source;
        final int start;
        final int end;

        Run(CheapSoundFile source, int start, int end) {
            this.source = source;
            // start is clamped to 0..numFrames and end to start..numFrames, so a run never reads
            // past the source or runs backwards: start 5, end 3 becomes [5, 5).
            this.start = Math.max(0, Math.min(start, source.numFrames));
            this.end = Math.max(this.start, Math.min(end, source.numFrames));
        }
    }

    /**
     * Random access to the bytes of a file through a 64 kB window.
     */
    private static final class Reader {
        final RandomAccessFile raf;
        final long length;
        /**
         * A read outside the window refills it from that byte, so forward scans mostly hit the
         * window.
         */
        final byte[] window = new byte[65536];
        long windowStart;
        int windowLength;

        Reader(File f) throws IOException {
            raf = new RandomAccessFile(f, "r");
            length = raf.length();
        }

        /**
         * The byte at pos, or -1 past the end.
         */
        int at(long pos) throws IOException {
            // A refill starts at the requested byte, so a step back to just before windowStart
            // rereads a whole window.
            if (pos < windowStart || pos >= windowStart + windowLength) {
                if (pos < 0 || pos >= length) {
                    return -1;
                }
                raf.seek(pos);
                windowStart = pos;
                windowLength = raf.read(window, 0, (int) Math.min(window.length, length - pos));
            }
            return window[(int) (pos - windowStart)] & 0xFF;
        }

        /**
         * Little-endian unsigned value of the given number of bytes (at most 4).
         */
        long le(long pos, int bytes) throws IOException {
            long value = 0;
            for (int i = bytes - 1; i >= 0; i--) {
                // The highest byte is read first and shifted up, so bytes 0x01 then 0x02 give
                // 0x0201; a byte past the end reads as -1, which the mask turns into 0xFF.
                value = (value << 8) | (at(pos + i) & 0xFF);
            }
            return value;
        }

        /**
         * Big-endian value of count bits starting at bit offset bit of the file.
         */
        int bits(long bit, int count) throws IOException {
            int value = 0;
            for (int i = 0; i < count; i++) {
                long b = bit + i;
                // Bit b lies in byte b >> 3, counted from the most significant bit, so bit 8 is
                // the top bit of byte 1.
                value = (value << 1) | ((at(b >> 3) >> (7 - (int) (b & 7))) & 1);
            }
            return value;
        }

        void read(long pos, byte[] dst, int count) throws IOException {
            // Goes around the window and moves the file pointer, which is why at seeks again
            // before each refill.
            raf.seek(pos);
            raf.readFully(dst, 0, count);
        }

        void close() throws IOException {
            raf.close();
        }
    }
}
