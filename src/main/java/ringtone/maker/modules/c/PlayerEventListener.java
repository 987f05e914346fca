/*
 * Receives messages MessageDispatcher routes for what codes between 1001 and 2000, exclusive.
 */
package ringtone.maker.modules.c;

import android.os.Message;

public interface PlayerEventListener {
    public void handlePlayerEvent(Message m);
}
