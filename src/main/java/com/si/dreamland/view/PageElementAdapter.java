/*
 * Adapts a list of page elements to rows whose height is stretched to fill the parent list.
 * getView inflates or reuses a row through ViewHolder and sizes it with resizeElement and
 * calcItemHeight. It then fills the text, the video button and the icon. Row height is kept in the
 * static lastHeight, and icon size in static lastImageWidth and lastImageHeight, which
 * resizeElement sets before setPageElementSize reads them. Video button clicks go to
 * mVideoClickListener, by default goToYoutube, which finds its element from the position stored in
 * the button tag.
 */
package com.si.dreamland.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.utils.PathUtils;
import com.si.utils.UiUtils;

import java.util.List;

public class PageElementAdapter extends ArrayAdapter {	
	public static final int MAX_ELEMENTS_VISIBLE = 6;
	public static final int MAX_ELEMENTS = 40;
	private static final float IMAGE_WIDTH_MULTIPLIER = 1.0f;
	private static final int MIN_ELEMENT_HEIGHT_DP = 80;
	private static final int MAX_ELEMENT_HEIGHT_DP = 120;
	private static final int IMAGE_MARGIN_DP = 5;
	private static final int LIST_DIVIDER_HEIGHT_PX = 0;
	/**
	 * Image size last computed by resizeElement; being static, it is shared by every adapter
	 * instance and read by the static setPageElementSize.
	 */
	private static int lastImageWidth;
	private static int lastImageHeight;

	private int mImageMarginVertical;
	protected final Activity activity;
	private final int mResource;
	private final LayoutInflater mInflater;
	private static final String TAG = PageElementAdapter.class.getSimpleName();

    public View.OnClickListener goToYoutube = new View.OnClickListener() {	
		@Override
		public void onClick(final View v) {
			// The tag is the row position set in getView, so the lookup returns the element of the
			// row whose button was pressed.
			final int pos = (Integer)v.getTag();
			final PageElementBase elem = (PageElementBase)(getItem(pos));
			if (elem != null){
				// Promo elements go through PathUtils.checkAndShowVideo; others open
				// YoutubeVideoActivity via launchVideo, which subclasses can override.
				if (elem.isSalesPromoElement()) {
					PathUtils.checkAndShowVideo(activity, elem.getVideoUrl(), false);
				} else {
					launchVideo(elem.getVideoUrl());
				}
			}
		}
	};

	private View.OnClickListener mVideoClickListener = goToYoutube; //default place
	
	public static Integer lastHeight = null;
	private int mMinElementHeightPx;
	private int mMaxElementHeightPx;

	public PageElementAdapter(Activity activity,int resource, List<PageElementBase> p_data) {
		super(activity, resource, p_data);
		if (resource == 0) {
			throw new NullPointerException("Resource must be set");
		}
	
		if (activity == null) {
			throw new NullPointerException("Activity must be set");
		}
				
		this.activity = activity;
		this.mResource = resource;
		this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		float density = UiUtils.calculateScreenDensity(getContext());
		mMinElementHeightPx = activity.getResources().getDimensionPixelSize(R.dimen.min_dictionary_item_height);
		mMaxElementHeightPx = activity.getResources().getDimensionPixelSize(R.dimen.max_dictionary_item_height);
		// Top plus bottom margin, 5 dp each, in pixels; resizeElement subtracts it from the row
		// height to get the icon size.
		mImageMarginVertical = UiUtils.dpToPx(density, IMAGE_MARGIN_DP * 2);
		Log.d(TAG, "density:" + density + "_minHeight:" + mMinElementHeightPx + "_maxHeight:" + mMaxElementHeightPx);
	}
	
	/**
	 * Inner views are reused through a ViewHolder; no icon is set by default.
	 */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder itemHolder = null;
    	try {
	    	if (convertView == null) {
	    		convertView = mInflater.inflate(mResource, parent, false);
	    		itemHolder = new ViewHolder();
	    		itemHolder.tvText = (TextView) convertView.findViewById(R.id.tvText);
	    		itemHolder.btGoToYouTube = (Button) convertView.findViewById(R.id.btGoToYouTube);
	    		itemHolder.ivIcon = (ImageView) convertView.findViewById(R.id.ivElementIcon);
	    		itemHolder.iconHolder = convertView.findViewById(R.id.ivElementIconContainer);
	    		convertView.setTag(itemHolder);
	    		
	    		// Only on tablets, and only when the bevel image is visible, it gets the tablet
	    		// crop drawable; this happens once per inflated row, not on reuse.
	    		if (UiUtils.isTabletDevice(activity)) { //apply tablet-ized back for cropImage
	    			ImageView ivCrop = (ImageView) convertView.findViewById(R.id.ivElementIconBevel);
					if (ivCrop != null && ivCrop.getVisibility() == View.VISIBLE)
							ivCrop.setImageResource(R.drawable.lesson_img_crop_selector_tablet);
	    		}
	    	} else { //not null
	    		itemHolder = (ViewHolder) convertView.getTag();
	    	}
    	} catch (Exception e) {
    		// If inflation or holder lookup fails, the row is returned as it came, without being
    		// filled.
    		Log.e (TAG, "Error getting convertView. e=", e);
    		itemHolder = null;
    	}
    	
