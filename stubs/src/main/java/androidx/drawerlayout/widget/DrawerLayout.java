// Stand-in for androidx.drawerlayout's DrawerLayout, which can't be had here: only the members the
// app calls. The first child is the content; a child whose layout_gravity is start, end, left or
// right is a drawer, hidden until opened. A tap on the content, which the scrim colour covers,
// closes an open drawer.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    private int scrimColor = 0x99000000;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        closeDrawers();
    }

    /** Is the drawer at this edge open. */
    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    /** Closes the drawer at this edge. */
    public void closeDrawer(int gravity) {
        // A missing drawer is silently ignored here, and by openDrawer too; androidx throws
        // IllegalArgumentException when no drawer has that gravity.
        setOpen(findDrawer(gravity), false);
    }

    /** Opens the drawer at this edge. */
    public void openDrawer(int gravity) {
        // The drawer shows at once, with no slide animation as in androidx.
        setOpen(findDrawer(gravity), true);
    }

    /** Lifts the drawer at this edge above the content, so it casts a shadow. */
    public void setDrawerShadow(int gravity) {
        // This only raises the elevation; androidx's setDrawerShadow takes a Drawable or resource
        // id along with the gravity.
        View drawer = findDrawer(gravity);
        if (drawer != null) {
            drawer.setElevation(16 * getResources().getDisplayMetrics().density);
        }
    }

    public void setScrimColor(int color) {
        scrimColor = color;
        invalidate();
    }

    /** Locked closed closes the drawers; they open only from the code. */
    public void setDrawerLockMode(int lockMode) {
        // Any other mode, such as unlocked or locked open, is ignored here, while androidx applies
        // it.
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            closeDrawers();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return hasOpenDrawer() && !onOpenDrawer(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!hasOpenDrawer()) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            closeDrawers();
        }
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (!isDrawer(child) && hasOpenDrawer()) {
            canvas.save();
            canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            canvas.drawColor(scrimColor);
            canvas.restore();
        }
        return result;
    }

    private boolean hasOpenDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i)) && getChildAt(i).getVisibility() == VISIBLE) {
                return true;
            }
        }
        return false;
    }

    private boolean onOpenDrawer(MotionEvent ev) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && child.getVisibility() == VISIBLE && ev.getX() >= child.getLeft()
                    && ev.getX() < child.getRight()) {
                return true;
            }
        }
        return false;
    }

    private void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i))) {
                setOpen(getChildAt(i), false);
            }
        }
    }

    private void setOpen(View drawer, boolean open) {
        if (drawer != null) {
            drawer.setVisibility(open ? VISIBLE : INVISIBLE);
            invalidate();
        }
    }

    private int edge(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child) {
        int edge = edge(child);
        return edge == Gravity.LEFT || edge == Gravity.RIGHT;
    }

    private View findDrawer(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i)) && edge(getChildAt(i)) == wanted) {
                return getChildAt(i);
            }
        }
        return null;
    }
}
