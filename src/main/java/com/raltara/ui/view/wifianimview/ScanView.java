/*
 * Shows its image only inside a pie slice set through setAngles and turns the image by the first
 * angle, so the image follows the sweeping arc of ConnectingView.
 */
package com.raltara.ui.view.wifianimview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScanView extends ImageView {
    private RectF arcBounds;

    private float startAngle;
    private float sweepAngle;

    public ScanView(Context context) {
        super(context);

        init();
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ScanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
    }

    public void setAngles(float startAngle, float sweepAngle) {
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() != 0) {
            // Bounds come from the first non-zero size and are kept for later frames.
            if (arcBounds == null) {
                arcBounds = new RectF(0, 0, getWidth(), getHeight());
            }

            // Clip the image to the current pie slice and rotate it along with the sweep.
            Path path = new Path();
            path.moveTo(getWidth() / 2, getHeight() / 2);
            // Subtracting the sweep and 90 turns the passed angle back into the slice's start; as
            // the path begins at the center the clip is a wedge, and a zero sweep leaves nothing
            // visible.
            path.arcTo(arcBounds, startAngle - sweepAngle - 90, sweepAngle);
            canvas.clipPath(path);
            canvas.rotate(startAngle, getWidth() / 2, getHeight() / 2);
        }

        // With zero width nothing is clipped and the image is drawn whole.
        super.onDraw(canvas);
    }
}
