/*
 * Draws a circular progress ring: a faint full circle, with a round-capped arc on top that starts
 * at twelve o'clock and sweeps clockwise in proportion to a 0..100 value. setProgress clamps its
 * input, switches the arc colour at 100 and redraws only when the value changes. onDraw rebuilds
 * the drawing rectangle from the current size on each pass.
 */
package com.lannevel.union.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressRingView extends View {
    private static final int RING_BG_COLOR = 0x1A000000;      // ~10% black background
    private static final int RING_FG_COLOR_DEFAULT = 0xFFE6543C; // orange
    private static final int RING_FG_COLOR_READY = 0xFFF47E1F;   // highlight when done
    private static final float STROKE_WIDTH_DP = 4f;

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private int mProgress = 0; // 0..100
    private int mFgColor = RING_FG_COLOR_DEFAULT;

    public ProgressRingView(Context context) {
        super(context);
        init();
    }

    public ProgressRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final float density = getResources().getDisplayMetrics().density;
        // The stroke is 4dp in pixels, so on a density-3 screen both paints draw a 12px stroke.
        final float stroke = density * STROKE_WIDTH_DP;

        mBgPaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setStrokeWidth(stroke);
        mBgPaint.setStrokeCap(Paint.Cap.ROUND);
        mBgPaint.setColor(RING_BG_COLOR);

        mFgPaint.setStyle(Paint.Style.STROKE);
        mFgPaint.setStrokeWidth(stroke);
        mFgPaint.setStrokeCap(Paint.Cap.ROUND);
        mFgPaint.setColor(mFgColor);
    }

    /**
     * 设置进度 0..100，>=100 变色并填满
     */
    public void setProgress(int progress) {
        // Worked example: -5 becomes 0 and 150 becomes 100. When the clamped value equals the
        // current one, neither the colour nor the redraw is touched.
        int p = Math.max(0, Math.min(100, progress));
        if (p != mProgress) {
            mProgress = p;
            // 100%时高亮色
            mFgColor = (mProgress >= 100) ? RING_FG_COLOR_READY : RING_FG_COLOR_DEFAULT;
            mFgPaint.setColor(mFgColor);
            invalidate();
        }
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float stroke = mFgPaint.getStrokeWidth();
        // A stroke is centred on the rectangle edge, so half its width plus 1px keeps it inside
        // the view. A 12px stroke on a 100×100 view gives pad 7 and a rectangle from 7 to 93.
        final float pad = stroke / 2f + 1f; // small inset to avoid clipping
        mRect.set(pad, pad, getWidth() - pad, getHeight() - pad);

        // background ring
        canvas.drawArc(mRect, -90f, 360f, false, mBgPaint);
        // progress arc
        if (mProgress > 0) {
            // Worked example: 25 gives a 90° sweep, a quarter ring, and 100 gives the full 360°.
            float sweep = mProgress * 360f / 100f;
            canvas.drawArc(mRect, -90f, sweep, false, mFgPaint);
        }
    }

    /**
     * 预览工具：重置颜色状态
     */
    public void resetForPreview() {
        mProgress = 0;
        mFgColor = RING_FG_COLOR_DEFAULT;
        // The arc paint gets colour 0, fully transparent, while mFgColor holds the default. The
        // next setProgress call that changes the value restores a visible colour.
        mFgPaint.setColor(0);
        invalidate();
    }
}
