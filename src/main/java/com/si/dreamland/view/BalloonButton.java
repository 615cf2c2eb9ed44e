/*
 * Builds a clickable button from six images: left, fill and right pieces in a top and a bottom
 * half, around a title and icon. Style turns a name prefix into drawable ids looked up by name,
 * with a "pressed_" prefix while touched. onTouchEvent flips mPressed and redraw swaps all six
 * images. resize runs after each measure, text-size change and setWidth. It keeps the width first
 * given in the layout and derives the real width from text length, parent width and minimum
 * dimensions, shrinking the text when needed. The CustomButton attributes supply text, icon,
 * auto-resize, text size and style.
 */
package com.si.dreamland.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.si.dreamland.R;
import com.si.utils.UiUtils;

public class BalloonButton extends RelativeLayout {

    private static final String TAG = BalloonButton.class.getSimpleName();
    /**
     * Prefix used when no style attribute is given or it is empty.
     */
    private static final String DEFAULT_STYLE = "violet";

    /**
     * Marks that the layout's original width has not been captured yet; it differs from
     * MATCH_PARENT (-1), WRAP_CONTENT (-2) and real sizes.
     */
    private final int UNDEFINED = -999;
    /**
     * resize later writes pixel widths into the layout params, so this copy keeps the requested
     * mode for every later pass.
     */
    private int mOriginalWidthValue;   // -1 if MATCH_PARENT or -2 if WRAP_CONTENT

    private TextView    mTextTitle;
    private ImageView   mIcon;
    private ImageView   mImgLeftTop;
    private ImageView   mImgRightTop;
    private ImageView   mImgFillTop;
    private ImageView   mImgLeftBottom;
    private ImageView   mImgRightBottom;
    private ImageView   mImgFillBottom;
    private Context     mContext;
    private Style       mStyle;
    private boolean     mAutoResize;
    /**
     * The size last requested through setTextSize; resize may shrink the displayed size below it
     * without changing this field.
     */
    private float       mTextSize;
    private Paint       mPaint;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; selects the pressed drawables.
     */
    private boolean mPressed = false;


    /**
     * init must run before setStyle, because redraw sets images on the views that init looks up.
     */
    public BalloonButton(Context context) {
        super(context);
        init(context);
        setStyle(new Style(DEFAULT_STYLE, context));
    }

