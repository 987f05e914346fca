package ringtone.maker.modules.c;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ShortBuffer;

import ringtone.maker.modules.soundfile.AudioFormats;

/**
 * PcmPlayer allows to play raw 16-bit PCM format sound data
 * from a ShortBuffer.
 */

public class PcmPlayer {
    
    private ShortBuffer samples;
    private int sampleRate;
    private int channels;
    /**
     * A frame holds one sample per channel. Buffer offsets are therefore frame * channels.
     */
    private int frameCount;
    private int startFrame;

    private AudioTrack audioTrack;
    private short[] buffer;
    private Thread writerThread;
    
    private volatile boolean running;

    public interface PlaybackEndListener {
        void onPlaybackEnd();
    }

    private PlaybackEndListener endListener;

    /**
     * Create a PcmPlayer starting at position 0. In order to seek to 
     * another position before playing, call seekTo().
     * @param samples A ShortBuffer of the samples to play. 
     * @param sampleRate The sample rate of the samples
     * @param channels The number of channels (1 for mono, 2 for stereo)
     * @param frameCount The number of frames of the samples
     */
    public PcmPlayer(ShortBuffer samples, int sampleRate, int channels, int frameCount) {
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.frameCount = frameCount;
        
        startFrame = 0;
        
        int size = AudioTrack.getMinBufferSize(sampleRate, 
                channels == 1?AudioFormat.CHANNEL_OUT_MONO:AudioFormat.CHANNEL_OUT_STEREO, 
                AudioFormat.ENCODING_PCM_16BIT);
        // At least one second of audio in bytes. For example, 44100 Hz stereo gives 176400 bytes,
        // which is 88200 shorts.
        if (size < channels * sampleRate * 2) {
            size = channels * sampleRate * 2;
        }
        buffer = new short[size / 2];
        
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
                sampleRate, 
                channels == 1?AudioFormat.CHANNEL_OUT_MONO:AudioFormat.CHANNEL_OUT_STEREO, 
                AudioFormat.ENCODING_PCM_16BIT, 
                buffer.length * 2, 
                AudioTrack.MODE_STREAM);
        // The marker counts frames from the playback head, which stop and flush reset to 0.
        audioTrack.setNotificationMarkerPosition(this.frameCount - 1);
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            public void onMarkerReached(AudioTrack track) {
                stop();
                if (null != endListener) {
                    endListener.onPlaybackEnd();
                }
            }

            public void onPeriodicNotification(AudioTrack track) {
            }
            
        });
        
        writerThread = null; 

        running = true;
        
        endListener = null;
    }

    public PcmPlayer(AudioFormats formats) {
        this(formats.getSamples(), formats.getSampleRate(), formats.getChannels(), formats.getNumSamples());
    }

    /**
     * Seek to the given position
     * @param msec in millisecond
     */
    public void seekTo(int msec) {
        // Remembers whether it was playing, so the seek resumes only then. A paused player ends up
        // stopped.
        boolean playing = isPlaying();
        stop();
 
        // Converts milliseconds to frames. For example, 1500 ms at 44100 Hz gives frame 66150.
        // Only the upper end is clamped.
        startFrame = (int) (msec * (sampleRate/ 1000.0));
        if (startFrame > frameCount) {
            startFrame = frameCount;
        }

        // The head restarts at 0 after stop, so the marker is moved back by startFrame.
        audioTrack.setNotificationMarkerPosition(this.frameCount - 1 - startFrame);
       
        if (playing) {
            play();
        }
        
    }

    /**
     * Set the instance of the listener showing interest in
     * the end of playback event.
     * @param listener An instance of the interested listener
     */
    public void setEndListener(PlaybackEndListener listener) {
        endListener = listener;
    }
    
    public boolean isPlaying() {
        return (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }
    
    public boolean isPaused() {
        return (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
    }
    
    /**
     * The writer thread feeds the track from startFrame. In stream mode, write blocks, which paces
     * the loop. A paused track resumes where it stopped: its writer still waits in write.
     */
    public void play() {
        if (isPaused()) {
            audioTrack.play();
        } else if (!isPlaying()) {
            running = true;
            
            audioTrack.flush();
            audioTrack.play();
            
            writerThread = new Thread() {
                public void run() {
                    int startOffset = startFrame * channels;
                    samples.position(startOffset);
                    final int endOffset = frameCount * channels;
                    
                    while (samples.position() < endOffset && running) {
                        final int readSamples = endOffset - samples.position();
                        if (readSamples >= buffer.length) {
                            samples.get(buffer);
                        } else {
                            // The last chunk is zero-padded, so every write sends a full buffer.
                            // The padding plays as silence.
                            for (int i = readSamples; i < buffer.length; i++) {
                                buffer[i] = 0;
                            }
                            samples.get(buffer, 0, readSamples);
                        }
                        audioTrack.write(buffer, 0, buffer.length);
                    }
                }
            };
            
            writerThread.start();
        }
    }
    
    public void pause() {
        if (isPlaying()) {
            audioTrack.pause();
        }
    }
    
    /**
     * running is cleared first, so the writer loop exits after its current write before join.
     */
    public void stop() {
        if (isPlaying() || isPaused()) {
            running = false;
            
            audioTrack.pause();
            audioTrack.stop();
            
            if (writerThread != null) {
                try {
                    writerThread.join();
                } catch (InterruptedException ie) {
                }

                writerThread = null;
            }
            
            audioTrack.flush();
        }
    }
    
    public void release() {
        stop();
        
        audioTrack.release();
    }

    /**
     * Get the current playback position
     * @return position in millisecond
     */
    public int getPosition() {
        int frame = 0;
        try {
            frame = audioTrack.getPlaybackHeadPosition();
        } catch (Exception e) {
            
        }

        // The head counts from the seek point, so startFrame is added back. For example, a head of
        // 44100 plus a start of 66150 at 44100 Hz gives 2500 ms.
        return (int) ((frame + startFrame) * (1000.0 / sampleRate));
    }
    
}
