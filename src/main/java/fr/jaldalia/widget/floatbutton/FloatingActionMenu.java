/*
 * Places an inner column, an items container above a menu FloatingActionButton, at the bottom end
 * of this vertical layout. After inflation, onFinishInflate moves the children declared in the
 * layout into the items container, which stays GONE while the menu is closed. open and close flip
 * the opened flag, show or hide the items, turn the plus icon 45° into a cross and back, and
 * notify the listener. animated switches animation off for the whole menu, and each call's animate
 * argument switches it per call. With closedOnTouchOutside set, a touch that reaches this view
 * while the menu is open closes it and is consumed.
 */
package fr.jaldalia.widget.floatbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A menu button (a plus that turns into a cross) at the bottom end of this view, showing above it
 * the buttons declared as its children in the layout while the menu is open.
 */
public class FloatingActionMenu extends LinearLayout {
    /**
     * Milliseconds for both the fade of the items and the rotation of the icon.
     */
    private static final int DURATION = 200;

    public interface OnMenuToggleListener {
        void onMenuToggle(boolean opened);
    }

    private final LinearLayout column;
    private final LinearLayout items;
    private final FloatingActionButton menuButton;
    /**
     * Set before any animation starts, so isOpened and repeated open or close calls see the new
     * state at once.
     */
    private boolean opened;
    private boolean animated = true;
    private boolean closedOnTouchOutside;
    private OnMenuToggleListener toggleListener;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM | Gravity.END);

        column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        items = new LinearLayout(context);
        items.setOrientation(VERTICAL);
        items.setGravity(Gravity.CENTER_HORIZONTAL);
        items.setVisibility(GONE);
        // The items are added before the menu button, so the opened buttons sit above it.
        column.addView(items, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        menuButton = new FloatingActionButton(context);
        menuButton.setColorNormal(0xFF424242);
        menuButton.setColorPressed(0xFF212121);
        menuButton.setImageDrawable(plusIcon());
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click uses the menu-wide setting, so it animates unless setAnimated(false) was
                // called.
                toggle(animated);
            }
        });
        column.addView(menuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The column is child 0 of this view, and onFinishInflate relies on that.
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Moves the buttons declared in the layout into the part that opens. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflation adds the children declared in the layout after the constructor has added the
        // column, so they sit at index 1 onward. Each one is removed before being added, because a
        // view can have only one parent. Taking index 1 each time keeps their order: children A
        // and B become items A and B.
        while (getChildCount() > 1) {
            View child = getChildAt(1);
            removeViewAt(1);
            items.addView(child);
        }
    }

    public boolean isOpened() {
        return opened;
    }

    public void toggle(boolean animate) {
        if (opened) {
            close(animate);
        } else {
            open(animate);
        }
    }

    public void open(boolean animate) {
        if (opened) {
            return;
        }
        opened = true;
        // Stops a fade-out left running by an earlier close, so it does not keep lowering the
        // alpha after the items are shown again.
        items.animate().cancel();
        items.setVisibility(VISIBLE);
        if (animate && animated) {
            // Starting from 0 makes the fade-in cover the whole range even after an interrupted
            // fade-out.
            items.setAlpha(0f);
            items.animate().alpha(1f).setDuration(DURATION);
            menuButton.animate().rotation(45f).setDuration(DURATION);
        } else {
            items.setAlpha(1f);
            menuButton.setRotation(45f);
        }
        if (toggleListener != null) {
            toggleListener.onMenuToggle(true);
        }
    }

    public void close(boolean animate) {
        if (!opened) {
            return;
        }
        opened = false;
        items.animate().cancel();
        if (animate && animated) {
            // The items stay visible while they fade and become GONE at the end. The check inside
            // guards against an open that ran meanwhile, for example close then open within 200
            // ms, which would otherwise hide an opened menu.
            items.animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (!opened) {
                        items.setVisibility(GONE);
                    }
                }
            });
            menuButton.animate().rotation(0f).setDuration(DURATION);
        } else {
            // Without animation the items are hidden at once, and the icon goes straight back to a
            // plus.
            items.setVisibility(GONE);
            menuButton.setRotation(0f);
        }
        // The listener is called at once, before any animation ends.
        if (toggleListener != null) {
            toggleListener.onMenuToggle(false);
        }
    }

    /** Closes the menu and hides it whole, menu button included. */
    public void hideMenu(boolean animate) {
        close(animate);
        // INVISIBLE keeps the menu's space in the layout. close runs first, so the listener hears
        // false if the menu was open.
        setVisibility(INVISIBLE);
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setClosedOnTouchOutside(boolean close) {
        closedOnTouchOutside = close;
    }

    public void setMenuButtonColorNormal(int color) {
        menuButton.setColorNormal(color);
    }

    public void setMenuButtonColorPressed(int color) {
        menuButton.setColorPressed(color);
    }

    public void setOnMenuToggleListener(OnMenuToggleListener listener) {
        toggleListener = listener;
    }

    /** Touches reaching this view missed every button. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on the item buttons or the menu button go to those buttons, so only touches
        // elsewhere in this view arrive here. Only the down event closes the menu, and returning
        // true makes this view the target of that gesture.
        if (opened && closedOnTouchOutside) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                close(animated);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private ShapeDrawable plusIcon() {
        Path path = new Path();
        // Two 2-by-14 bars crossing at the centre of a 24-by-24 box: the vertical one spans x 11
        // to 13 and y 5 to 19, the horizontal one x 5 to 19 and y 11 to 13. PathShape scales this
        // box to the drawable's bounds.
        path.addRect(11, 5, 13, 19, Path.Direction.CW);
        path.addRect(5, 11, 19, 13, Path.Direction.CW);
        ShapeDrawable icon = new ShapeDrawable(new PathShape(path, 24, 24));
        // An intrinsic size of 24 dp, which the CENTER scale type draws unscaled in the middle of
        // the button.
        int size = Math.round(24 * getResources().getDisplayMetrics().density);
        icon.setIntrinsicWidth(size);
        icon.setIntrinsicHeight(size);
        icon.getPaint().setColor(Color.WHITE);
        return icon;
    }
}
