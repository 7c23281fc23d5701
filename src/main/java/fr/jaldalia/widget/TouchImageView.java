/*
 * Drives the image through one Matrix. fitImage sets it to fit and centre and resets zoom to 1,
 * zoomTo scales it about a point and tracks zoom relative to that fit, and drags translate it.
 * After each zoom or drag, apply corrects the translation with shift before showing it. A new size
 * or a new drawable refits the image and drops any zoom.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView showing its image fitted and centred, which can be zoomed with a pinch or a double
 * tap (up to 4 times) and moved with one finger while zoomed. The image never leaves its edges.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private Matrix matrix;
    /**
     * Zoom relative to the fitted image, kept between 1 and MAX_ZOOM. At 1 the image is fitted and
     * cannot be dragged.
     */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zoom > 1f) {
                    // Scroll distances are the old position minus the new one, so they are negated
                    // to move the image with the finger.
                    matrix.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles: when zoomed it returns to the fit, when fitted it zooms to
                // 2 around the tap.
                if (zoom > 1f) {
                    fitImage();
                } else {
                    zoomTo(2f, e.getX(), e.getY());
                }
                return true;
            }
        });
        // The view has no size yet, so this only resets the matrix; onSizeChanged performs the
        // real fit.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called by ImageView's constructor too, before the matrix exists.
        if (matrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, the parent may not take over the touch stream, so drags move the image
        // instead of scrolling the parent.
        if (zoom > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void fitImage() {
        Drawable d = getDrawable();
        int w = getWidth();
        int h = getHeight();
        zoom = 1f;
        matrix.reset();
        if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // A 2000x2000 image in a 1000x500 view gets scale 0.25, the smaller ratio. It becomes
            // 500x500 and is shifted by 250 horizontally and 0 vertically.
            float scale = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate((w - d.getIntrinsicWidth() * scale) / 2f, (h - d.getIntrinsicHeight() * scale) / 2f);
        }
        setImageMatrix(matrix);
    }

    private void zoomTo(float newZoom, float x, float y) {
        newZoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        // From zoom 3, a pinch factor of 2 is clamped to 4, so the matrix scales by 4/3.
        float factor = newZoom / zoom;
        zoom = newZoom;
        matrix.postScale(factor, factor, x, y);
        apply();
    }

    /** Keeps the image centred when smaller than the view, else covering it, then shows it. */
    private void apply() {
        Drawable d = getDrawable();
        if (d != null) {
            // Maps the image bounds through the current matrix to find where the image now lies in
            // the view.
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            // An image spanning 100..700 in a 1000-wide view is smaller than the view, so it moves
            // by 100 to 200..800, centred.
            return (size - (end - start)) / 2f - start;
        }
        // When the image is larger than the view, a gap at the start is closed first, then a gap
        // at the end: a span of -500..500 in a 1000-wide view moves by 500 to 0..1000.
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
