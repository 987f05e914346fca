/*
 * Decodes a whole file into one in-memory buffer of interleaved 16-bit samples, then presents it
 * through CheapSoundFile's frame model so the inherited edit methods work on it unchanged. create
 * checks the extension and the file, then decode pulls compressed samples through a MediaCodec
 * decoder into a growing byte buffer, and computeFrames derives the gains. Writers turn each Run
 * into a slice of the shared sample buffer with samplesOf, then stream the slices either behind a
 * WAV header or through an AAC encoder into MediaMuxer.
 */
package ringtone.maker.modules.soundfile;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Decodes a whole file to 16-bit PCM with MediaExtractor and MediaCodec, for PcmPlayer and the
 * waveform. Frames are blocks of PCM_SAMPLES_PER_FRAME samples per channel, each with the RMS of
 * its samples as gain. Saves and edits write WAV, or AAC in an .m4a file.
 */
public class AudioFormats extends CheapSoundFile {

    /**
     * Only these extensions pass create; any other extension gets null even if the platform
     * decoder could read the file.
     */
    private static final String[] EXTENSIONS = {"mp3", "wav", "amr", "awb", "m4a", "aac", "3gp", "3gpp", "ogg"};
    /**
     * Each dequeue call waits up to 10 ms; a timeout just yields a negative index, and the loop
     * tries again.
     */
    private static final long TIMEOUT_US = 10000;

    // Interleaved samples, little-endian.
    private ShortBuffer samples = ShortBuffer.allocate(0);
    // Samples per channel.
    private int numSamples;

    AudioFormats() {
    }

    /**
     * What the app can open: lower case, no dot.
     */
    public static String[] getExtensions() {
        return EXTENSIONS.clone();
    }

    /**
     * Decodes the file; null for an extension the app does not open, a missing file throws.
     * When cancelled is true it returns at once with nothing decoded; when the listener returns
     * false it returns what was decoded so far.
     */
    public static AudioFormats create(String path, ProgressListener listener, boolean cancelled) throws IOException {
        String ext = extensionOf(path);
        if (!Arrays.asList(EXTENSIONS).contains(ext)) {
            return null;
        }
        File f = new File(path);
        if (!f.isFile()) {
            throw new FileNotFoundException(path);
        }
        AudioFormats audio = new AudioFormats();
        // Every decoded file becomes TYPE_PCM whatever its container, because its samples are held
        // decoded; formatName keeps the extension, for example "M4A".
        audio.file = f;
        audio.formatType = TYPE_PCM;
        audio.formatName = ext.toUpperCase(Locale.US);
        audio.samplesPerFrame = PCM_SAMPLES_PER_FRAME;
        if (!cancelled) {
            audio.decode(listener);
        }
        return audio;
    }

