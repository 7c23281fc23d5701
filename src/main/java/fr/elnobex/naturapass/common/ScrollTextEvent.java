package fr.elnobex.naturapass.common;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a multi-line text field inside a scroll view: while the finger is on the
 * field, the parents don't intercept the touches, so the field's own text scrolls.
 */
public class ScrollTextEvent implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getParent() != null) {
            int action = event.getActionMasked();
            boolean release = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            v.getParent().requestDisallowInterceptTouchEvent(!release);
        }
        return false;
    }
}
