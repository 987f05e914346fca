package ringtone.maker.modules.event;

/**
 * Asks the main screen to show the edited tab.
 */
public class SelectedEditTabEvent {
}
