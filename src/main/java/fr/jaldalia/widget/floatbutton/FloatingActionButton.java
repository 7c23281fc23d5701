/*
 * Builds a round image button whose background is a state list of two oval drawables, one for the
 * pressed state and one for every other state. The state list is rebuilt each time either colour
 * setter runs. The constructor centres the icon and raises the button by 4 dp, and it installs the
 * round background only when the layout gave no android:background. The colour setters call
 * updateBackground every time, so they also replace a background that came from the layout.
 */
package fr.jaldalia.widget.floatbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round button showing its icon in the centre, 56 dp wide unless its layout says otherwise. An
 * android:background given in the layout replaces the round one.
 */
public class FloatingActionButton extends ImageButton {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int colorNormal = 0xFFFFFFFF;
    private int colorPressed = 0xFFE0E0E0;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER);
        // Elevation takes pixels, so 4 dp is scaled by density; at density 2.0 the shadow height
        // is 8 px.
        ViewCompat.setElevation(this, 4 * getResources().getDisplayMetrics().density);
        // The one-argument constructor passes null attrs, so a button created in code always gets
        // the round background.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "background") == null) {
            updateBackground();
        }
    }

    public void setColorNormal(int color) {
        colorNormal = color;
        updateBackground();
    }

    public void setColorPressed(int color) {
        colorPressed = color;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, and the empty set added next
        // matches every state, so the pressed entry must be added first or it would never show.
        states.addState(new int[]{android.R.attr.state_pressed}, circle(colorPressed));
        states.addState(new int[0], circle(colorNormal));
        setBackground(states);
    }

    private GradientDrawable circle(int color) {
        // 56 dp converted to pixels and rounded, so density 1.5 gives 84 px. This intrinsic size
        // becomes the view's suggested minimum size when its layout size is wrap_content.
        int size = Math.round(56 * getResources().getDisplayMetrics().density);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        d.setSize(size, size);
        return d;
    }
}