    public BalloonButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Recycled in the finally block even if one of the setters throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0);
        init(context);

        try {
            setText(a.getString(R.styleable.CustomButton_text));
            setIcon(a.getDrawable(R.styleable.CustomButton_iconDrawable));
            setTextAutoResizing(a.getBoolean(R.styleable.CustomButton_textAutoResize, false));
            // Falls back to the default text size dimension when the attribute is absent.
            setTextSize(a.getDimension(R.styleable.CustomButton_textSize,
                    context.getResources().getDimension(R.dimen.custom_button_default_text_size)));
            String styleName = a.getString(R.styleable.CustomButton_style);
            if (!TextUtils.isEmpty(styleName))
                setStyle(new Style(styleName, context));
            else
                setStyle(new Style(DEFAULT_STYLE, context));
        } finally {
            a.recycle();
        }
    }

    /**
     * Resets mOriginalWidthValue so the next resize captures the width from the layout params
     * again.
     */
    public void init(Context context) {
        mOriginalWidthValue = UNDEFINED;
        mContext = context;

        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById below finds them.
        layoutInflater.inflate(R.layout.custom_button, this, true);

        mTextTitle = (TextView)findViewById(R.id.txt_title);
        mIcon = (ImageView) findViewById(R.id.img_content_type);
        mImgLeftTop = (ImageView)findViewById(R.id.left_top);
        mImgRightTop = (ImageView)findViewById(R.id.right_top);
        mImgFillTop = (ImageView)findViewById(R.id.fill_top);
        mImgLeftBottom = (ImageView)findViewById(R.id.left_bottom);
        mImgRightBottom = (ImageView)findViewById(R.id.right_bottom);
        mImgFillBottom = (ImageView)findViewById(R.id.fill_bottom);
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pressed look changes only on down, up and cancel, not when the finger moves off.
        // Returning super's result keeps normal click handling.
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                mPressed = true;
                redraw();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPressed = false;
                redraw();
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super so getMeasuredHeight holds this pass's height, which resize passes on
        // to setMeasuredDimension.
        resize();
    }

    /**
     * A null drawable keeps the current icon instead of clearing it.
     */
    public void setIcon(@Nullable Drawable drawable) {
        if (drawable != null)
            mIcon.setImageDrawable(drawable);
    }

    public void setIcon(int id) {
        mIcon.setImageResource(id);
    }

    public Drawable getIcon() {
        return mIcon.getDrawable();
    }

    /**
     * Reapplying mTextSize resets text shrunk by an earlier resize, then refits it for the new
     * text.
     */
    public void setText(@Nullable String text) {
        if (text == null)
            mTextTitle.setText("");
        else
            mTextTitle.setText(text);
        setTextSize(mTextSize);
    }

    public String getText() {
        return mTextTitle.getText().toString();
    }

    public void setStyle(Style style) {
        mStyle = style;
        redraw();
    }
    public Style getStyle() {
        return mStyle;
    }

    public void setTextSize(float textSize) {
        mTextSize = textSize;
        mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mTextTitle.invalidate();
        resize();
    }

    public float getTextSize() {
        // Returns the displayed pixel size, which may be below mTextSize after resize shrank it.
        return mTextTitle.getTextSize();
    }

    public void setTextAutoResizing(boolean resize) {
        mAutoResize = resize;
    }

    /**
     * Clearing the saved width makes resize capture this value as the new original, so passing
     * WRAP_CONTENT or MATCH_PARENT switches the sizing mode. Layout params must already exist.
     */
    public void setWidth(int value) {
        mOriginalWidthValue = UNDEFINED;
        getLayoutParams().width = value;
        resize();
        requestLayout();
    }

    /**
     * Pixel width of the text plus the title view's left and right padding.
     */
    private int calculateTextLength(String text, float textSize) {
        return UiUtils.calculateTextLength(text, textSize) +
                mTextTitle.getPaddingLeft() + mTextTitle.getPaddingRight();
    }

    /**
     * Without layout params, for example before the view is added to a parent, nothing is sized
     * and the original width is not captured yet.
     */
    private void resize() {
        if (getLayoutParams() == null)
            return;
        if (mOriginalWidthValue == UNDEFINED)
            mOriginalWidthValue = getLayoutParams().width;

        int minWidth = (int) mContext.getResources().getDimension(R.dimen.custom_button_min_width);

        int maxTextSize = (int) mContext.getResources().getDimension(R.dimen.custom_button_default_text_size);
        int minTextSize = (int) mContext.getResources().getDimension(R.dimen.custom_button_min_text_size);

        int textLen = calculateTextLength(getText(), mTextTitle.getTextSize());
        // 64 dp is reserved for the rounded end pieces; the text gets what remains.
        int domeWidth = (int)UiUtils.dp2pix(mContext, 64);
        // Room left for text inside the minimum width. Example: min width 150 px and dome 96 px
        // give 54 px.
        int minTextWidth = minWidth - domeWidth;


        // Stays 0 when there is no parent or it is not yet measured. The WRAP_CONTENT shrink
        // branch and the text fitting are then skipped.
        int parentWidth = 0;
        View parent = (View)getParent();
        if (parent != null)
            parentWidth = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();

        // With dome 96, min width 150 and parent 200 px: text 40 px gives width 150; text 90 px
        // gives 186; text 120 px exceeds the parent, so the text is refit to 104 px and the width
        // becomes 200.
        if (mOriginalWidthValue == LayoutParams.WRAP_CONTENT) {
            // For WRAP_CONTENT layout
            if (parentWidth > 0 && textLen + domeWidth > parentWidth) {
                // If current width is greater than parent width then measurements are irrelevant and
                // we start to resize text instead
                int textSize = UiUtils.calculateTextSizeForArea(getText(),
                        parentWidth - domeWidth, maxTextSize, minTextSize);
                mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                // Width is equal to parent width now
                getLayoutParams().width = parentWidth;
            }
            else if (textLen > minTextWidth) {
                // If text is greater than limit for minimum button width then expand the button
                // according text length
                getLayoutParams().width = domeWidth + textLen;
            }
            else {
                // Otherwise set minimum button width
                getLayoutParams().width = minTextWidth + domeWidth;
            }
        }
        else if (mOriginalWidthValue == LayoutParams.MATCH_PARENT) {
            // Uses the parent's content width; without a parent the params stay as they were.
            if (parent != null)
                getLayoutParams().width = parentWidth;
        }
        else {
            // In most cases it is fixed button width eg. 30, 240 etc
            if (getLayoutParams().width < minWidth)
                getLayoutParams().width = minWidth;
        }

        // Applies the new width to the current measure pass directly and keeps super's measured
        // height.
        setMeasuredDimension(getLayoutParams().width, getMeasuredHeight());

        // Fits the text into the parent width minus the domes, but only ever shrinks the displayed
        // size. At the minimum size the text may still not fit, so it is ellipsized.
        if (mAutoResize && parentWidth > 0) {
            int textSize = UiUtils.calculateTextSizeForArea(getText(),
                    parentWidth - domeWidth, maxTextSize, minTextSize);
            if (textSize < mTextTitle.getTextSize())
                mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (textSize == minTextSize)
                mTextTitle.setEllipsize(TextUtils.TruncateAt.END);
            else
                mTextTitle.setEllipsize(null);
        }
        // Resets the piece heights after every size change.
        setupHeights();

    }

    /**
     * Gives each piece half of the last laid-out height; getHeight is 0 before the first layout.
     */
    private void setupHeights() {
        int height = this.getHeight()/2;
        mImgFillTop.getLayoutParams().height = height;
        mImgRightBottom.getLayoutParams().height = height;
        mImgLeftBottom.getLayoutParams().height = height;
        mImgFillBottom.getLayoutParams().height = height;
        mImgLeftTop.getLayoutParams().height = height;
        mImgRightTop.getLayoutParams().height = height;
    }

    /**
     * Needs mStyle to be set; both constructors set one.
     */
    private void redraw() {
        mImgFillTop.setImageResource(mStyle.getFillTopResource(mPressed));
        mImgFillBottom.setImageResource(mStyle.getFillBottomResource(mPressed));
        mImgLeftTop.setImageResource(mStyle.getLeftTopResource(mPressed));
        mImgLeftBottom.setImageResource(mStyle.getLeftBottomResource(mPressed));
        mImgRightTop.setImageResource(mStyle.getRightTopResource(mPressed));
        mImgRightBottom.setImageResource(mStyle.getRightBottomResource(mPressed));
    }

    /**
     * Builds names as an optional "pressed_" prefix, then the style prefix, then side and half.
     * Example: prefix "violet", pressed, left top gives "pressed_violet_left_up".
     */
    public static class Style {
        private String  mPrefix;
        private Context mContext;

        public Style(String prefix, Context context) {
            mPrefix = prefix;
            mContext = context;
        }

        public int getLeftTopResource(boolean pressed) {
            String id = (pressed ? "pressed_" : "") + mPrefix + "_left_up";
            return get(id);
        }

        public int getRightTopResource(boolean pressed) {
            String id = (pressed ? "pressed_" : "") + mPrefix + "_right_up";
            return get(id);
        }

        public int getFillTopResource(boolean pressed) {
            String id = (pressed ? "pressed_" : "") + mPrefix + "_fill_up";
            return get(id);
        }

        public int getLeftBottomResource(boolean pressed) {
            String id = (pressed ? "pressed_" : "") + mPrefix + "_left_down";
            return get(id);
        }

        public int getRightBottomResource(boolean pressed) {
            String id = (pressed ? "pressed_" : "") + mPrefix + "_right_down";
            return get(id);
        }

        public int getFillBottomResource(boolean pressed) {
            String id = (pressed ? "pressed_" : "") + mPrefix + "_fill_down";
            return get(id);
        }

        /**
         * getIdentifier returns 0 when no drawable of that name exists in the app package.
         */
        private int get(String id) {
            return mContext.getResources().getIdentifier(id, "drawable", mContext.getPackageName());
        }
    }
}
