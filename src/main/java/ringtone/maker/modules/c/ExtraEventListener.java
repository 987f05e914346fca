/*
 * Receives messages MessageDispatcher routes for what codes in the extra range.
 */
package ringtone.maker.modules.c;

import android.os.Message;

public interface ExtraEventListener {
    public void handleExtraEvent(Message m);
}
