package ringtone.maker.modules.event;

/**
 * Posted after a remote config sync has been fetched and activated.
 */
public class FireBaseSyncEvent {
}
