/*
 * Keeps a single Matrix as the image transform. A pinch scales it about the gesture's focus point,
 * and a one-finger move translates it by the change since the previous event. Each change is
 * pushed to the view with setImageMatrix. The starting transform is set by fitImage from whichever
 * of setImageDrawable or onSizeChanged comes first once there is both a drawable and a non-zero
 * size. The fitted flag then stops later calls from undoing the user's moves.
 */
package ibox.glass.photo.frame.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that moves its image with one finger and zooms it with a pinch, through the image
 * matrix. The first image is fitted to the view's centre once both have a size.
 */
public class NewTouchImageView extends ImageView {

    /**
     * Every gesture adds to this matrix with post calls, so moves and zooms build on each other
     * rather than restart.
     */
    Matrix matrix = new Matrix();
    ScaleGestureDetector scaleDetector;
    /**
     * The pointer position at the previous event, the base for the next drag step.
     */
    float lastX, lastY;
    boolean fitted;

    public NewTouchImageView(Context context) {
        this(context, null);
    }

    public NewTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for the image matrix to be used at all.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Scaling about the focus keeps the point between the fingers still. A factor of
                // 1.1 at focus (100,100) moves a point at (200,100) to (210,100).
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Centres the image inside the view once; later images keep the user's move and zoom. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Returns while either the drawable or the view size is missing; the other callback tries
        // again later.
        if (fitted || drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        // CENTER keeps the aspect ratio. A 400x200 image in a 200x200 view is scaled by 0.5 to
        // 200x100 and shifted down by 50.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
        fitted = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event before the switch, so isInProgress below already reflects
        // this event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Drag goes on from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                // No translation during a pinch or while several fingers are down. The position is
                // still updated below, so the first single-finger move after a pinch does not
                // jump.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Returning true for every event keeps the rest of each gesture coming to this view.
        return true;
    }
}
