/*
 * A mutable event filled through setters; type starts at 0, which is none of the three listed
 * values, and audio starts null, so a bare instance names no sound.
 */
package ringtone.maker.modules.event;

import ringtone.maker.dao.entity.Audio;

/**
 * Asks the main screen to make the audio the default sound of the given type: 1 ringtone,
 * 2 notification, 4 alarm (RingtoneManager's TYPE_ values).
 */
public class SetActualDefaultRingtoneUri {
    private Audio audio;
    private int type;

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
