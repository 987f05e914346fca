/*
 * Classifies a message by its what code into five ranges with exclusive bounds, so boundary codes
 * such as 0, 1000, 1001 and 2000 belong to none; for example, 1000 is neither a system nor a
 * player message.
 */
package ringtone.maker.modules.c;

import android.os.Message;

public class MessageRanges {
	
	public static boolean isSystemMessage(Message m) {
		return m.what > 0 &&
				m.what < 1000;
	}
	
	public static boolean isPlayerMessage(Message m) {
		return m.what > 1001 &&
				m.what < 2000;
	}

	public static boolean isSessionMessage(Message m) {
		return m.what > 2001 &&
				m.what < 3000;
	}
	
	public static boolean isMediaMessage(Message m) {
		return m.what > 3001 &&
				m.what < 4000;
	}

    public static boolean isExtraMessage(Message m) {
        return m.what > 4001 &&
                m.what < 5000;
    }
}
