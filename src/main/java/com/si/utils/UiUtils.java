/*
 * Static helpers for Android UI work. They convert between dp and pixels, read the screen size,
 * detect tablets, fit text to a width, show and hide the soft keyboard, find unused view ids and
 * fade views out. The tablet flag, the shared Paint and the next-id counter are static fields, so
 * their values carry over from one call to the next.
 */
package com.si.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

public class UiUtils {
	
	/**
	 * Shortest-side width in dp at or above which a device counts as a tablet.
	 */
	private static final int MIN_TABLET_WIDTH_DP = 550;
	
	/**
	 * Set by the first isTabletDevice call; later calls return the cached answer without reading
	 * the display again.
	 */
	private static boolean mIsTabletCalculated = false;

	private static boolean mIsTablet;

	public static float calculateScreenDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Uses the logical density that dp are defined by; a densityDpi of 320 gives 2.0.
		return metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
	}
	
	public static int getScreenWidthDP(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.round(metrics.widthPixels / calculateScreenDensity(context));
	}
	
	public static int getScreenWidthPx(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	/**
	 * With density 1.5, 10 dp gives 15 px.
	 */
	public static int dpToPx(float density, int dp) {
		return Math.round(dp * density);
	}

	public static float dp2pix(Context context, int dps) {
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources()
						.getDisplayMetrics());
	}
	
	/**
	 * With densityDpi 480 (factor 3.0), 300 px gives 100 dp.
	 */
	public static float pix2dp(Context context, int pixels) {
	    return pixels / (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Compares the shorter side, so rotation does not change the answer: a 1200x1920 px screen at
	 * density 2.0 is 600 dp across and counts as a tablet.
	 */
	public static boolean isTabletDevice(Context context) {
		if (!mIsTabletCalculated) {
			float density = context.getResources().getDisplayMetrics().density;
			int width = context.getResources().getDisplayMetrics().widthPixels;
			int height = context.getResources().getDisplayMetrics().heightPixels;
			if (height < width)
				width = height;
			if (width / density >= MIN_TABLET_WIDTH_DP) {
				mIsTablet = true;
			} else {
				mIsTablet = false;
			}
			mIsTabletCalculated = true;
		}
		return mIsTablet;
	}
	
	/**
	 * Reuses one static Paint, so the size set here stays on it for later measurements; the width
	 * is truncated to an int.
	 */
	public static int calculateTextLength(String text, float textSize) {
		if( mPaint == null ) {
			mPaint = new Paint();
		}
		mPaint.setTextSize(textSize);
		return (int)mPaint.measureText(text); 
	}
	
	private static Paint mPaint;


	// Binary search for the text size that fits the area width
	public static int calculateTextSizeForArea(String text, int areaW, int maxTextSizePx, int minTextSizePx) {
		int result = maxTextSizePx;
		
		// An empty text or a zero width returns 0, not minTextSizePx.
		if( areaW == 0 || TextUtils.isEmpty(text) )
			return 0;
		
		float textSize = maxTextSizePx;
		float itrDiff = textSize/2;
		int textWidth = calculateTextLength(text, textSize);
		// Stops once the text width lies between areaW-20 and areaW. Each step halves the
		// adjustment, which starts at half the maximum size.
		while (Math.abs(areaW - textWidth - 10) > 10) {
			if (textWidth > areaW) {
				textSize -= itrDiff;
			} else {
				textSize += itrDiff;
			}
			itrDiff = itrDiff/2;
			textWidth = calculateTextLength(text, textSize);
			
			// If the step shrinks below 0.01 before the width fits, the size is lowered by one and
			// the search ends.
			if (itrDiff < 0.01f) {
				textSize--;
				break;
			}
		}
		
		// Clamps to the given range and truncates sizes in between: with max 40 and min 10, a
		// result of 25.7 gives 25 and 45.0 gives 40.
		if (textSize < maxTextSizePx && textSize > minTextSizePx) {
			result = (int)textSize;
		} else if (textSize >= maxTextSizePx) {
			result = maxTextSizePx;
		} else if (textSize <= minTextSizePx) {
			result = minTextSizePx;
		}
		
		return result;
	}
	
	public static void hideVirtualKeyboard(Activity aActivity) {
	    InputMethodManager inputManager = (InputMethodManager)aActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    View view = aActivity.getCurrentFocus();
	    if (view != null && view.getWindowToken() != null) {
	    	inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}
	
	public static void forceShowKeyboard(Context context, View viewForFocus) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    viewForFocus.requestFocus();
	    // Toggles rather than forcing the keyboard open, so the call can close a keyboard that is
	    // already showing.
	    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	public static void forceHideKeyboard(Context context, View viewWithFocus) {
	    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(viewWithFocus.getWindowToken(), 0);
	}
	
	private static int mViewNextId = 0;
	/**
	 * Counts up from the static counter until findViewById finds no view, returns that id and
	 * moves past it, never revisiting lower ids. Starting at 0 with ids 0 and 1 in use, it returns
	 * 2 and leaves the counter at 3.
	 */
	public static int generateId(ViewGroup view) {
		while(view.findViewById(mViewNextId) != null){
			mViewNextId++;
		}
		mViewNextId++;
		return mViewNextId-1;
	}
	
	public static int getScreenWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay(); 
		return display.getWidth();
	}

	public static int getScreenHeight(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		return display.getHeight();
	}
	
	public static float calcDistanceOnTwoPoints(float x1, float y1, float x2, float y2) {
		return (float)Math.sqrt(Math.pow((x1-x2), 2) + Math.pow((y1-y2), 2));
	}
		
	public static void hideViewAnimated(View view, long animationDuration) {
		// Only a visible view is faded from opaque to transparent, and it is set INVISIBLE right
		// after the animation starts rather than when it ends.
		if(view.getVisibility() == View.VISIBLE) {
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(animationDuration);
            view.startAnimation(animation);
            view.setVisibility(View.INVISIBLE);
		}
	}
	
}
