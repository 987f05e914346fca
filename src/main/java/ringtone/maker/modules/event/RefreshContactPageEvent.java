package ringtone.maker.modules.event;

/**
 * Asks the contacts tab to load its contacts again.
 */
public class RefreshContactPageEvent {
}