    /**
     * Selects the first track whose MIME type starts with audio/ and decodes it to the end into a
     * little-endian byte buffer. The buffer is then viewed as shorts and split into frames. The
     * codec and extractor are released in finally even when a step throws.
     */
    private void decode(ProgressListener listener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(file.getPath());
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat track = extractor.getTrackFormat(i);
                String mime = track.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    format = track;
                    extractor.selectTrack(i);
                }
            }
            if (format == null) {
                throw new IOException("No audio track in " + file);
            }
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            long fileSize = file.length();
            long bytesRead = 0;
            ByteBuffer pcm = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
            // The array forms of the codec buffers are used, so the output array must be fetched
            // again on INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] inputs = codec.getInputBuffers();
            ByteBuffer[] outputs = codec.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Set from the listener's answer; once it is true, the next free input buffer carries
            // end of stream instead of data.
            boolean cancelled = false;
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer input = inputs[index];
                        input.clear();
                        // readSampleData gives a negative size when the track has no more samples,
                        // and that is handled the same way as a cancel.
                        int size = cancelled ? -1 : extractor.readSampleData(input, 0);
                        if (size < 0) {
                            // An empty buffer flagged end of stream lets the decoder flush what it
                            // still holds; the loop ends only when that flag comes back on an
                            // output buffer.
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                            // Progress is compressed sample bytes over the whole file size, so
                            // container overhead keeps it below 1.0; Math.min caps any overshoot.
                            bytesRead += size;
                            // On a cancel the input ends here, and what was read is still decoded.
                            cancelled = listener != null && !listener.onProgress(
                                    fileSize == 0 ? 1.0 : Math.min(1.0, (double) bytesRead / fileSize));
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    if (info.size > 0) {
                        ByteBuffer output = outputs[index];
                        // The limit is set before the position because setting a position beyond
                        // the current limit throws.
                        output.limit(info.offset + info.size);
                        output.position(info.offset);
                        if (pcm.remaining() < info.size) {
                            // The buffer grows to at least double its capacity, or more if one
                            // output needs it; for example, capacity 1 MiB with 900 kB used and a
                            // 300 kB output gives 2 MiB.
                            ByteBuffer bigger = ByteBuffer.allocate(Math.max(pcm.capacity() * 2, pcm.position() + info.size))
                                    .order(ByteOrder.LITTLE_ENDIAN);
                            pcm.flip();
                            bigger.put(pcm);
                            pcm = bigger;
                        }
                        pcm.put(output);
                    }
                    // Every dequeued output buffer is released, including empty ones, or the
                    // decoder runs out of output buffers.
                    codec.releaseOutputBuffer(index, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputs = codec.getOutputBuffers();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's own rate and channels win (HE-AAC, for one, doubles the rate).
                    MediaFormat output = codec.getOutputFormat();
                    if (output.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (output.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    // The encoding key exists only from API 24; on earlier versions no encoding
                    // check is made.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && output.containsKey(MediaFormat.KEY_PCM_ENCODING)
                            && output.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT) {
                        throw new IOException("Decoder gives no 16-bit PCM for " + file);
                    }
                }
            }
            pcm.flip();
            // One sample frame is 2 bytes times channels; for example, 4,410,000 bytes of stereo
            // give 1,102,500 samples per channel.
            numSamples = pcm.remaining() / (2 * channels);
            // Drops a trailing partial sample frame so the short view holds whole frames only.
            pcm.limit(numSamples * 2 * channels);
            // slice starts the view at the data's first byte; the order is set again because a new
            // slice is big-endian.
            samples = pcm.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            // Average kbps from the file size over the decoded duration: 1,200,000 bytes for
            // 1,323,000 samples at 44100 Hz (30 s) give 9,600,000 / 30 / 1000 = 320. Zero samples
            // give 0 instead of a division by zero.
            bitrate = numSamples == 0 ? 0 : (int) Math.round(fileSize * 8.0 * sampleRate / numSamples / 1000);
            computeFrames();
        } finally {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * Frame count and per-frame RMS from the samples.
     */
    private void computeFrames() {
        // Rounds up so a partial last frame counts: 2500 samples make (2500 + 1023) / 1024 = 3
        // frames, and the last holds 452.
        numFrames = (numSamples + PCM_SAMPLES_PER_FRAME - 1) / PCM_SAMPLES_PER_FRAME;
        frameGains = new int[numFrames];
        for (int frame = 0; frame < numFrames; frame++) {
            // from and to index the interleaved buffer, so both are scaled by channels, and to is
            // clamped to the last sample.
            int from = frame * PCM_SAMPLES_PER_FRAME * channels;
            int to = Math.min(numSamples, (frame + 1) * PCM_SAMPLES_PER_FRAME) * channels;
            double sum = 0;
            for (int i = from; i < to; i++) {
                double sample = samples.get(i);
                sum += sample * sample;
            }
            // Every frame below numFrames holds at least one sample frame, so to - from is never
            // 0; the RMS covers all channels together, so a full stereo frame averages 2048
            // values.
            frameGains[frame] = (int) Math.round(Math.sqrt(sum / (to - from)));
        }
    }

    /**
     * Interleaved 16-bit samples at position 0.
     */
    public ShortBuffer getSamples() {
        samples.rewind();
        return samples;
    }

    /**
     * Samples per channel.
     */
    public int getNumSamples() {
        return numSamples;
    }

    /**
     * Writes count frames from start as 16-bit PCM WAV.
     */
    public void writeWavFile(File outputFile, int startFrame, int numFrames) throws IOException {
        // The Run clamps the range to the decoded frames, so a count that is too large writes up
        // to the end.
        writeWav(outputFile, new Run[]{new Run(this, startFrame, startFrame + numFrames)});
    }

    /**
     * Writes count frames from start as AAC in an MPEG-4 (.m4a) file.
     */
    public void writeM4aFile(File outputFile, int startFrame, int numFrames) throws IOException {
        writeAac(outputFile, new Run[]{new Run(this, startFrame, startFrame + numFrames)});
    }

    /**
     * Keeps [from, start) and [end, the last frame].
     */
    public int removeRange(File out, int from, int start, int end, int formatType) throws IOException {
        return removeRange(null, out, from, start, end, formatType);
    }

    @Override
    boolean canWrite(File out, int type) {
        // Unlike the base class, which accepts only its clip extension, both wav and m4a are
        // writable here; the type must still be this object's TYPE_PCM.
        String ext = extensionOf(out.getPath());
        return type == formatType && (ext.equals("wav") || ext.equals("m4a"));
    }

    /**
     * The clip is a WAV file; read back, its samples are held in memory like a decoded file.
     */
    @Override
    CheapSoundFile openClip(String path) throws IOException {
        // The cheap parser splits the WAV into frames and reports where its data lies; a result
        // that is not PCM is returned as parsed.
        CheapSoundFile wav = CheapSoundFile.create(path, null);
        if (wav == null || wav.formatType != TYPE_PCM) {
            return wav;
        }
        // The parser's frames tile the data chunk without gaps, so their lengths sum to its byte
        // count and frameOffsets[0] is its start.
        int length = 0;
        for (int i = 0; i < wav.numFrames; i++) {
            length += wav.frameLengths[i];
        }
        byte[] data = new byte[length];
        RandomAccessFile in = new RandomAccessFile(wav.file, "r");
        try {
            // An empty data chunk has no frame 0 to seek to, so nothing is read.
            if (length > 0) {
                in.seek(wav.frameOffsets[0]);
                in.readFully(data);
            }
        } finally {
            in.close();
        }
        AudioFormats clip = new AudioFormats();
        clip.file = wav.file;
        clip.formatType = TYPE_PCM;
        clip.sampleRate = wav.sampleRate;
        clip.channels = wav.channels;
        clip.samplesPerFrame = PCM_SAMPLES_PER_FRAME;
        // The parser already cut the data to whole sample frames, so this division is exact.
        clip.numSamples = length / (2 * wav.channels);
        clip.samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // The gains and offsets keep their empty defaults; writers read this clip only through
        // samplesOf, numFrames, rate and channels.
        clip.numFrames = wav.numFrames;
        return clip;
    }

    @Override
    void writeRuns(File out, Run[] runs) throws IOException {
        // The output extension decides the format: m4a is encoded to AAC, and anything else is
        // written as WAV.
        if (extensionOf(out.getPath()).equals("m4a")) {
            writeAac(out, runs);
        } else {
            writeWav(out, runs);
        }
    }

    /**
     * The samples of a run, as a buffer of its own.
     */
    private static ShortBuffer samplesOf(Run run) {
        // Every run given to this class's writers must have an AudioFormats source, or this cast
        // throws ClassCastException.
        AudioFormats source = (AudioFormats) run.source;
        // Frame indexes become sample indexes: run.start 3 is sample 3072 per channel, multiplied
        // by channels for the interleaved position and clamped to the decoded count.
        int from = Math.min(source.numSamples, run.start * PCM_SAMPLES_PER_FRAME) * source.channels;
        int to = Math.min(source.numSamples, run.end * PCM_SAMPLES_PER_FRAME) * source.channels;
        // duplicate gives its own position and limit over the same data, so the shared buffer's
        // position is not moved.
        ShortBuffer buffer = source.samples.duplicate();
        buffer.limit(to);
        buffer.position(from);
        return buffer.slice();
    }

    private void writeWav(File out, Run[] runs) throws IOException {
        // The length is summed before writing because the WAV header states the data size up
        // front, at 2 bytes per interleaved short.
        long dataBytes = 0;
        for (Run run : runs) {
            dataBytes += samplesOf(run).remaining() * 2L;
        }
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
        try {
            writeWavHeader(os, sampleRate, channels, dataBytes);
            // Shorts are converted into this array as little-endian bytes, up to 4096 samples at a
            // time.
            byte[] bytes = new byte[8192];
            for (Run run : runs) {
                ShortBuffer buffer = samplesOf(run);
                while (buffer.hasRemaining()) {
                    int n = Math.min(bytes.length / 2, buffer.remaining());
                    for (int i = 0; i < n; i++) {
                        short sample = buffer.get();
                        bytes[2 * i] = (byte) sample;
                        bytes[2 * i + 1] = (byte) (sample >> 8);
                    }
                    os.write(bytes, 0, 2 * n);
                }
            }
        } finally {
            os.close();
        }
    }

    private void writeAac(File out, Run[] runs) throws IOException {
        // MediaMuxer exists from API 18, so older systems get an IOException instead of a
        // missing-class error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new IOException("MediaMuxer needs Android 4.3");
        }
        String mime = "audio/mp4a-latm";
        // Runs are fed as they are, with no resampling, so every source must match this rate and
        // channel count; pasteAt checks that for clips.
        MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
        MediaCodec encoder = MediaCodec.createEncoderByType(mime);
        MediaMuxer muxer = null;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Stays -1 until the encoder reports its output format, and encoded data arriving
            // before that throws.
            int track = -1;
            int runIndex = 0;
            // pending walks through the runs one after another; with no runs, the first input
            // buffer carries end of stream.
            ShortBuffer pending = runs.length > 0 ? samplesOf(runs[0]) : ShortBuffer.allocate(0);
            long samplesFed = 0;
            ByteBuffer[] inputs = encoder.getInputBuffers();
            ByteBuffer[] outputs = encoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        // Skips empty runs, for example a paste at frame 0 whose first run is [0,
                        // 0).
                        while (!pending.hasRemaining() && runIndex + 1 < runs.length) {
                            pending = samplesOf(runs[++runIndex]);
                        }
                        ByteBuffer input = inputs[index];
                        input.clear();
                        // The presentation time comes from the sample frames fed so far: 44100
                        // frames at 44100 Hz give 1,000,000 µs.
                        long time = samplesFed * 1000000L / sampleRate;
                        if (!pending.hasRemaining()) {
                            encoder.queueInputBuffer(index, 0, 0, time, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // Whole sample frames only, as many as fit.
                            int count = Math.min(pending.remaining(), input.capacity() / (2 * channels) * channels);
                            for (int i = 0; i < count; i++) {
                                short sample = pending.get();
                                input.put((byte) sample);
                                input.put((byte) (sample >> 8));
                            }
                            encoder.queueInputBuffer(index, 0, 2 * count, time, 0);
                            samplesFed += count / channels;
                        }
                    }
                }
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    // Codec config data is not written as a sample; the muxer gets it through the
                    // format passed to addTrack.
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (info.size > 0 && !config) {
                        if (track < 0) {
                            throw new IOException("Encoder gave data before its format");
                        }
                        ByteBuffer output = outputs[index];
                        output.limit(info.offset + info.size);
                        output.position(info.offset);
                        muxer.writeSampleData(track, output, info);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputs = encoder.getOutputBuffers();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The track is added and the muxer started here, once, before any
                    // writeSampleData, since the encoder reports its format before its first
                    // encoded output.
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                }
            }
            muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            encoder.release();
        }
    }
}
