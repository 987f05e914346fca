/*
 * Carries a recording's Audio and a success flag, which stay null and false until their setters
 * run.
 */
package ringtone.maker.modules.recorder.event;

import ringtone.maker.dao.entity.Audio;

public class RecordCompleteEvent {
	private Audio audio;
	private boolean isSuccess;

	public Audio getAudio() {
		return audio;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setAudio(Audio audio) {
		this.audio = audio;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
}
