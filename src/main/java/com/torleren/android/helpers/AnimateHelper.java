/*
 * Gives views two press effects: a color tint held while the view is touched, and a brief shrink
 * that springs back.
 */
package com.torleren.android.helpers;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class AnimateHelper {
    /**
     * Tints the view's background with the color while it is pressed. The touch is not consumed,
     * so clicks still arrive.
     */
    public static void buttonEffect(View button, final int color) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Drawable background = v.getBackground();
                // A view with no background gets no tint. Returning false still passes the touch
                // on.
                if (background == null) return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        background.clearColorFilter();
                        v.invalidate();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * A short press: the view shrinks a little and comes back.
     */
    public static void buttonEffect2(View view) {
        // The view scales from full size to 92% around its center, since both pivots are 0.5 of
        // its own size.
        ScaleAnimation press = new ScaleAnimation(1f, 0.92f, 1f, 0.92f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        press.setDuration(80);
        // With one REVERSE repeat the shrink plays back out, so the effect takes 160 ms and ends
        // at full size.
        press.setRepeatCount(1);
        press.setRepeatMode(Animation.REVERSE);
        view.startAnimation(press);
    }
}
