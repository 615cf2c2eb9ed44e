/*
 * Lays out draggable word views in zones and moves them between zones in response to drag events
 * from a DragNDropHelper. The constructor hands an inner listener to that helper. A drag start
 * records an offset. A drop places the view at once, then on a later Handler pass asks the
 * IListener which zone the view now belongs to and re-lays out the zones involved. A cancelled
 * drag asks onClick for a target zone the same way. LinearZone packs its views into centered rows
 * and slides each into place, using the view tag to mark views that are still animating.
 */
package com.si.dreamland.utils;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.doffman.dragarea.DragArea;
import com.si.dreamland.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implements helper methods and patterns for drag&drop implementation.
 */
public class DragWordsHelper {
    /**
     * Animation modes accepted by moveView; any other value makes moveView throw.
     */
    public static final int TRANSLATE_ANIMATION = 0;
    public static final int NO_ANIMATION = 1;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * this helper; used to defer zone handling after a drop.
     */
    private Handler mHandler;
    private DragNDropHelper mDragHelper;
    private List<DragZone> mZones;
    private IListener mListener;

    /**
     * Coordinates reported by onDragStarted; processCustomMoving subtracts them from the drop
     * coordinates to get the view's new margins.
     */
    private int mDragXCorrection;
    private int mDragYCorrection;

    public DragWordsHelper(DragNDropHelper dragHelper) {
        mDragHelper = dragHelper;

        mZones = new ArrayList<>();
        mHandler = new Handler();
        // Every drag callback reaches the zones through DragEventsListener, which shares this
        // object's fields.
        mDragHelper.setListener(new DragEventsListener());
    }

    /**
     * Drag is enabled only for the views already in the zone at this point; views that join the
     * zone later through addElement are not enabled here.
     */
    public void addZone(DragZone zone) {
        mZones.add(zone);

        for (View tv : zone.mElements) {
            enableElement(tv);
        }
    }

    /**
     * Re-lays out every zone, with beforeUpdate and onUpdate called with null to mark a full
     * update rather than one element's move.
     */
    public void update() {
        notifyBeforeUpdate(null);

        for (DragZone zone : mZones) {
            zone.updateZone();
        }

        notifyUpdate(null);
    }

    /**
     * Returns the first registered zone whose element list contains the view, or null when none
     * does; a view listed in two zones resolves to the earlier one.
     */
    @Nullable
    public DragZone getSourceZone(View element) {
        DragZone sourceZone = null;
        for (DragZone zone : mZones) {
            if (zone.getElements().contains(element)) {
                sourceZone = zone;
                break;
            }
        }
        return sourceZone;
    }

    public void disableElement(View element) {
        mDragHelper.disableDragForView(element);
    }

    public void enableElement(View element) {
        mDragHelper.enableDragForView(element);
    }

    public void setListener(IListener listener) {
        mListener = listener;
    }

    /**
     * Starts from the view's current margins, so its layout params must be
     * FrameLayout.LayoutParams or the cast throws.
     */
    public static void moveView(final View view, int toX, int toY, int animation) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        int currentX = params.leftMargin;
        int currentY = params.topMargin;

