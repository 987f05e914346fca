package ringtone.maker.modules.event;

/**
 * Asks the edited tab to reload its list.
 */
public class RefreshEditedPageEvent {
}
