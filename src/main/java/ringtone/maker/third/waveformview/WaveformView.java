/*
 * Draws the normalised frame gains of a CheapSoundFile and turns touches into WaveformListener
 * calls. The caller owns the selection and the playhead: it reads getStart, getEnd and getOffset,
 * writes new values back with setSelection and setPlayback, and invalidates, since those setters
 * do not redraw. setSoundFile must be called first. Until then only the background is drawn and
 * the time conversions return 0. A zoom change rescales every stored pixel position, so each one
 * keeps pointing at the same audio. A ScaleGestureDetector handles pinch zoom and a
 * GestureDetector reports flings.
 */
package ringtone.maker.third.waveformview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import ringtone.maker.modules.soundfile.CheapSoundFile;

/**
 * Draws the frame gains of a sound file as vertical lines, with the selection, the playhead and
 * the scroll offset given by the caller. Positions are pixels at the current zoom level; each
 * zoom level doubles the pixels per frame of the one before.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void onWaveformTouchStart(float x);

        void onWaveformScroll(float x);

        void onWaveformTouchEnd();

        void onWaveformFling(float x);

        void onWaveformUpdate();

        void onWaveformScrollEnd();

        void onWaveformSeek();

        void onZoomIn();

        void onZoomOut();
    }

    /**
     * Pixels per frame at each zoom level. Level 3 draws one pixel per frame.
     */
    private static final float[] ZOOM_SCALES = {0.125f, 0.25f, 0.5f, 1f, 2f, 4f};

    private WaveformListener listener;
    private CheapSoundFile soundFile;
    private float[] heights;
    /**
     * Starts at one pixel per frame; setSoundFile replaces it.
     */
    private int zoomLevel = 3;
    /**
     * start, end and offset are pixels at the current zoom. offset is the audio pixel shown at the
     * view's left edge.
     */
    private int start;
    private int end;
    private int offset;
    /**
     * A value of -1 means no playhead is drawn.
     */
    private int playback = -1;
    /**
     * flung is set by a fling and read when the finger lifts. pinched is set when a pinch begins
     * and blocks scrolls and flings until the next touch down.
     */
    private boolean flung;
    private boolean pinched;
    /**
     * Holds the finger span at the last zoom step, not at the start of the pinch.
     */
    private float pinchSpan;

    private final Paint backgroundPaint = new Paint();
    private final Paint selectedBackgroundPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint selectedLinePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        selectedBackgroundPaint.setColor(Color.rgb(0x37, 0x47, 0x4F));
        linePaint.setColor(Color.rgb(0x75, 0x75, 0x75));
        selectedLinePaint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        borderPaint.setColor(Color.WHITE);
        playbackPaint.setColor(Color.rgb(0xFF, 0xEB, 0x3B));

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling that ends a pinch is not reported.
                if (pinched || listener == null) {
                    return false;
                }
                flung = true;
                listener.onWaveformFling(velocityX);
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        pinched = true;
                        pinchSpan = detector.getCurrentSpan();
                        return true;
                    }

                    // One zoom step each time the span grows or shrinks by half since the last step.
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float span = detector.getCurrentSpan();
                        // Example: with pinchSpan at 200, zoom in fires once the span passes 300,
                        // and the next zoom in needs more than 450. Zoom out fires below about
                        // 133.
                        if (listener != null && span > pinchSpan * 1.5f) {
                            listener.onZoomIn();
                            pinchSpan = span;
                        } else if (listener != null && span < pinchSpan / 1.5f) {
                            listener.onZoomOut();
                            pinchSpan = span;
                        }
                        return true;
                    }
                });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public boolean hasSoundFile() {
        return soundFile != null;
    }

    public boolean isInitialized() {
        return heights != null;
    }

    /**
     * Normalises the gains to 0..1 and picks the highest zoom level at which the whole file still
     * fits the screen width, or the lowest level if none does.
     */
    public void setSoundFile(CheapSoundFile soundFile) {
        this.soundFile = soundFile;
        int numFrames = soundFile.getNumFrames();
        int[] gains = soundFile.getFrameGains();
        // max starts at 1, so all-zero gains do not divide by zero and simply give heights of 0.
        // Gains {2, 8, 4} become 0.25, 1 and 0.5.
        int max = 1;
        for (int i = 0; i < numFrames; i++) {
            max = Math.max(max, gains[i]);
        }
        heights = new float[numFrames];
        for (int i = 0; i < numFrames; i++) {
            heights[i] = (float) gains[i] / max;
        }
        // Before layout the measured width is 0, so the display width is used instead.
        int width = getMeasuredWidth() > 0 ? getMeasuredWidth()
                : getResources().getDisplayMetrics().widthPixels;
        // Climbs from level 0 while the next level still fits. Example: 3000 frames on a
        // 1080-pixel screen gives 750 pixels at level 1 (fits) and 1500 at level 2 (too wide), so
        // level 1 is chosen.
        zoomLevel = 0;
        while (zoomLevel + 1 < ZOOM_SCALES.length && numFrames * ZOOM_SCALES[zoomLevel + 1] <= width) {
            zoomLevel++;
        }
        // A new file clears the selection, the scroll offset and the playhead.
        start = 0;
        end = 0;
        offset = 0;
        playback = -1;
        invalidate();
    }

    public void setDensity(float density) {
        // The selection borders are 1dp wide and the playhead is 2dp.
        borderPaint.setStrokeWidth(density);
        playbackPaint.setStrokeWidth(2 * density);
    }

    public int getMaxPos() {
        // Gives the width of the whole file in pixels at the current zoom; 3000 frames at level 1
        // give 750.
        return heights == null ? 0 : (int) (heights.length * ZOOM_SCALES[zoomLevel]);
    }

    /**
     * Frames per second of the sound file; 0 before a file is set, so the conversions give 0.
     */
    private double framesPerSecond() {
        // Example: 44100 samples per second with 1152 samples per frame gives about 38.28 frames
        // per second.
        return soundFile == null ? 0 : (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
    }

    public double pixelsToSeconds(int pixels) {
        double fps = framesPerSecond();
        // Example: 750 pixels at scale 0.25 and 38.28 frames per second give 750 / 9.57, about
        // 78.4 seconds.
        return fps == 0 ? 0 : pixels / (ZOOM_SCALES[zoomLevel] * fps);
    }

    public int secondsToFrames(double seconds) {
        // Adding 0.5 before the int cast rounds non-negative values to the nearest frame; the
        // pixel conversions below round the same way.
        return (int) (seconds * framesPerSecond() + 0.5);
    }

    public int secondsToPixels(double seconds) {
        return (int) (seconds * framesPerSecond() * ZOOM_SCALES[zoomLevel] + 0.5);
    }

    public int millisecsToPixels(int msecs) {
        return (int) (msecs * framesPerSecond() * ZOOM_SCALES[zoomLevel] / 1000.0 + 0.5);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixelsToSeconds(pixels) * 1000.0 + 0.5);
    }

    public void setPlayback(int pos) {
        // Stores the position without redrawing, so the caller must invalidate.
        playback = pos;
    }

    public void setSelection(int start, int end, int offset) {
        // The values are stored as given, with no clamping to the audio length.
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }

    public boolean canZoomIn() {
        return heights != null && zoomLevel < ZOOM_SCALES.length - 1;
    }

    public boolean canZoomOut() {
        return heights != null && zoomLevel > 0;
    }

    public void zoomIn() {
        if (canZoomIn()) {
            setZoomLevel(zoomLevel + 1);
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            setZoomLevel(zoomLevel - 1);
        }
    }

    /**
     * Rescales the selection and keeps the pixel at the middle of the view in the middle, as far
     * as the middle stays within the audio.
     */
    private void setZoomLevel(int level) {
        // The ratio is taken before zoomLevel changes, and getMaxPos below then uses the new
        // level. Going from level 3 to level 4 gives a ratio of 2.
        float ratio = ZOOM_SCALES[level] / ZOOM_SCALES[zoomLevel];
        int half = getMeasuredWidth() / 2;
        zoomLevel = level;
        start = (int) (start * ratio);
        end = Math.min((int) (end * ratio), getMaxPos());
        // Example: with half at 500, offset at 1000, ratio 2 and maxPos 6000, the middle pixel
        // 1500 becomes 3000, so the offset becomes 2500. The result is kept between 0 and maxPos
        // minus half.
        offset = Math.max(0, Math.min((int) ((offset + half) * ratio), getMaxPos()) - half);
        if (playback >= 0) {
            // The -1 meaning no playhead is left unscaled.
            playback = (int) (playback * ratio);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, even with no listener, so its pinch state stays
        // consistent.
        scaleGestureDetector.onTouchEvent(event);
        if (listener == null) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Resets the fling and pinch flags at the start of each gesture.
                flung = false;
                pinched = false;
                // The gesture detector needs the down event to recognise a fling later.
                gestureDetector.onTouchEvent(event);
                listener.onWaveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                gestureDetector.onTouchEvent(event);
                // Once a pinch has begun, scrolls stay suppressed for the rest of the gesture,
                // because pinched is cleared only on the next touch down.
                if (!pinched && !scaleGestureDetector.isInProgress()) {
                    listener.onWaveformScroll(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                gestureDetector.onTouchEvent(event);
                // A fling has already ended the touch in the listener; it is no tap.
                if (!flung) {
                    listener.onWaveformTouchEnd();
                }
                // Called at the end of every gesture, whether or not it was a fling.
                listener.onWaveformScrollEnd();
                break;
            default:
                // Other actions, such as extra fingers going down or up, still reach the gesture
                // detector.
                gestureDetector.onTouchEvent(event);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        canvas.drawRect(0, 0, width, height, backgroundPaint);

        if (heights != null) {
            float scale = ZOOM_SCALES[zoomLevel];
            int maxPos = getMaxPos();
            int center = height / 2;
            // The selection background is clipped to the view: screen x is the audio pixel minus
            // offset.
            float selLeft = Math.max(0, start - offset);
            float selRight = Math.min(width, end - offset);
            if (selRight > selLeft) {
                canvas.drawRect(selLeft, 0, selRight, height, selectedBackgroundPaint);
            }
            // Walks the view's columns and stops at the view's edge or at the end of the audio,
            // whichever comes first.
            for (int x = 0; x < width && offset + x < maxPos; x++) {
                int pos = offset + x;
                if (pos < 0) {
                    continue;
                }
                // Below one pixel per frame a pixel shows the loudest of its frames.
                int first = (int) (pos / scale);
                // Example: at scale 0.25, pixel 10 covers frames 40 to 43. At scale 2, pixels 10
                // and 11 both show frame 5, because last is kept at least first + 1.
                int last = Math.max(first + 1, Math.min(heights.length, (int) ((pos + 1) / scale)));
                float h = 0;
                for (int i = first; i < last && i < heights.length; i++) {
                    h = Math.max(h, heights[i]);
                }
                // The line extends from center minus half to center plus half plus 1, so a silent
                // frame still draws one pixel.
                float half = h * (center - 1);
                // A column is highlighted when its pixel lies in the half-open range from start to
                // end.
                Paint paint = (pos >= start && pos < end) ? selectedLinePaint : linePaint;
                canvas.drawLine(x, center - half, x, center + half + 1, paint);
            }
            // The borders and playhead are drawn at their view x without clamping, so values
            // outside the view are drawn off screen and do not show.
            canvas.drawLine(start - offset, 0, start - offset, height, borderPaint);
            canvas.drawLine(end - offset, 0, end - offset, height, borderPaint);
            if (playback >= 0) {
                canvas.drawLine(playback - offset, 0, playback - offset, height, playbackPaint);
            }
        }

        if (listener != null) {
            // The listener is told after every draw, including draws made before any file is set.
            listener.onWaveformUpdate();
        }
    }
}
