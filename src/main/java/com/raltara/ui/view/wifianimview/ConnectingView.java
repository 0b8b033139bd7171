/*
 * Draws a ring-shaped connecting animation driven by a Handler on the view's thread. Message 1
 * adds one white dot every 40 ms. Message 2 moves a white arc every 20 ms and mirrors it onto the
 * scanview child through setAngles. Message 3 lets the current lap end, then fades the dots and
 * calls the listener. startSweep() must come first, and finishSweep() or stop() replace whatever
 * is queued because both clear every pending message.
 */
package com.raltara.ui.view.wifianimview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.betterlife.wifi.R;

/**
 * Dots appear one by one, then an arc sweeps in repeating laps with the ScanView child turning
 * along; finishSweep() ends the lap, fades the dots and calls back.
 */
public class ConnectingView extends RelativeLayout {
    private Context context;

    private Paint paint;

    /**
     * Diameter of each dot and stroke width of the arc, loaded from resources in init before the
     * arc's paint is built.
     */
    private float pointSize = 0;

    private SweepArc sweepArc;
    private DotRing dotRing;
    private ScanView scanView;

    /**
     * Gates whether onDraw paints the arc; startSweep() clears it and message 1 sets it once the
     * dot ring is complete.
     */
    private boolean sweepStarted = false;
    /**
     * Set by startSweep() and blocks restarts; cleared by stop(), by the sweep loop once the view
     * is detached, and at the end of finishSweep() when a listener was given.
     */
    private boolean running = false;
    private static final int DOT_COUNT = 20;

    private AnimationEndListener listener;

    private float innerCircleWidth;
    private float circleWidth;

    public interface AnimationEndListener {
        public void onFinish();
    }

    private class DotRing {
        private int dotCount = 0;
        private float angleStep;
        private int alpha = 255;
        private Paint paint = new Paint();

        private DotRing() {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setARGB(alpha, 255, 255, 255);

            // 360 / 20 gives 18 degrees between dot centers.
            angleStep = 360 / DOT_COUNT;
        }

        private void reset() {
            dotCount = 0;
            alpha = 255;
            paint.setARGB(alpha, 255, 255, 255);
        }

        private boolean isVisible() {
            return alpha > 0;
        }

        /**
         * Each call drops alpha by 15, so a full 255 reaches 0 after 17 calls, about 340 ms at the
         * 20 ms pace of message 3.
         */
        private void fade() {
            alpha -= 15;
            if (alpha <= 0) {
                alpha = 0;
            }
            paint.setARGB(alpha, 255, 255, 255);
        }

        // Adds one more dot until the full ring is shown; returns false once complete.
        private boolean advance() {
            // Twenty calls add the twenty dots; the twenty-first returns false, which message 1
            // takes as the signal to begin the sweep.
            boolean advanced = false;
            if (dotCount >= DOT_COUNT) {
                dotCount = DOT_COUNT;
            } else {
                dotCount += 1;
                advanced = true;
            }

            return advanced;
        }

        private void drawDots(Canvas canvas) {
            final float centerX = getWidth() / 2;
            final float centerY = getWidth() / 2;
            // Dots sit half a dot inside the edge so none is cut off; the arc uses the same inset,
            // so it runs through the dot centers.
            final float radius = getWidth() / 2 - pointSize / 2;
            for (int i = 0; i < dotCount; ++i) {
                // Subtracting 90 degrees puts dot 0 at the top; with the canvas y axis pointing
                // down, higher indices go clockwise, e.g. dot 5 sits at 0 degrees, on the right.
                final double centerRad = (i * angleStep - 90.0F) * Math.PI / 180.0;
                drawDot(canvas, (float) (centerX + radius * Math.cos(centerRad)), (float) (centerY + radius
                        * Math.sin(centerRad)));
            }
        }

        private void drawDot(Canvas canvas, float x, float y) {
            canvas.drawCircle(x, y, pointSize / 2, paint);
        }
    }

    private class SweepArc {
        private float startAngle;
        private float sweepAngle;
        private Paint paint = new Paint();
        private int step = 0;

        private SweepArc() {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            // Reads pointSize at construction, so init must load pointSize before creating the
            // arc.
            paint.setStrokeWidth(pointSize);
            paint.setARGB(255, 255, 255, 255);
            reset();
        }

        /**
         * The arc counts as idle only at the exact values reset() sets, which advance() restores
         * when a lap ends.
         */
        private boolean isRunning() {
            return startAngle != -90 || sweepAngle != 0;
        }

        private void reset() {
            startAngle = -90;
            sweepAngle = 0;
            step = 0;

            // scanView is still null while init builds the arc, so the first reset skips it; a (0,
            // 0) slice later clips the scan image away entirely.
            if (scanView != null) {
                scanView.setAngles(0, 0);
            }
        }

