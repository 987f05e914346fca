package ringtone.maker.modules.event;

/**
 * Asks the audio tab to reload its list.
 */
public class RefreshMainPageEvent {
}
