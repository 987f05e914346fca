/*
 * Routes Android messages to listeners registered per what code, choosing the listener family by
 * the code's range from MessageRanges, then replies to the sender's Messenger binder. A single
 * shared instance is created lazily. As a Handler built without a Looper argument, it runs
 * handleMessage on the Looper of the thread that first calls getInstance. Callers therefore post
 * through sendMessage or obtainMessage, and listeners run later on that thread. Registration and
 * dispatch for system and player listeners lock that family's map, so registering from another
 * thread waits until an ongoing dispatch ends.
 */
package ringtone.maker.modules.c;

import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageDispatcher extends Handler{
    private static MessageDispatcher instance = null;
	/**
	 * Each map holds, per what code, the listeners in registration order; a listener appears at
	 * most once per code but may be registered under several codes.
	 */
	private Map<Integer, List<SystemEventListener>> systemListeners = null;
    private Map<Integer, List<ExtraEventListener>> extraListeners = null; 
	private Map<Integer, List<PlayerEventListener>> playerListeners = null;
	
	private MessageDispatcher() {
		this.systemListeners = new HashMap<Integer, List<SystemEventListener>>();
		this.playerListeners = new HashMap<Integer, List<PlayerEventListener>>();
        this.extraListeners = new HashMap<Integer, List<ExtraEventListener>>();
	}
	
	public static MessageDispatcher getInstance() {
	    if(null == instance) {
	        instance = new MessageDispatcher();
	    }
	    return instance;
	}

    /**
     * Sends the handled what code back over the replyTo binder with empty parcels, recycled
     * after. A RemoteException during the reply is ignored.
     */
    private void replyToSender(Message m) {
        if (null != m) {
            Messenger replyTo = m.replyTo;
            if (null != replyTo && null != replyTo.getBinder()) {
                IBinder binder = replyTo.getBinder();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    binder.transact(m.what, data, reply, 0);
                } catch (RemoteException e) {

                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }
        }
    }

	private void dispatchPlayerEvent(Message m) {
		synchronized (this.playerListeners) {
			// Listeners run in the order they were added, and the map lock is held throughout, so
			// a slow listener delays registration from other threads.
			List<PlayerEventListener> playerEventListeners = playerListeners.get(m.what);
			if(null != playerEventListeners) {
				for(PlayerEventListener pel : playerEventListeners) {
					pel.handlePlayerEvent(m);
				}
			}
		}
	}
    private void dispatchExtraEvent(Message m) {
        List<ExtraEventListener> extraEventListeners = extraListeners.get(m.what);
        if(null != extraEventListeners) {
            for(ExtraEventListener eel : extraEventListeners) {
                eel.handleExtraEvent(m);
            }
        }
    }
	
	private void dispatchSystemEvent(Message m) {
		synchronized (this.systemListeners) {
			List<SystemEventListener> systemEventListeners = systemListeners.get(m.what);
			if(null != systemEventListeners) {
				for(SystemEventListener sel : systemEventListeners) {
					sel.handleSystemEvent(m);
				}
			}
		}
	}
	
	/**
	 * Creates the list for a code on first use; adding the same listener twice under one code
	 * leaves a single entry, so it is called once per message.
	 */
	public void addPlayerListener(int id, PlayerEventListener playerListener) {
		synchronized (this.playerListeners) {
			List<PlayerEventListener> playerEventListeners = playerListeners.get(id);
			if(null == playerEventListeners) {
				playerEventListeners = new ArrayList<PlayerEventListener>();
				playerListeners.put(id, playerEventListeners);
			}
			if(!playerEventListeners.contains(playerListener)) {
				playerEventListeners.add(playerListener);
			}
		}
	}
	
	public void addSystemListener(int id, SystemEventListener systemListener) {
		synchronized (this.systemListeners) {
			List<SystemEventListener> systemEventListeners = this.systemListeners.get(id);
			if(null == systemEventListeners) {
				systemEventListeners = new ArrayList<SystemEventListener>();
				this.systemListeners.put(id, systemEventListeners);
			}
			if(!systemEventListeners.contains(systemListener)) {
			    systemEventListeners.add(systemListener);
			}
		}
	}
	
	/**
	 * Removing the last listener of a code drops that code's entry, so the map keeps no empty
	 * lists; removing an unknown listener or code changes nothing.
	 */
	public void removePlayerListener(int id, PlayerEventListener playerListener) {
		synchronized (this.playerListeners) {
			List<PlayerEventListener> playerEventListeners = this.playerListeners.get(id);
			
			if(null != playerEventListeners && playerEventListeners.contains(playerListener) ) {
				playerEventListeners.remove(playerListener);
			}
			
			if(null != playerEventListeners && playerEventListeners.isEmpty()) {
				this.playerListeners.remove(id);
			}
		}
	}

	@Override
	public void handleMessage(Message m) {
		// Only one family is chosen per message; codes outside every range, such as 0 or 1000,
		// reach no listener but still get the reply below.
		if(MessageRanges.isSystemMessage(m)) {
			dispatchSystemEvent(m);
		} else if(MessageRanges.isPlayerMessage(m)) {
			dispatchPlayerEvent(m);
		} else if(MessageRanges.isMediaMessage(m)) {
			// media messages have no listeners
		} else if(MessageRanges.isSessionMessage(m)) {
			// session messages have no listeners
		} else if (MessageRanges.isExtraMessage(m)) {
            dispatchExtraEvent(m);
        }
        // The reply happens after all listeners for this message have returned, and also for
        // unmatched codes.
        replyToSender(m);
	}
}
