/*
 * Caps the size this ScrollView measures itself at by rewriting the measure specs from its parent
 * before the ScrollView's own measuring runs. Each setter stores a cap and requests a layout, so a
 * new cap takes effect on the next measure pass.
 */
package com.si.dreamland.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A vertical ScrollView whose measured height and width can be capped. A cap of 0 means no limit.
 */
public class FixedScrollView extends ScrollView {
    private int mMaxHeight = 0;
    private int mMaxWidth = 0;

    public FixedScrollView(Context context) {
        super(context);
    }

    public FixedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxHeight(int maxHeightPx) {
        mMaxHeight = maxHeightPx;
        requestLayout();
    }

    public void setMaxWidth(int maxWidthPx) {
        mMaxWidth = maxWidthPx;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(limitSpec(widthMeasureSpec, mMaxWidth), limitSpec(heightMeasureSpec, mMaxHeight));
    }

    /**
     * A cap keeps the spec's mode and lowers its size to the cap. An UNSPECIFIED spec becomes
     * AT_MOST the cap. For example, AT_MOST 800 with a cap of 500 gives AT_MOST 500, while EXACTLY
     * 300 with the same cap stays EXACTLY 300.
     */
    private static int limitSpec(int measureSpec, int max) {
        if (max <= 0) {
            return measureSpec;
        }
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        }
        return MeasureSpec.makeMeasureSpec(Math.min(size, max), mode);
    }
}