    	if (itemHolder != null && !isEmpty()) {
	        PageElementBase data = (PageElementBase) getItem(position);
	
	        if (data != null) {
	        	// Rows without words hide the down triangle; isEnabled makes the same test, so
	        	// such rows cannot be clicked.
	        	if (TextUtils.isEmpty(data.getWords())){
	        		convertView.findViewById(R.id.ivDownTriangle).setVisibility(View.INVISIBLE);
	        	} else {
	        		convertView.findViewById(R.id.ivDownTriangle).setVisibility(View.VISIBLE);
	        	}
	        	
	        	// Runs on every bind, but resizeElement changes params only when the row's height
	        	// differs from the computed one.
	        	resizeElement(parent, convertView, itemHolder);
	            
	            // Populate the view
	            itemHolder.tvText.setText(data.getName());
	            itemHolder.btGoToYouTube.setTag(Integer.valueOf(position));
	            itemHolder.btGoToYouTube.setOnClickListener(mVideoClickListener);
	            if (data.isSalesPromoElement() && data.getId() != 0) { //promo elements carry a local drawable resource id as icon
	            	itemHolder.ivIcon.setImageResource(data.getId());
	            } else if (!TextUtils.isEmpty(data.getImageUrl())) {
	            	// AQuery loads the url into the icon; the two flags turn the memory cache off
	            	// and the file cache on.
	            	AQuery aq = new AQuery(convertView); //load image from its url
					aq.id(R.id.ivElementIcon).image(data.getImageUrl(), false, true);
				} else {
	            	// Clearing the icon keeps a recycled row from showing the previous element's
	            	// image.
	            	itemHolder.ivIcon.setImageDrawable(null);
				}
	        } else {
	        	Log.w(TAG, "PageElementBase is null");
	        }
    	}

        return convertView;
    }
    
    @Override
    public boolean isEnabled(int position) {
    	//disable click on list item if there is no word in it
    	PageElementBase data = (PageElementBase) getItem(position);
    	return !TextUtils.isEmpty(data.getWords());
    }
    
    @Override
    public boolean areAllItemsEnabled() {
    	return false;
    }
	
    public static class ViewHolder {
    	public TextView tvText = null;
    	public View iconHolder;
    	public Button btGoToYouTube = null;
    	public ImageView ivIcon;
	}
	
	protected void launchVideo(String videoId){
		YoutubeVideoActivity.launchVideoActivity(activity, videoId);
	}    
	    
	public void setVideoClickListener(View.OnClickListener listener) {
		mVideoClickListener = listener;
	}
	
	/**
	 * resize element size to fit full height. Also resizes all inner content: image and video button
	 * @param parent
	 * @param convertView
	 * @param itemHolder
	 */
	private void resizeElement(ViewGroup parent, View convertView, ViewHolder itemHolder) {
		if (convertView != null) {
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            
            // New height and icon size are applied when the row has no params yet or its current
            // height differs from the computed one; otherwise nothing changes.
            if (lp == null || convertView.getHeight() != calcItemHeight(parent)) {
            	if (lp == null) lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, calcItemHeight(parent));
            	else lp.height = calcItemHeight(parent);
            	
            	// The icon is square because the width multiplier is 1.0: for example, a 101 px
            	// row with a 20 px vertical margin gives an 81 x 81 icon.
            	lastImageHeight = lp.height - mImageMarginVertical;
            	lastImageWidth = Math.round(lastImageHeight * IMAGE_WIDTH_MULTIPLIER);
            	Log.d(TAG, "calc image:" + lastImageWidth + "x" + lastImageHeight);
            	
            	setPageElementSize(convertView, lp, itemHolder);
            } 
        }
	}
	
	/**
	 * Applies the given params to the row, then sizes the video button and, if visible, the icon
	 * container from the static image size. A null elementParams leaves the row's own params in
	 * place. Both children must have RelativeLayout params, or the casts throw.
	 */
	public static void setPageElementSize(View pageElement, final ViewGroup.LayoutParams elementParams, ViewHolder itemHolder) {
		if (null != elementParams) {
    		pageElement.setLayoutParams(elementParams);
		}
		//resize width/height of inner icons
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)itemHolder.btGoToYouTube.getLayoutParams();
	    lp.height = lastImageHeight;
	    lp.width = lastImageWidth;
		itemHolder.btGoToYouTube.setLayoutParams(lp);
		if (itemHolder.iconHolder.getVisibility() == View.VISIBLE) {
			lp = (RelativeLayout.LayoutParams)itemHolder.iconHolder.getLayoutParams();
			lp.height = lastImageHeight;
			lp.width = lastImageWidth;
			itemHolder.iconHolder.setLayoutParams(lp);
		}
	}
	
	/**
	 * calculate current item height, depending on visible items. 
	 * @param itemParent
	 * @return item pixel height
	 */
	private int calcItemHeight(ViewGroup itemParent) {
		// Divides the parent's measured height by at least MAX_ELEMENTS_VISIBLE rows, adds 1 px,
		// then clamps the result to the pixel bounds. For example, a 600 px list with 3 elements
		// uses divisor 6, so 600/6 + 1 = 101 px. With 10 elements it is 600/10 + 1 = 61 px, raised
		// to the minimum if below it.
		int elCount = MAX_ELEMENTS_VISIBLE > getCount() ? MAX_ELEMENTS_VISIBLE : getCount(); 

    	// Without a parent the minimum height is returned and lastHeight is left unchanged.
    	if (null == itemParent) return mMinElementHeightPx;
    	else {
    		// The divider term is zero while LIST_DIVIDER_HEIGHT_PX is 0; the division truncates,
    		// and 1 px is then added even when it divides exactly.
    		int height = (itemParent.getMeasuredHeight() - (getCount() - 1) * LIST_DIVIDER_HEIGHT_PX) / elCount;
    		height += 1;
    		if (height < mMinElementHeightPx) height = mMinElementHeightPx;
    		if (height > mMaxElementHeightPx) height = mMaxElementHeightPx;
    		lastHeight = height;
    		return height;
    	}
    }
	
}
