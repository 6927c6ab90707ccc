// Stand-in for com.iarcuschin.simpleratingbar.SimpleRatingBar (not served): a View holding a float
// rating out of 5, drawn as star characters. A tap sets the rating to the star under it, unless
// the layout gives android:isIndicator="true" (then it only shows the rating).
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class SimpleRatingBar extends View {
    private static final int STARS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rating;
    private boolean indicator;

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.isIndicator});
        indicator = a.getBoolean(0, false);
        a.recycle();
        paint.setColor(Color.rgb(0xFF, 0xB3, 0x00));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = Math.max(0, Math.min(STARS, rating));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At least the text size per star, also where text measures as nothing (no fonts)
        int starWidth = (int) Math.ceil(Math.max(paint.measureText("\u2605"), paint.getTextSize()));
        int width = getPaddingLeft() + getPaddingRight() + STARS * starWidth;
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(Math.max(paint.getFontSpacing(), paint.getTextSize() * 1.2f));
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float starWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) STARS;
        float baseline = getPaddingTop() - paint.ascent();
        for (int i = 0; i < STARS; i++) {
            // A star counts as filled from half of it on.
            String star = rating >= i + 0.5f ? "\u2605" : "\u2606";
            canvas.drawText(star, getPaddingLeft() + i * starWidth, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (indicator || !isEnabled())
            return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float inner = getWidth() - getPaddingLeft() - getPaddingRight();
            float x = event.getX() - getPaddingLeft();
            setRating(inner <= 0 ? 0 : (float) Math.ceil(x / inner * STARS));
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