        // Moves the arc one step; returns true when a full lap has finished and the arc was reset.
        private boolean advance() {
            ++step;
            // Adds 0.005 × step², so the arc speeds up: after n steps it has moved 0.005 ×
            // n(n+1)(2n+1)/6 degrees, about 351 after 59 steps and 369 after 60, so a lap lasts 60
            // ticks, about 1.2 s.
            startAngle += 0.5 * step / 10.0 * step / 10.0;
            // The length follows a half sine of the distance travelled: zero at the top, largest
            // 180 degrees in, falling back near the end.
            sweepAngle = (float) (270f * Math.sin((startAngle + 90) / 2 * Math.PI / 180));
            // Caps the arc's far end at 270 degrees, the top one lap on; e.g. at startAngle 90 the
            // sine gives 270, trimmed to 180.
            if (startAngle + sweepAngle > 270) {
                sweepAngle = 270 - startAngle;
            }

            if (startAngle >= 269) {
                reset();
                return true;
            }

            if (scanView == null) {
                scanView = findViewById(R.id.scanview);
            }
            // Passes the arc's end angle plus 90; ScanView subtracts the sweep and the 90 again to
            // rebuild the same slice and turns its image by the value passed.
            scanView.setAngles(startAngle + sweepAngle + 90, sweepAngle);

            return false;
        }

        private void draw(Canvas canvas) {
            canvas.drawArc(new RectF(pointSize / 2, pointSize / 2, getWidth() - pointSize / 2, getHeight() - pointSize
                    / 2), startAngle, sweepAngle, false, paint);
        }
    }

    // 1: grow the dot ring, 2: run the sweep arc, 3: finish the sweep and fade out.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                if (dotRing.advance()) {
                    handler.sendEmptyMessageDelayed(1, 40);
                } else {
                    // The scan image appears only now; startSweep() hid it.
                    setScanVisible(VISIBLE);
                    sweepStarted = true;
                    handler.sendEmptyMessageDelayed(2, 20);
                }

                invalidate();
                break;
            case 2:
                // The lap result is ignored, so laps repeat until finishSweep() or stop() clears the
                // queue, or the view leaves its window.
                sweepArc.advance();
                if (isAttachedToWindow()) {
                    handler.sendEmptyMessageDelayed(2, 20);
                } else {
                    // Once detached, the loop stops rescheduling and clears running so a later
                    // startSweep() can begin again.
                    running = false;
                }
                invalidate();
                break;
            case 3:
                // Lets the current lap run out, since advance() resets the arc when the lap
                // completes; if finishSweep() came during the dot phase the arc is already idle
                // and the dots fade at once.
                if (sweepArc.isRunning()) {
                    sweepArc.advance();
                    invalidate();
                    handler.sendEmptyMessageDelayed(3, 20);
                } else if (dotRing.isVisible()) {
                    dotRing.fade();
                    invalidate();
                    handler.sendEmptyMessageDelayed(3, 20);
                } else {
                    // Without a listener the chain simply ends and running stays set.
                    if (listener != null) {
                        running = false;
                        listener.onFinish();
                    }
                }
                break;

            default:
                break;
            }
        }
    };

    public ConnectingView(Context context) {
        super(context);

        init(context);
    }

    public ConnectingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ConnectingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        running = false;
    }

    private void setScanVisible(int visible) {
        if (scanView == null) {
            scanView = findViewById(R.id.scanview);
        }

        scanView.setVisibility(visible);
    }

    /**
     * Replaces any queued dot or sweep step with the closing sequence, which begins 10 ms later;
     * calling again restarts it with the new listener.
     */
    public void finishSweep(AnimationEndListener listener) {
        this.listener = listener;

        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(3, 10);
    }

    public void startSweep() {
        if (running) {
            return;
        }

        handler.removeCallbacksAndMessages(null);
        // The scan image stays hidden through the dot phase.
        setScanVisible(INVISIBLE);

        running = true;
        sweepStarted = false;
        dotRing.reset();
        sweepArc.reset();

        handler.sendEmptyMessageDelayed(1, 10);
    }

    /**
     * Does nothing if the layout has no icon_view child.
     */
    public void setIconResId(int resId) {
        ImageView imageView = findViewById(R.id.icon_view);
        if (imageView != null) {
            imageView.setImageResource(resId);
        }
    }

    private void init(Context context) {
        this.context = context;
        // The dots, the arc and the inner circle are drawn in onDraw, which a layout skips by default.
        setWillNotDraw(false);

        pointSize = this.context.getResources().getDimension(R.dimen.connect_view_point_size);

        dotRing = new DotRing();
        sweepArc = new SweepArc();

        innerCircleWidth = context.getResources().getDimension(R.dimen.wifi_connected_inner_circle_w);
        circleWidth = context.getResources().getDimension(R.dimen.wifi_connected_circle_w);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(circleWidth);
        // Alpha 51 of 255 gives a faint white outline.
        paint.setARGB(51, 255, 255, 255);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getWidth() == 0) {
            return;
        }

        dotRing.drawDots(canvas);
        if (sweepStarted) {
            sweepArc.draw(canvas);
        }

        // The inner outline has radius innerCircleWidth and is centered at half the width on both
        // axes.
        canvas.drawCircle(getWidth() / 2, getWidth() / 2, innerCircleWidth, paint);
    }
}
