/*
 * Stand-in for com.doffman.dragarea.DragArea, an outside drag-and-drop view that no Maven
 * repository serves. Written from the project's callers: a FrameLayout whose registered
 * descendants are dragged by touch. While a drag runs, the dragged view is hidden and drawn under
 * the finger; the listener hears of the start, of the drop point, and of taps or aborted drags.
 */
package com.doffman.dragarea;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

public class DragArea extends FrameLayout {

    public interface DragListener {
        /** x, y: the touch point relative to the view's top-left corner. */
        void onDragStarted(View view, int x, int y);

        /** x, y: the finger position in this area's coordinates. */
        void onDropped(View view, int x, int y);

        /** A tap without a drag, a drag released outside the area, or a cancelled gesture. */
        void onDragCancelled(View view);
    }

    private final Set<View> mDraggable = new HashSet<>();
    private DragListener mListener;
    private final int mTouchSlop;

    private View mTouchedView;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private int mGrabX;
    private int mGrabY;
    private float mLastX;
    private float mLastY;

    public DragArea(Context context) {
        this(context, null);
    }

    public DragArea(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragArea(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // dispatchDraw must run even without a background, to draw the dragged view.
        setWillNotDraw(false);
    }

    public void setDragListener(DragListener listener) {
        mListener = listener;
    }

    /**
     * The view must be this area or one of its descendants to be found under the finger.
     */
    public void setDraggable(View view, boolean draggable) {
        if (draggable) {
            mDraggable.add(view);
        } else {
            mDraggable.remove(view);
        }
    }

    /**
     * A gesture that starts on a draggable view belongs to the area as a whole: neither the
     * children nor the area's own touch listener see it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (mDragging && mTouchedView != null) {
                mTouchedView.setVisibility(View.VISIBLE);
            }
            resetTouch();
            View hit = findDraggableAt(this, ev.getX(), ev.getY());
            if (hit != null) {
                mTouchedView = hit;
                mDownX = ev.getX();
                mDownY = ev.getY();
                int[] offset = getOffsetInArea(hit);
                mGrabX = (int) ev.getX() - offset[0];
                mGrabY = (int) ev.getY() - offset[1];
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
        }
        if (mTouchedView != null) {
            handleGesture(ev);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void handleGesture(MotionEvent ev) {
        View view = mTouchedView;
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    view.setVisibility(View.INVISIBLE);
                    if (mListener != null) {
                        mListener.onDragStarted(view, mGrabX, mGrabY);
                    }
                }
                if (mDragging) {
                    mLastX = x;
                    mLastY = y;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP: {
                boolean dragged = mDragging;
                resetTouch();
                if (dragged) {
                    view.setVisibility(View.VISIBLE);
                    boolean inside = x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
                    if (mListener != null) {
                        if (inside) {
                            mListener.onDropped(view, (int) x, (int) y);
                        } else {
                            mListener.onDragCancelled(view);
                        }
                    }
                } else if (mListener != null) {
                    mListener.onDragCancelled(view);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                boolean dragged = mDragging;
                resetTouch();
                if (dragged) {
                    view.setVisibility(View.VISIBLE);
                }
                if (mListener != null) {
                    mListener.onDragCancelled(view);
                }
                break;
            }
            default:
                break;
        }
    }

    private void resetTouch() {
        if (mDragging) {
            invalidate();
        }
        mTouchedView = null;
        mDragging = false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragging && mTouchedView != null) {
            // The hidden view is drawn at the finger, grabbed where it was touched.
            canvas.save();
            canvas.translate(mLastX - mGrabX, mLastY - mGrabY);
            mTouchedView.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * The topmost visible registered view under (x, y), given in the parent's coordinates.
     */
    private View findDraggableAt(ViewGroup parent, float x, float y) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            float childX = x + parent.getScrollX() - child.getLeft();
            float childY = y + parent.getScrollY() - child.getTop();
            if (childX < 0 || childY < 0 || childX >= child.getWidth() || childY >= child.getHeight()) {
                continue;
            }
            if (child instanceof ViewGroup) {
                View inner = findDraggableAt((ViewGroup) child, childX, childY);
                if (inner != null) {
                    return inner;
                }
            }
            if (mDraggable.contains(child)) {
                return child;
            }
        }
        return null;
    }

    private int[] getOffsetInArea(View view) {
        int x = 0;
        int y = 0;
        View current = view;
        while (current != this && current != null) {
            x += current.getLeft();
            y += current.getTop();
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            current = (View) parent;
            x -= current.getScrollX();
            y -= current.getScrollY();
        }
        return new int[]{x, y};
    }
}
