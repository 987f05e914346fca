/*
 * Plays one Audio at a time with a shared MediaPlayer and reports each state change as a numbered
 * message through MessageDispatcher. open asks for audio focus, then setDataSourceInternal resets
 * the player, attaches its listeners and starts asynchronous preparation. The MediaPlayer
 * callbacks post 1003 when preparation ends and 1004 on error, and the dispatcher hands these back
 * to handlePlayerEvent, so preparation ends in start and errors end in reset on the dispatcher's
 * thread. System codes 3, 4 and 5 keep focusLossType, which blocks start and stop while it is
 * non-zero, and codes 8 and 9 toggle or stop playback.
 */
package ringtone.maker.modules.c;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

import ringtone.maker.dao.entity.Audio;
import ringtone.maker.util.TagLogger;

public class PlayerController implements PlayerEventListener, SystemEventListener {
    private static final TagLogger logger = TagLogger.getLogger("PlayerController");
    private static PlayerController instance = null;

    private MessageDispatcher dispatcher = null;

    /**
     * Set by pause and cleared by start and stop; reset, completion and errors leave it as it was,
     * so it can stay true while nothing is loaded.
     */
    private boolean paused = false;
    // 0: focus held, 1 and 2: the two kinds of focus loss reported by system messages 3 and 4
    private int focusLossType = 0;
    /**
     * Set only when system code 3 or 4 paused audio that was playing, so code 5 resumes only what
     * those codes paused.
     */
    private boolean pausedByFocus = false;

	private MediaPlayer mediaPlayer = null;

    /**
     * True from onPrepared until completion, an error, stop, reset or a new source; system codes 5
     * and 8 use it to choose between start and reopening currentAudio.
     */
    private boolean prepared = false;
    private boolean preparing = false;
    /**
     * The last audio whose open was granted focus; it survives stop and completion, so codes 5 and
     * 8 can reload it.
     */
    private Audio currentAudio = null;

    private PlayerController(Context ctx) {
        logger.info("PlayerControllerImpl() ---> Enter" + SystemClock.uptimeMillis());
        // getInstance passes the application context, so the controller holds no activity.
        this.context = ctx;
        this.audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.dispatcher = MessageDispatcher.getInstance();

        if (this.mediaPlayer != null) {
            Log.v("SplashActivity", "mMediaPlayer != null");
            renewMediaPlayer();
        } else {
            this.mediaPlayer = new MediaPlayer();
        }

        // The player keeps a partial wake lock while playing, which needs the WAKE_LOCK
        // permission; renewMediaPlayer repeats this for each new player.
        this.mediaPlayer.setWakeMode(this.context, PowerManager.PARTIAL_WAKE_LOCK);
        // Only 1003, 1004 and 1007 have cases in handlePlayerEvent. Other registered codes reach
        // the default branch.
        this.dispatcher.addPlayerListener(1005, this);
        this.dispatcher.addPlayerListener(1002, this);
        this.dispatcher.addPlayerListener(1004, this);
        this.dispatcher.addPlayerListener(1003, this);
        this.dispatcher.addPlayerListener(1007, this);
        this.dispatcher.addPlayerListener(1008, this);
        this.dispatcher.addPlayerListener(1010, this);
        this.dispatcher.addPlayerListener(1009, this);
        this.dispatcher.addPlayerListener(1011, this);
        this.dispatcher.addPlayerListener(1012, this);
        this.dispatcher.addPlayerListener(1013, this);
        this.dispatcher.addPlayerListener(1014, this);
        this.dispatcher.addPlayerListener(1015, this);
        this.dispatcher.addPlayerListener(1016, this);
        // Only 3, 4, 5, 8 and 9 have cases in handleSystemEvent.
        this.dispatcher.addSystemListener(3, this);
        this.dispatcher.addSystemListener(4, this);
        this.dispatcher.addSystemListener(5, this);
        this.dispatcher.addSystemListener(10, this);
        this.dispatcher.addSystemListener(11, this);
        this.dispatcher.addSystemListener(8, this);
        this.dispatcher.addSystemListener(9, this);
        this.dispatcher.addSystemListener(6, this);
        this.dispatcher.addSystemListener(23, this);
        this.dispatcher.addSystemListener(17, this);

        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());

