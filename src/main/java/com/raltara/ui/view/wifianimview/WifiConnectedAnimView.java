/*
 * Shows a connected state: the view fades in over 500 ms, waits 1 s, then keeps three translucent
 * white discs expanding from the center, one unit every 15 ms, around a fixed inner outline. One
 * Handler both delays the start and runs the loop until stop() clears it. Each disc's alpha comes
 * from its radius, so discs dim as they grow and vanish at the edge before wrapping back to zero.
 */
package com.raltara.ui.view.wifianimview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.betterlife.wifi.R;
import com.bridera.wifi.SimpleAnimationListener;

import java.util.ArrayList;
import java.util.List;

public class WifiConnectedAnimView extends RelativeLayout {
    private Paint paint;

    /**
     * Read from resources and used as the discs' center and wrap limit, independent of the
     * measured width.
     */
    private float viewSize;
    private float innerCircleWidth;
    private float circleWidth;

    private class Ring {
        private float radius;
        private Paint paint;

        private Ring(float radius) {
            this.radius = radius;

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setARGB(computeAlpha(radius, viewSize), 255, 255, 255);
        }

        /**
         * Grows one unit per tick and restarts at 0 on reaching half the view size, with alpha
         * recomputed from the new radius.
         */
        private void grow() {
            ++radius;
            if (radius >= viewSize / 2) {
                radius = 0;
            }

            paint.setARGB(computeAlpha(radius, viewSize), 255, 255, 255);
        }

        private void draw(Canvas canvas) {
            // A ring that has just wrapped stays hidden until it grows past the inner outline's
            // radius.
            if (radius >= innerCircleWidth) {
                canvas.drawCircle(viewSize / 2, viewSize / 2, radius, paint);
            }
        }
    }

    private List<Ring> rings = new ArrayList<Ring>();
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                for (Ring ring : rings) {
                    ring.grow();
                }
                // Reschedules unconditionally, so the loop runs until stop() or startRings()
                // clears the queue.
                handler.sendEmptyMessageDelayed(1, 15);
                invalidate();
                break;
            default:
                break;
            }
        }
    };

    public WifiConnectedAnimView(Context context) {
        super(context);

        init(context);
    }

    public WifiConnectedAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public WifiConnectedAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        // The rings and the inner circle are drawn in onDraw, which a layout skips by default.
        setWillNotDraw(false);
        viewSize = context.getResources().getDimension(R.dimen.wifi_connected_view_size);

        innerCircleWidth = context.getResources().getDimension(R.dimen.wifi_connected_inner_circle_w);
        circleWidth = context.getResources().getDimension(R.dimen.wifi_connected_circle_w);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(circleWidth);
        // The inner outline gets the alpha that computeAlpha yields at its own radius.
        paint.setARGB(computeAlpha(innerCircleWidth, viewSize), 255, 255, 255);
    }

    public void show() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(500);
        alphaAnimation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The delayed start is posted on the same handler, so stop() before it runs also
                // cancels it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startRings();
                    }
                }, 1000);
            }
        });
        startAnimation(alphaAnimation);
    }

    private void startRings() {
        // Clearing first means a second call never runs two loops at once.
        handler.removeCallbacksAndMessages(null);

        rings.clear();
        // Starting at 20%, 53% and 83% of the radius spreads the three discs out; the first starts
        // with alpha 38 - (int)(0.2 × 38) = 31.
        rings.add(new Ring(viewSize / 2 * 0.2f));
        rings.add(new Ring(viewSize / 2 * 0.53f));
        rings.add(new Ring(viewSize / 2 * 0.83f));
        handler.sendEmptyMessage(1);
    }

    // Alpha fades linearly from 38 at the center to 0 at the view's edge.
    private int computeAlpha(float radius, float viewSize) {
        // For radius viewSize/4, 2 × radius / viewSize is 0.5, giving 38 - 19 = 19.
        return 0x26 - (int) (2 * radius / viewSize * 0x26);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getWidth() == 0) {
            return;
        }

        for (Ring ring : rings) {
            ring.draw(canvas);
        }
        // Drawn after the discs, so the outline stays on top.
        canvas.drawCircle(getWidth() / 2, getWidth() / 2, innerCircleWidth, paint);
    }
}
