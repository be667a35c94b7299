/*
 * Draws a filled circle centred in the view and switches between three states. When idle it draws
 * a solid circle of half the smaller side. The scan animation paints a two-colour sweep gradient
 * and spins the whole view. The turn-on animation pulses the circle radius. onDraw chooses between
 * the cached idle radius and the animated radius using isAnimating, which both animations share,
 * and the gradient is rebuilt whenever the state changes because it is centred on mRect.
 */
package com.draderen.stc.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.draderen.stc.R;

public class ScanView extends View {

    private Paint mPaint;
    private int startColor, endColor;
    private RectF mRect;
    private boolean isScanning, isAnimating;
    private float radius, animationRadius;
    private ValueAnimator valueAnimator;

    public ScanView(Context context) {
        super(context);
        mRect = new RectF();
        mPaint = new Paint();
        init(context);
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRect = new RectF();
        mPaint = new Paint();
        init(context);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRect = new RectF();
        mPaint = new Paint();
        init(context);
    }

    private void init(Context context) {
        startColor = context.getResources().getColor(R.color.colorPrimary);
        endColor = context.getResources().getColor(R.color.colorPrimaryDark);
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // mRect is still empty here, so this gradient is centred at (0,0); it uses one colour, so
        // it fills solidly, and later calls rebuild it at the real centre.
        mPaint.setShader(new SweepGradient(mRect.centerX(), mRect.centerY(), startColor, startColor));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The minimum size is 100 plus padding on each axis. AT_MOST keeps the smaller of that
        // minimum and the limit, e.g. padding 10 per side and a limit of 80 gives min(120, 80) =
        // 80. UNSPECIFIED uses the minimum.
        final int minw = 100 + getPaddingLeft() + getPaddingRight();
        final int minh = 100 + getPaddingTop() + getPaddingBottom();
        int w;
        int h;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            w = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            w = Math.min(minw, widthSize);
        } else {
            w = minw;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            h = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            h = Math.min(minh, heightSize);
        } else {
            h = minh;
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The rect covers the whole view and ignores padding, so the circle centre and radius come
        // from the full size.
        mRect.left = 0;
        mRect.right = w;
        mRect.top = 0;
        mRect.bottom = h;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public boolean isAnimating() {
        return isAnimating;
    }

    public void startScanAnimation() {
        setVisibility(View.VISIBLE);
        isScanning = true;
        isAnimating = true;
        // Only this state uses the two colours, giving the sweep that the rotation below turns.
        mPaint.setShader(new SweepGradient(mRect.centerX(), mRect.centerY(), startColor, endColor));
        invalidate();

        // Very large angle and duration so the rotation appears continuous
        RotateAnimation rotateAnimation = new RotateAnimation(0, Integer.MAX_VALUE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(5965232L);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        startAnimation(rotateAnimation);
    }

    public void stopScanAnimation() {
        isScanning = false;
        isAnimating = false;
        clearAnimation();
        mPaint.setShader(new SweepGradient(mRect.centerX(), mRect.centerY(), startColor, startColor));
        invalidate();
    }

    public void startTurnOnAnimation() {
        setVisibility(View.VISIBLE);
        mPaint.setShader(new SweepGradient(mRect.centerX(), mRect.centerY(), startColor, startColor));
        invalidate();

        isAnimating = true;
        // radius is whatever the last idle onDraw cached, so the pulse runs from a third of it to
        // all of it, e.g. radius 150 gives 50 to 150; if the view has never drawn idle, radius is
        // 0 and nothing visible pulses.
        valueAnimator = ValueAnimator.ofFloat(radius / 3, radius);
        valueAnimator.setDuration(500);
        // REVERSE with infinite repeats makes the circle grow and then shrink in turn, 500 per
        // leg, until stopTurnOnAnimation.
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animationRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.start();
    }

    public void stopTurnOnAnimation() {
        // Does nothing if the turn-on animation was never started.
        if(valueAnimator != null) {
            valueAnimator.cancel();
            valueAnimator.end();
            isAnimating = false;
            clearAnimation();
            mPaint.setShader(new SweepGradient(mRect.centerX(), mRect.centerY(), startColor, startColor));
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // During a scan animationRadius keeps the last idle radius, so the spinning circle stays
        // full size.
        if(isAnimating) {
            canvas.drawCircle(mRect.centerX(), mRect.centerY(), animationRadius, mPaint);
        } else {
            // Half the smaller side, e.g. 300 by 200 gives 100. This is also cached in radius and
            // animationRadius for the turn-on animation to start from.
            radius = Math.min((mRect.width() / 2), (mRect.height() / 2));
            animationRadius = radius;
            canvas.drawCircle(mRect.centerX(), mRect.centerY(), radius, mPaint);
        }
    }
}
