/*
 * Receives messages MessageDispatcher routes for what codes between 0 and 1000, exclusive.
 */
package ringtone.maker.modules.c;

import android.os.Message;

public interface SystemEventListener {
	public void handleSystemEvent(Message m);
}
