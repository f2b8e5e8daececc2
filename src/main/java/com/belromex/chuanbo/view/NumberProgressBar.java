/*
 * Horizontal progress bar drawn as a reached line, then the "N%" text, then an unreached line to
 * the right edge. The text moves with the progress. setProgress clamps the value to 0..100 and
 * triggers a redraw, and the height is derived from the text size.
 */
package com.belromex.chuanbo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 横向进度条，0 到 100，进度数字显示在已完成部分之后
 */
public class NumberProgressBar extends View {
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths and text size are multiplied by density so they scale like dp across
        // screens.
        float density = getResources().getDisplayMetrics().density;
        reachedPaint.setColor(Color.parseColor("#0090FF"));
        reachedPaint.setStrokeWidth(3 * density);
        unreachedPaint.setColor(Color.parseColor("#CCCCCC"));
        unreachedPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.parseColor("#0090FF"));
        textPaint.setTextSize(12 * density);
    }

    public void setProgress(int progress) {
        // Clamps the value, for example 150 becomes 100 and -5 becomes 0. invalidate schedules
        // onDraw.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is 1.6 times the text size plus vertical padding; resolveSize respects an
        // exact or at-most spec. The width takes whatever the parent spec allows.
        int height = (int) (textPaint.getTextSize() * 1.6f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        float gap = textPaint.getTextSize() / 3;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        // The reached line only spans the width left after the text and two gaps. For example,
        // with 400 px available, 30 px of text and 8 px gaps, 50% ends 177 px from the left. At
        // 100% the text plus its trailing gap ends exactly at the right edge.
        float reachedEnd = left + (right - left - textWidth - 2 * gap) * progress / 100f;
        // At 0 no reached line is drawn, and the text starts one gap from the left padding.
        if (progress > 0) {
            canvas.drawLine(left, centerY, reachedEnd, centerY, reachedPaint);
        }
        // Offsetting by -(descent + ascent) / 2 centers the glyphs vertically on centerY.
        canvas.drawText(text, reachedEnd + gap, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        float unreachedStart = reachedEnd + textWidth + 2 * gap;
        // At 100% unreachedStart equals right, so no unreached line is drawn.
        if (unreachedStart < right) {
            canvas.drawLine(unreachedStart, centerY, right, centerY, unreachedPaint);
        }
    }
}