        moveView(view, currentX, currentY, toX, toY, animation);
    }

    public static void moveView(final View view, int fromX, int fromY, int toX, int toY, int animation) {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        
        // Without animation the target margins are applied immediately.
        if (animation == NO_ANIMATION) {
            params.leftMargin = toX;
            params.topMargin = toY;
            view.setLayoutParams(params);
        } else if (animation == TRANSLATE_ANIMATION) {
            // Slides from the drawn position by the offset; for example from (10, 20) to (50, 20)
            // moves 40 px right. The new margins are stored in params now but applied only in
            // onAnimationEnd, so the layout does not change while the slide is running.
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, toX - fromX,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, toY - fromY);

            params.leftMargin = toX;
            params.topMargin = toY;
            translateAnimation.setDuration(300);
            // Marks the view as being in transition until the animation ends
            view.setTag(true);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clears the transition mark so startAutoDrag accepts the view again, then
                    // applies the target margins stored before the animation began.
                    view.clearAnimation();
                    view.setTag(null);
                    view.setLayoutParams(params);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            view.startAnimation(translateAnimation);
        } else {
            throw new RuntimeException("Invalid animation param. value!");
        }
    }

    /**
     * With no listener these return null, which handleMoving treats as having no destination zone.
     */
    private DragZone notifyClick(View element) {
        return mListener != null ? mListener.onClick(element) : null;
    }

    private DragZone notifyMove(View element) {
        return mListener != null ? mListener.onMove(element) : null;
    }

    private void notifyUpdate(View element) {
        if (mListener != null) {
            mListener.onUpdate(element);
        }
    }

    private void notifyBeforeUpdate(View view) {
        if (mListener != null) {
            mListener.beforeUpdate(view);
        }
    }

    /**
     * Nothing happens when the element has no source zone, not even beforeUpdate. With a null
     * destination only the source is re-laid out. A different destination takes the element from
     * the source, and then both zones are re-laid out. The same zone is re-laid out once, as the
     * destination.
     */
    private void handleMoving(@Nullable DragWordsHelper.DragZone source, @Nullable  DragWordsHelper.DragZone destination,
                                 View element) {
        if (source != null) {
            if (destination == null) {
                notifyBeforeUpdate(element);
                source.updateZone();
            } else {
                if (destination != source) {
                    // Removal comes before adding; in LinearZone both calls drop the cached rows,
                    // so the following updateZone calls repack.
                    source.removeElement(element);
                    destination.addElement(element);

                    notifyBeforeUpdate(element);

                    source.updateZone();
                } else {
                    notifyBeforeUpdate(element);
                }
                destination.updateZone();
            }
        }
    }

    private void startAutoDrag(final View view) {

        // The tag is expected to be null or a Boolean; moveView sets it to true for the duration
        // of a slide, so taps on a moving view are ignored.
        boolean isInTransition = (view.getTag() != null && (boolean)view.getTag());

        if (!isInTransition) {
            handleMoving(getSourceZone(view), notifyClick(view), view);
        }
    }

    private void processCustomMoving(final View movedView, int x, int y) {
        // The view is first placed at the drop point without animation. Zone handling is posted to
        // the Handler and so runs after this drag callback returns, followed by onUpdate for the
        // moved view.
        moveView(movedView, x - mDragXCorrection, y - mDragYCorrection, DragWordsHelper.NO_ANIMATION);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleMoving(getSourceZone(movedView), notifyMove(movedView), movedView);
                notifyUpdate(movedView);
            }
        });
    }

    /**
     * onClick and onMove return the zone the element should end up in, or null to leave it in its
     * source zone and only re-lay that zone out.
     */
    public interface IListener {
        DragZone onClick(View element);
        DragZone onMove(View element);
        void onUpdate(@Nullable View element);
        void beforeUpdate(@Nullable View element);
    }

    private class DragEventsListener implements DragNDropHelper.IDragNDropListener{

        @Override
        public void onDragStarted(View view, int x, int y) {
            mDragXCorrection = x;
            mDragYCorrection = y;
        }

        @Override
        public void onDragDropped(View view, int x, int y) {
            processCustomMoving(view, x, y);
        }

        @Override
        public void onTargetDropped(View view, View target) {

        }

        @Override
        public void onDragCancelled(View view) {
            // A cancelled drag goes through onClick; onUpdate is still called even when the view
            // was mid-animation and nothing moved.
            startAutoDrag(view);
            notifyUpdate(view);
        }
    }

    /**
     * Owns an ordered list of views; subclasses decide positions in updateZone. getElements
     * returns the live list, so changes made through it bypass addElement and removeElement.
     */
    public abstract static class DragZone {
        private DragArea mArea;
        private List<View> mElements;

        public DragZone(DragArea area) {
            mArea = area;
            mElements = new ArrayList<>();
        }

        protected DragArea getView() {
            return mArea;
        }

        public List<View> getElements() {
            return mElements;
        }

        public void addElement(View view) {
            mElements.add(view);
        }

        public void removeElement(View view) {
            mElements.remove(view);
        }
        public abstract void updateZone();

        /**
         * Keeps the first occurrence of each view and preserves order: [a, b, a, c] becomes [a, b,
         * c]. Views are compared by equals and hashCode.
         */
        public void excludeRepeated() {
            Set<View> views = new HashSet<>();
            Iterator<View> it = mElements.iterator();
            while (it.hasNext()) {
                View v = it.next();
                if (views.contains(v)) {
                    it.remove();
                } else {
                    views.add(v);
                }
            }
        }
    }

    public static class LinearZone extends DragZone {
        public static final int GROW_UP = 1;
        public static final int GROW_DOWN = 2;

        // Params:
        // y of the first line (base)
        // width of an area
        // growing direction (GROW_UP or GROW_DOWN)
        private int mGrowingMethod;
        private int mWidth;
        private int mYBase;
        private List<List<View>> mLines;
        private int mWordsMargin;

        /**
         * The word margin comes from a dimension resource read through the area's context, so the
         * area must be attached to a context that has the app resources.
         */
        public LinearZone(DragArea area, int yBase, int width, int growingMethod) {
            super(area);

            mGrowingMethod = growingMethod;
            mYBase = yBase;
            mWidth = width;
            mWordsMargin = getView().getContext().getResources().getDimensionPixelSize(R.dimen.sentences_word_margin);
        }

        @Override
        public void addElement(View view) {
            super.addElement(view);
            // Drops the cached rows so the next getLines call repacks with the new element list.
            reset();
        }

        @Override
        public void removeElement(View view) {
            super.removeElement(view);
            reset();
        }

        /**
         * Does not move anything; the new base takes effect on the next updateZone.
         */
        public void setYBase(int base) {
            mYBase = base;
        }

        /**
         * Row height times row count; with three rows of 40 px views this is 48 * 3 = 144.
         */
        public int getZoneHeight() {
            return getHeight() * getLines().size();
        }

        @Override
        public void updateZone() {

            int y;
            excludeRepeated();

            List<List<View>> lines = getLines();

            // GROW_DOWN puts the first row six margins below the base and stacks the rows
            // downward. GROW_UP places the block so that it ends three margins above the base. For
            // example, with base 500, margin 10 and two rows of 48, y = 500 - 30 - 96 = 374, and
            // the rows sit at 374 and 422.
            if (mGrowingMethod == LinearZone.GROW_DOWN) {
                y = mYBase + mWordsMargin * 6;
            }
            else if (mGrowingMethod == LinearZone.GROW_UP) {
                y = mYBase - mWordsMargin * 3 - getZoneHeight();
            }
            else {
                // Growing method is checked only here, so an invalid value passed to the
                // constructor surfaces on the first layout.
                throw new RuntimeException("Invalid growing value!");
            }

            for (List<View> words: lines) {
                displayLine(y, words);
                y+= getHeight();
            }
        }

        /**
         * Greedy packing: each word adds its width plus one margin, and a word that pushes the
         * running total past mWidth starts a new row, so a word wider than mWidth has a row of its
         * own. No elements gives an empty list. The result is cached until reset().
         */
        public List<List<View>> getLines() {

            if (mLines == null) {
                int wordsWidth = 0;

                mLines = new ArrayList<>();

                List<View> line = new ArrayList<>();

                for (View view : getElements()) {
                    wordsWidth += view.getWidth() + mWordsMargin;

                    // Example with mWidth 200 and margin 10, for words 80, 70 and 60 wide: the
                    // total reaches 90, then 170, then 240 > 200, so the third word opens a new
                    // row whose total restarts at 70. Views not yet measured report width 0.
                    if (wordsWidth > mWidth && line.size() > 0) {
                        wordsWidth = view.getWidth() + mWordsMargin;
                        mLines.add(line);
                        line = new ArrayList<>();
                    }
                    line.add(view);
                }

                if (line.size() > 0) {
                    mLines.add(line);
                }
            }

            return mLines;
        }

        public void reset() {
            mLines = null;
        }

        private void displayLine(int y, List<View> words) {
            int lineWidth = 0;

            for (View view : words) {
                lineWidth += view.getWidth() + mWordsMargin;
            }

            // Centers the row inside mWidth; the width includes a trailing margin. Words 80 and 60
            // wide with margin 10 give lineWidth 160, startPoint 20, and x positions 20 and 110. A
            // row wider than the zone gets a negative start.
            int startPoint = (mWidth - lineWidth) / 2;

            for (View view : words) {
                moveView(view, startPoint, y, TRANSLATE_ANIMATION);
                startPoint += view.getWidth() + mWordsMargin;
            }
        }

        private int getHeight() {
            // Row height is 1.2 times the height of the first element, truncated, so 40 px gives
            // 48. An empty zone has height 0.
            return getElements().size() != 0 ? (int) (getElements().get(0).getHeight() * 1.2) : 0;
        }
    }

}
