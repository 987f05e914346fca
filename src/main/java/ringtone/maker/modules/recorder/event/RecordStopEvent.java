/*
 * Carries no fields; only its type identifies this recorder event.
 */
package ringtone.maker.modules.recorder.event;

public class RecordStopEvent {

}
