package com.si.dreamland.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import com.doffman.dragarea.DragArea;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag and drop of views inside a DragArea. Enabled views follow the finger; the listener hears of
 * the drag start, the drop, a drop onto a registered target, and of taps or aborted drags, which
 * are reported as cancels. One listener at a time; setListener replaces the previous one.
 */
public class DragNDropHelper {
    private DragArea mArea;
    private IDragNDropListener mListener;
    private List<View> mDropTargets = new ArrayList<>();

    public DragNDropHelper(DragArea area) {
        mArea = area;
        mArea.setDragListener(new AreaListener());
    }

    public void setListener(IDragNDropListener listener) {
        mListener = listener;
    }

    /**
     * The view must lie inside the area.
     */
    public void enableDragForView(View view) {
        mArea.setDraggable(view, true);
    }

    /**
     * The view no longer starts drags nor reports taps. Views never enabled are ignored.
     */
    public void disableDragForView(View view) {
        mArea.setDraggable(view, false);
    }

    public void enableDragForViews(List<View> views) {
        for (View view : views) {
            enableDragForView(view);
        }
    }

    /**
     * A drop whose point lies inside the target, which must be the area or inside it, is also
     * reported through onTargetDropped.
     */
    public void addDropTargetView(View target) {
        if (!mDropTargets.contains(target)) {
            mDropTargets.add(target);
        }
    }

    private View findTarget(int x, int y) {
        Rect rect = new Rect();
        for (View target : mDropTargets) {
            if (target.getVisibility() != View.VISIBLE || !isInArea(target)) {
                continue;
            }
            rect.set(0, 0, target.getWidth(), target.getHeight());
            if (target != mArea) {
                mArea.offsetDescendantRectToMyCoords(target, rect);
            }
            if (rect.contains(x, y)) {
                return target;
            }
        }
        return null;
    }

    private boolean isInArea(View view) {
        View current = view;
        while (current != null) {
            if (current == mArea) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = (parent instanceof View) ? (View) parent : null;
        }
        return false;
    }

    private class AreaListener implements DragArea.DragListener {
        @Override
        public void onDragStarted(View view, int x, int y) {
            if (mListener != null) {
                mListener.onDragStarted(view, x, y);
            }
        }

        @Override
        public void onDropped(View view, int x, int y) {
            // The drop is reported first, then the target it landed on, if any.
            if (mListener != null) {
                mListener.onDragDropped(view, x, y);
                View target = findTarget(x, y);
                if (target != null) {
                    mListener.onTargetDropped(view, target);
                }
            }
        }

        @Override
        public void onDragCancelled(View view) {
            if (mListener != null) {
                mListener.onDragCancelled(view);
            }
        }
    }

    public interface IDragNDropListener {
        /**
         * x, y: the touch point relative to the view's top-left corner.
         */
        void onDragStarted(View view, int x, int y);

        /**
         * x, y: the finger position in the DragArea's coordinates. The view is visible again.
         */
        void onDragDropped(View view, int x, int y);

        void onTargetDropped(View view, View target);

        /**
         * A tap on the view without a drag, or a drag that did not end inside the area.
         */
        void onDragCancelled(View view);
    }
}