        // With reference counting off, repeated acquires are not counted, so a single release ends
        // the hold.
        this.wakeLock.setReferenceCounted(false);
        logger.info("PlayerControllerImpl() ---> Exit" + SystemClock.uptimeMillis());
    }

    public static PlayerController getInstance(Context context) {
		if(null == instance) {
			// Only the first call's context is used; later calls return the same controller
			// whatever context they pass.
			instance = new PlayerController(context.getApplicationContext());
		}
		
		return instance;
	}

	private void setDataSourceInternal(String path, FileDescriptor fd, long offset, long length) {
        logger.trace("setDataSource() ---> Enter");
        logger.debug("setDataSource path:" + path);
        
        try {
            // reset returns the player to its idle state, the only state in which setDataSource is
            // allowed, and prepared stays false until onPrepared runs again.
            this.mediaPlayer.reset();
            this.prepared = false;
            this.dispatcher.sendMessage(this.dispatcher.obtainMessage(1007));
            // Listeners are attached on every load, which also covers a player just replaced by
            // renewMediaPlayer.
            this.mediaPlayer.setOnBufferingUpdateListener(this.bufferingListener);
            this.mediaPlayer.setOnErrorListener(this.errorListener);
            this.mediaPlayer.setOnPreparedListener(this.preparedListener);
            this.mediaPlayer.setOnCompletionListener(this.completionListener);
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            
            if(!TextUtils.isEmpty(path)) {
            	if(path.startsWith("content://")) {
            		this.mediaPlayer.setDataSource(this.context, Uri.parse(path));
            	} else {
            		this.mediaPlayer.setDataSource(path);
            	}
            } else {
            	// The descriptor form is used only with a positive offset and length, so an offset
            	// of 0 is skipped. setDataSource(path) passes -1 for both, so an empty path sets
            	// no source, and prepareAsync on the idle player then throws
            	// IllegalStateException, which is caught below.
            	if(null != fd && offset > 0 && length > 0) {
            		this.mediaPlayer.setDataSource(fd, offset, length);
            	}
            }
            
            // Preparation finishes through a callback: preparedListener sets prepared and posts
            // 1003, or errorListener posts 1004.
            this.mediaPlayer.prepareAsync();
            this.preparing = true;
            
        } catch (IOException e) {
            // Each failure posts 1004 with arg1 0, which is not the server-died code, so
            // handleError resets the player without replacing it.
            this.dispatcher.sendMessage(this.dispatcher.obtainMessage(1004, 0, 0, null));
            logger.error("setDataSource(): ", e);
            return;
        } catch (IllegalArgumentException e) {
            this.dispatcher.sendMessage(this.dispatcher.obtainMessage(1004, 0, 0, null));
            logger.error("setDataSource(): ", e);
            return;
        } catch (IllegalStateException e) {
            this.dispatcher.sendMessage(this.dispatcher.obtainMessage(1004, 0, 0, null));
            logger.error("setDataSource(): ", e);
            return;
        } 
        
        logger.trace("setDataSource() ---> Exit");
	}
	
	/**
	 * arg1 is the MediaPlayer error code forwarded by errorListener. A dead server leaves the old
	 * player unusable, so it is replaced before reset.
	 */
	private void handleError(Message m) {
        logger.trace("onErrorOccuered() ---> Enter");
		logger.error("player report error: " + m.arg1);
		if (m.arg1 == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			renewMediaPlayer();
		}
		// reset leaves currentAudio in place, so codes 5 and 8 can reopen it later.
		this.reset();
        logger.trace("onErrorOccuered() ---> Exit");
	}

	private void onDataSourceChanging() {

	}

	/**
	 * Playback starts as soon as preparation ends. start does nothing while focusLossType is
	 * non-zero.
	 */
	private void onPlayerPrepareEnded() {
        logger.trace("onPlayerPrepareEnded() ---> Enter");
        logger.info("Player prepare ended, start to play");
        PlayerController.this.start();
        logger.trace("onPlayerPrepareEnded() ---> Exit");
	}
	
	private boolean isFocusLost() {
		return focusLossType != 0;
	}

	/**
	 * Requests focus on the music stream. open loads the audio only when the request is granted.
	 */
	private boolean requestFocus() {
		int result = this.audioManager
						.requestAudioFocus(focusListener, 
								AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN);
		
		return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	}

	private PowerManager.WakeLock wakeLock;

	@Override
	public void handlePlayerEvent(Message m) {
        logger.trace("handlePlayerEvent() ---> Enter");
		// Runs on the dispatcher's thread for the codes registered in the constructor; codes
		// without a case return after logging.
		switch (m.what) {
		case 1003:
			this.onPlayerPrepareEnded();
			break;
		case 1004:
			this.handleError(m);
			break;
		case 1007:
			this.onDataSourceChanging();
			break;

		default:
			break;
		}

        logger.trace("handlePlayerEvent() ---> Exit");
	}

	public void setDataSource(String path) {
		setDataSourceInternal(path, null, -1, -1);
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean open(Audio audio) {
        logger.trace("open(position) ---> Enter");
		// When focus is refused, currentAudio and the loaded source stay unchanged, yet the method
		// still returns true.
		if(this.requestFocus()) {
            this.currentAudio = audio;
            this.setDataSource(audio.url);
        }
        logger.trace("open(position) ---> Exit");
		return true;
	}

	private Context context;
	private AudioManager audioManager;
	/**
	 * Transient loss pauses playback, and regaining focus does not resume. It leaves a player that
	 * is not playing alone: pause is illegal while preparing or after a stop. Permanent loss
	 * abandons focus and stops, but stop is skipped while focusLossType is non-zero.
	 */
	AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focus) {
			if(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focus) {
				logger.debug("AUDIOFOCUS_LOSS_TRANSIENT");
                if (PlayerController.this.isPlaying()) {
                    PlayerController.this.pause();
                }
			} else if(AudioManager.AUDIOFOCUS_GAIN == focus) {
				logger.debug("AUDIOFOCUS_GAIN");
            } else if (AudioManager.AUDIOFOCUS_LOSS == focus) {
                logger.debug("AUDIOFOCUS_LOSS");
                PlayerController.this.audioManager.abandonAudioFocus(focusListener);
                PlayerController.this.stop();
            }
		}
	};

    @Override
    public void handleSystemEvent(Message m) {
        logger.trace("handleSystemEvent() ---> Enter");
        logger.trace("message: " + m);
        switch (m.what) {
        case 3:
            // Switching between the two kinds of loss does not pause again. For example, while
            // playing, code 4 pauses and sets 2, code 3 then only sets 1, and code 5 resumes
            // because pausedByFocus is still true.
            if (this.focusLossType != 2 && this.isPlaying()) {
                this.pausedByFocus = true;
                this.pause();
            }
            this.focusLossType = 1;
            break;
        case 4:
            if (this.focusLossType != 1 && this.isPlaying()) {
                this.pausedByFocus = true;
                this.pause();
            }
            this.focusLossType = 2;
            break;
        // Clears the loss state before start or open, whose start is blocked while the state is
        // non-zero. If preparation was lost meanwhile, currentAudio is reloaded.
        case 5:
            this.focusLossType = 0;
            
            if (this.pausedByFocus) {
                if (this.isPrepared()) {
                    this.start();
                } else {
                    open(PlayerController.this.currentAudio);
                }
                
                this.pausedByFocus = false;
            } 
            break;
        // Toggles playback. When not prepared, currentAudio is opened again from the start, if
        // one was ever opened.
        case 8:
            if (this.isPlaying()) {
                this.pause();
            } else {
                if (this.isPrepared()) {
                    this.start();
                } else if (this.currentAudio != null) {
                    this.open(PlayerController.this.currentAudio);
                }
            }
            break;
        case 9:
            // Skipped while focusLossType is non-zero, because stop checks it.
            this.stop();
            break;
        default:
            break;
        }
    }

	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
            // Completion clears both flags, so a later code 8 reopens currentAudio from the start
            // instead of calling start.
            PlayerController.this.prepared = false;
            PlayerController.this.preparing = false;

			// release the audio focus once playback reaches its end
            PlayerController.this.wakeLock.acquire(30000);
			dispatcher.sendMessage(dispatcher.obtainMessage(1002));
            PlayerController.this.audioManager.abandonAudioFocus(focusListener);
		}
	};
	
	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // completionListener; the what code travels as arg1 into handleError.
            PlayerController.this.prepared = false;
            PlayerController.this.preparing = false;
			dispatcher.sendMessage(dispatcher.obtainMessage(1004, what, extra, null));
			return true;
		}
	};
	
	MediaPlayer.OnBufferingUpdateListener bufferingListener  = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			
		}
	};
	
	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
            // The 1003 message runs onPlayerPrepareEnded later on the dispatcher's thread, not
            // inside this callback.
            PlayerController.this.prepared = true;
            PlayerController.this.preparing = false;
			dispatcher.sendMessage(dispatcher.obtainMessage(1003));
		}
	};

    public boolean isPrepared() {
        return prepared;
    }

    public void start() {
        logger.trace("start() ---> Enter");
        // While focus is lost nothing happens: no 1008 is posted and paused keeps its value. Code
        // 5 clears the state and starts again if the pause came from codes 3 or 4.
        if (!isFocusLost()) {
            this.mediaPlayer.start();
            this.paused = false;
            this.preparing = false;
            this.dispatcher.sendMessage(this.dispatcher.obtainMessage(1008));
            logger.trace("start() ---> Exit");
        }
    }

    public void stop() {
        logger.trace("stop() ---> Enter");
        // Blocked while focus is lost, like start; the player is reset rather than stopped, so
        // playing again needs a new source and a new preparation.
        if (!isFocusLost()) {
            this.mediaPlayer.reset();
            this.prepared = false;
            this.paused = false;
            this.preparing = false;
            this.dispatcher.sendMessage(this.dispatcher.obtainMessage(1010));
            logger.trace("stop() ---> Exit");
        }
    }

    public void pause() {
        logger.trace("pause() ---> Enter");
        // No state check is made here; codes 3, 4 and 8 and focusListener call it only when
        // isPlaying is true.
        this.mediaPlayer.pause();
        this.paused = true;
        this.dispatcher.sendMessage(this.dispatcher.obtainMessage(1009));
        logger.trace("pause() ---> Exit");
    }

    private Handler volumeHandler = new Handler() {
        float volume = 1.0f;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (isPaused()) {
						volume = 0.0f;
						mediaPlayer.setVolume(volume, volume);
						start();
						volumeHandler.sendEmptyMessageDelayed(1, 10);
					} else {
						volume += 0.01f;
						if (volume < 1.0f) {
							volumeHandler.sendEmptyMessageDelayed(1, 10);
						} else {
							volume = 1.0f;
						}
						mediaPlayer.setVolume(volume, volume);
					}
			}
		}
	};

    public boolean isPlaying() {
		return this.mediaPlayer.isPlaying();
	}

	public int getDuration() {
		return this.mediaPlayer.getDuration();
	}

	public void reset() {
        logger.trace("reset() ---> Enter");
		// Unlike stop, reset ignores focusLossType, leaves paused as it was and posts no message.
		this.mediaPlayer.reset();
		this.preparing = false;
		this.prepared = false;
        logger.trace("reset() ---> Enxit");
	}
	
	public void renewMediaPlayer() {
		logger.trace("renewMediaPlayer() ---> Enter");
		// The old player is released first, so any other reference to it becomes unusable;
		// listeners are attached again only at the next setDataSourceInternal.
		this.mediaPlayer.release();
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setWakeMode(this.context, PowerManager.PARTIAL_WAKE_LOCK);
		this.preparing = false;
		this.prepared = false;
        logger.trace("renewMediaPlayer() ---> Exit");
	}

    public int getCurrentPosition() {
        return (this.mediaPlayer != null)? this.mediaPlayer.getCurrentPosition() : 0;
    }

    public void seek(long whereto) {
        logger.trace("seek() ---> Enter");
        // whereto is in milliseconds and is narrowed to int for MediaPlayer.seekTo.
        this.mediaPlayer.seekTo((int) whereto);
        logger.trace("seek() ---> Enter");
    }

	public Audio getCurrentAudio() {
		return this.currentAudio;
	}
}
