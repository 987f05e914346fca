/*
 * An image view that turns touch, focus and D-pad events into MarkerListener calls. All position
 * bookkeeping is left to the listener. A touch is reported as start, drag and end in raw screen x;
 * gaining focus calls onMarkerFocus; the left and right keys report moves with a delta, and
 * releasing either key calls onMarkerDragEnd. With no listener set, every event goes to the
 * ImageView defaults.
 */
package ringtone.maker.third.waveformview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A focusable marker handle. Touches report the raw x, so the listener can measure a drag while
 * the marker itself moves; the left and right keys move it, faster while a key is held.
 */
public class MarkerView extends ImageView {

    public interface MarkerListener {
        void onMarkerTouchStart(MarkerView marker, float pos);

        void onMarkerDrag(MarkerView marker, float pos);

        void onMarkerTouchEnd(MarkerView marker);

        void onMarkerFocus(MarkerView marker);

        void onMarkerKeyMoveLeft(MarkerView marker, int delta);

        void onMarkerKeyMoveRight(MarkerView marker, int delta);

        /**
         * Called only when a left or right key is released. A touch ends with onMarkerTouchEnd
         * instead.
         */
        void onMarkerDragEnd(MarkerView marker);
    }

    private MarkerListener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Being focusable lets the marker receive key events and focus changes.
        setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Taking focus on touch routes the next key presses to this marker. If it was not
                // focused, onFocusChanged also reports onMarkerFocus.
                requestFocus();
                listener.onMarkerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerDrag(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onMarkerTouchEnd(this);
                break;
            default:
                break;
        }
        // Consuming every event, including unhandled actions, keeps the rest of the gesture coming
        // to this view.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && listener != null) {
            listener.onMarkerFocus(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (listener != null) {
            // One pixel per press, growing while the key repeats.
            int delta = 1 + Math.min(event.getRepeatCount(), 20);
            // Example: repeat count 0 gives a delta of 1, repeat count 5 gives 6, and 20 or more
            // gives the cap of 21.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                listener.onMarkerKeyMoveLeft(this, delta);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                listener.onMarkerKeyMoveRight(this, delta);
                return true;
            }
        }
        // Other keys, and all keys when no listener is set, get the ImageView handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (listener != null
                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            listener.onMarkerDragEnd(this);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
