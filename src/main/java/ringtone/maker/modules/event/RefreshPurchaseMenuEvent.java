package ringtone.maker.modules.event;

/**
 * Asks the audio tabs to update their remove-ads menu item.
 */
public class RefreshPurchaseMenuEvent {
}
