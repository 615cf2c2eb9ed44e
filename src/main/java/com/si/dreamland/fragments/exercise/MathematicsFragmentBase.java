/*
 * Runs a drag-and-drop mathematics exercise: answers of a PageElementMath are turned into coloured
 * ball cards by MathViewGenerator and laid out by MathViewPlacer in a grid or column layout, and
 * dropping one onto the drop container records the choice. onCreateView inflates the layout and
 * wires these helpers, then posts initTestViews, which sets the title and enables dragging. A
 * choice either shows a success or failure dialog or, when a sequence callback is set, reports the
 * result to that callback instead. In both cases a copy of the chosen ball is placed in the drop
 * container.
 */
package com.si.dreamland.fragments.exercise;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.doffman.dragarea.DragArea;
import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementMath;
import com.si.dreamland.dataobjects.pageelements.PageElementMath.LayoutType;
import com.si.dreamland.dataobjects.pageelements.PageElementMath.MathematicsAnswer;
import com.si.dreamland.fragments.exercise.sequences.ISequenceCallback;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.utils.DialogUtils;
import com.si.dreamland.utils.DragNDropHelper;
import com.si.dreamland.view.FixedScrollView;
import com.si.utils.UiUtils;

import java.util.List;

public class MathematicsFragmentBase extends BaseElementsFragment<MathematicsAnswer> {

	/**
	 * Cap on answers the placer reports through getMaxCount; it matches the four ball colours the
	 * generator has.
	 */
	public static final int MAX_COUNT = 4;

	/**
	 * Passed to fail() when the result dialog is cancelled, in place of a message resource.
	 */
	private static final int NOTHING = -1;

	private static final String TAG = MathematicsFragmentBase.class.getSimpleName();
	private PageElementMath mElement;
	private Dialog mMessageDialog;
	private ViewPlacer<MathematicsAnswer> mViewPlacer;
	private MathViewGenerator mViewGenerator;

	/**
	 * Passed to the view generator only when onCreateView creates it, so setColumnItemId must be
	 * called before the view is built.
	 */
	private int mGridItemId = R.layout.item_grid_mathematics;
	private int mColumnItemId = R.layout.item_column_mathematics;
	private View mDragView;
	private DragNDropHelper mHelper;
	private DragArea mDragArea;
	private ViewGroup mDropView;
	private ViewGroup mContentContainer;
	private ViewGroup mRootView;
	/**
	 * Set by setCallback; switches to a transparent background, a centred smaller title, callback
	 * reporting and removal of blank wrong answers.
	 */
	private boolean mSubTest = false;
	private ISequenceCallback mSequenceCallback;
	private TextView mTextTitle;
	protected View mHintContainer;

	@Nullable
	public static MathematicsFragmentBase newInstance(PageElementBase pageElement){
		MathematicsFragmentBase fragment = null;
		if (pageElement instanceof PageElementMath){
			fragment = new MathematicsFragmentBase();
			fragment.setPageElement((PageElementMath)pageElement);
		}

		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View result;

		// Falls back to an empty frame when settings are not ready or no element was set.
		if (!AppSettings.isInitialized() || mElement == null){
			Log.e(TAG, "Element can't be NULL!!!!!");
			result =  inflater.inflate(R.layout.activity_empty_frame, container, false);
		} else {
			int res = 0;

			switch (mElement.getLayoutType()){
				case GRID:
					res = R.layout.fragment_math_grid_layout;
					break;
				case COLUMN:
					res = R.layout.fragment_math_column_layout;
					break;
			}

			// res stays 0 only for a layout type outside GRID and COLUMN, and then the fragment
			// returns no view.
			if (res == 0){
				Log.e(TAG, "Error! Unknown layout type has been given!");
				result = null;
			} else {
				mRootView = (ViewGroup) inflater.inflate(res, container, false);

				if (mSubTest){
					mRootView.setBackgroundColor(Color.TRANSPARENT);
				} else {
					setBgForTablet(mRootView, R.drawable.balloons_bg_tablet);
				}

				mDropView = (ViewGroup) mRootView.findViewById(R.id.drop_container);
				mContentContainer = (ViewGroup) mRootView.findViewById(R.id.content_container);
				mTextTitle = (TextView) mRootView.findViewById(R.id.txt_title);
				mHintContainer = mRootView.findViewById(R.id.hint_container);

				mViewGenerator = createViewGenerator(mElement.getLayoutType());
				mViewPlacer = createViewPlacer(mContentContainer, mElement.getLayoutType());

				mDragArea = (DragArea) mRootView.findViewById(R.id.drag_area);

				mRootView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						hideHint();
						return true;
					}
				});

				adjustTitle(getActivity(), (FixedScrollView) mRootView.findViewById(R.id.title_container),
						700, 46, 500);

				// Posted so initTestViews runs on a later main-looper pass, after onCreateView has
				// returned; the sub-test block below therefore removes blank answers before the
				// views are built.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						initTestViews();
					}
				});

				if (mSubTest){
					mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_input_answer));

					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTextTitle.getLayoutParams();
					params.gravity = Gravity.CENTER_HORIZONTAL;

					mViewPlacer.setSubTest(true);

					clearEmptyElements();
				}

				result = mRootView;
			}
		}

		return result;
	}

	/**
	 * Must be called before onCreateView, since the sub-test flag is read while the view is built.
	 */
	public MathematicsFragmentBase setCallback(ISequenceCallback callback) {
		mSequenceCallback = callback;
		mSubTest = true;

		return this;
	}

	@Nullable
	@Override
	public final View getSubmitView() {
		return null;
	}

	/**
	 * Order matters: old views and ball are removed first, then the new element's blank answers
	 * are stripped before views are generated for it.
	 */
	public void reInit(PageElementMath newElement) throws Exception {
		clearViews();
		setPageElement(newElement);
		clearEmptyElements();
		initTestViews();
	}

	public void setColumnItemId(int columnItemId) {
		mColumnItemId = columnItemId;
	}

	protected MathViewGenerator createViewGenerator(LayoutType layouType) {
		return new MathViewGenerator(getActivity(), layouType).setColumnItemId(mColumnItemId).setGridItemId(mGridItemId);
	}

	protected void setPageElement(PageElementMath pageElement) {
		mElement = pageElement;
	}

	@Override
	protected ViewGenerator getGenerator() {
		return mViewGenerator;
	}

	@Override
	protected ViewPlacer<MathematicsAnswer> getPlacer() {
		return mViewPlacer;
	}

	@Override
	protected List<MathematicsAnswer> getChoiceData() {
		return mElement.getAnswers();
	}

	protected MathViewPlacer createViewPlacer(ViewGroup container, LayoutType layoutType) {
		return new MathViewPlacer(getActivity(), container, layoutType);
	}

	@Override
	protected void onChoice(MathematicsAnswer data) {
		if (!mSubTest){
			showMessageDialog(data.isCorrect(), null);
		} else {
			mSequenceCallback.onAnswer(data.isCorrect());
		}

		View ball = mViewGenerator.getBall(mElement.getAnswers().indexOf(data));
		addBall(ball);
	}

	protected void clearViews() {
		// Each placed view is removed from both image containers because, in grid layout, the
		// placer splits views between them.
		if (getPlacer() != null){
			ViewGroup container1 = (ViewGroup) getPlacer().getDefaultContainer().findViewById(R.id.image_container1);
			ViewGroup container2 = (ViewGroup) getPlacer().getDefaultContainer().findViewById(R.id.image_container2);
			for (View view: getPlacer().getAllViews()){
				if (container1 != null){
					container1.removeView(view);
				}
				if (container2 != null){
					container2.removeView(view);
				}
			}
		}
		if (getGenerator() != null){
			getGenerator().resetCounter();
		}
		removeBall();
	}

	/**
	 * Caps the title scroll view at smallTitleHeightDp when the display height in pixels is below
	 * smallDisplayHeightPx. On tablets, when the screen is at least maxWidthOnTabletDp wide, its
	 * width is capped to that value.
	 */
	public static void adjustTitle(Activity activity, FixedScrollView scrollView,
		int smallDisplayHeightPx, int smallTitleHeightDp, int maxWidthOnTabletDp) {

		int h = activity.getWindowManager().getDefaultDisplay().getHeight();
		if (h < smallDisplayHeightPx) {
			// ====== small displays =====
			scrollView.setMaxHeight((int) UiUtils.dp2pix(activity, smallTitleHeightDp));
		}
		// ====== large displays for tablets =====
		if (UiUtils.isTabletDevice(activity)) {
			int maxWidth = (int) UiUtils.dp2pix(activity, maxWidthOnTabletDp);
			int w = activity.getWindowManager().getDefaultDisplay().getWidth();
			if (w >= maxWidth) {
				scrollView.setMaxWidth(maxWidth);
			}
		}

		// ==== smoothly scroll title to its end after 1 sec ====
		new Handler().postDelayed(new Runnable() {
			// Holds the scroll view handed in through setView, which is called before the runnable
			// is posted.
			FixedScrollView mScrollView;

			@Override
			public void run() {
				try {
					// Scrolls to the height of the first child, i.e. to the end of the title; any
					// exception, such as having no child, is only logged.
					mScrollView.smoothScrollTo(0, mScrollView.getChildAt(0).getHeight());
				} catch (Exception e) {
					Log.e(TAG, "Error!", e);
				}
			}

			public Runnable setView(FixedScrollView scrollView) {
				mScrollView = scrollView;
				return this;
			}
		}.setView(scrollView) // set view before the following run
			, 1000);
	}

	private  void addBall(View ball){
		// getBall returns null on failure, in which case nothing is added.
		if (ball != null){
			int width = (int) getResources().getDimension(R.dimen.ball_in_drop_width);
			int height = (int) getResources().getDimension(R.dimen.ball_in_drop_height);
			int margin_top = (int) getResources().getDimension(R.dimen.ball_in_drop_top);
			int margin_left = (int) getResources().getDimension(R.dimen.ball_in_drop_left);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			params.setMargins(margin_left, margin_top, 0, 0);
			ball.setLayoutParams(params);
			params.gravity = Gravity.CENTER;
			mDropView.addView(ball);
		}
	}

	private  void removeBall(){
		// Only children beyond the first two are removed, so the two base children of the drop
		// container stay; the last one added is taken off.
		if (mDropView != null && mDropView.getChildCount() > 2){
			mDropView.removeViewAt(mDropView.getChildCount() - 1);
		}
	}

	private void clearEmptyElements(){
		// i advances only when nothing is removed, because removal shifts the next answer into
		// slot i. Example: [blank, blank, A] removes twice at 0, keeps A, then ends.
		for (int i = 0; i < mElement.getAnswers().size(); ){
			MathematicsAnswer answer = mElement.getAnswers().get(i);
			// An answer is dropped only if it is wrong and has neither image nor text; the
			// element's answer list is changed in place.
			if (!answer.isCorrect()
					&& TextUtils.isEmpty(answer.getImageUrl())
					&& TextUtils.isEmpty(answer.getText())){
				mElement.getAnswers().remove(i);
			} else {
				i++;
			}
		}
	}

	protected void showMessageDialog(final boolean success, AdapterView.OnItemClickListener optionalListener) {
		int title_res;
		int text_res;
		if(success) {
			title_res = R.string.math_success_title;
			text_res = R.string.math_success_text;
		} else {
			title_res = R.string.math_fail_title;
			// Type id 12 gets the short failure text, and the default listener then skips the
			// video.
			if (mElement.getTypeId() == 12){
				text_res = R.string.math_fail_short;
			} else {
				text_res = R.string.math_fail_text;
			}
		}

		// The default listener closes the dialog; failure plays the element's video (except type
		// 12) and makes the hidden answers visible again, and success leaves via onBackPressed.
		// Both remove the dropped ball.
		AdapterView.OnItemClickListener listener = optionalListener == null ? new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				closeMessageDialog();

				if (!success){
					if (mElement.getTypeId() != 12){
						YoutubeVideoActivity.launchVideoActivity(getActivity(), mElement.getVideoUrl());
					}
					restoreViews();
				} else {
					getActivity().onBackPressed();
				}

				removeBall();
			}
		} : optionalListener;

		mMessageDialog = DialogUtils.createDialog(
				getActivity(),
				BooksManager.getInstance().getLocalizedStr(getContext(), title_res),
				BooksManager.getInstance().getLocalizedStr(getContext(), text_res),
				new String[] {BooksManager.getInstance().getLocalizedStr(getContext(), R.string.math_ok)},
				listener);

		// Cancelling the dialog, e.g. with the back key, ends the exercise through fail with no
		// message.
		mMessageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				fail(NOTHING);
			}
		});

		mMessageDialog.show();
	}

	protected void closeMessageDialog() {
		if (mMessageDialog != null) {
			mMessageDialog.dismiss();
			mMessageDialog = null;
		}
	}

	protected void initTestViews(){
		// With no answers left, fail is called with an error message after a 300 ms delay instead
		// of building views.
		if (mElement.getAnswers().size() == 0){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					fail(R.string.error_open_exercise);
				}
			}, 300);
		} else {
			mTextTitle.setText(mElement.getName());

			launchLogic();

			setupDragNDrop();
		}
	}

	protected void setupDragNDrop(){
		// The helper and its listener are created once; enableDragForViews runs on every call so
		// views rebuilt by reInit become draggable too.
		if (mHelper == null) {
			mHelper = new DragNDropHelper(mDragArea);
			mHelper.addDropTargetView(mDropView);
			mHelper.setListener(new DragNDropHelper.IDragNDropListener() {
				@Override
				public void onDragStarted(View view, int x, int y) {
					hideHint();
					// Remembered so the drop callbacks can act on the view being dragged.
					mDragView = view;
				}

				@Override
				public void onDragDropped(View view, int x, int y) {
					mDragView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onDragCancelled(View view) {

				}

				@Override
				public void onTargetDropped(View view, View target) {
					// The dragged view's answer data goes to onChoice, and the view is then hidden
					// until restoreViews shows it again.
					onChoice(getPlacer().getData(mDragView));
					mDragView.setVisibility(View.INVISIBLE);
				}
			});
		}
		mHelper.enableDragForViews(getPlacer().getAllViews());
	}

	private void restoreViews(){
		List<View> views = getPlacer().getAllViews();

		for (View view: views){
			view.setVisibility(View.VISIBLE);
		}
	}

	private void hideHint(){
		// Fades the hint out over 500 ms, and only while it is visible.
		if (mHintContainer.getVisibility() == View.VISIBLE) {
			Animation animation = new AlphaAnimation(1, 0);
			animation.setDuration(500);
			mHintContainer.startAnimation(animation);
			mHintContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds answer cards whose background and ball colour cycle through four drawables by
	 * position, and separate ball views for the drop container.
	 */
	public static class MathViewGenerator extends ViewGenerator {

		protected static final int COUNT              = 4;

		protected       int mGridItemId         = R.layout.item_grid_mathematics;
		protected       int mColumnItemId       = R.layout.item_column_mathematics;
		/**
		 * balls, column_backs and grid_backs are parallel arrays of COUNT entries indexed by
		 * number % COUNT.
		 */
		protected int[] balls             = {R.drawable.math_red_ball, R.drawable.math_aqua_ball, R.drawable.math_green_ball, R.drawable.math_orange_ball};
		protected int[] column_backs      = {R.drawable.math_column_red_background, R.drawable.math_column_aqua_background, R.drawable.math_column_green_background, R.drawable.math_column_orange_background};
		protected int[] grid_backs        = {R.drawable.math_grid_red, R.drawable.math_grid_aqua, R.drawable.math_grid_green, R.drawable.math_grid_orange};

		private LayoutType mLayoutType;

		public MathViewGenerator(Context context, LayoutType layoutType) {
			super(context);
			mLayoutType = layoutType;
		}

		public MathViewGenerator setGridItemId(final int mGridItemId) {
			this.mGridItemId = mGridItemId;
			return this;
		}

		public MathViewGenerator setColumnItemId(final int mColumnItemId) {
			this.mColumnItemId = mColumnItemId;
			return this;
		}

		private void setupBall(View root, int index){
			// The counting string array is indexed with the same index as the ball drawable, so it
			// needs at least as many entries.
			String[] counting = getContext().getResources().getStringArray(R.array.counting);
			((ImageView)root.findViewById(R.id.img_ball)).setImageResource(balls[index]);
			((TextView)root.findViewById(R.id.txt_number)).setText(counting[index]);
		}

		@Nullable
		public View getBall(int number){
			View view = null;
			try {
				view = getInflater().inflate(R.layout.item_ball, null, false);
				setupBall(view, number);
			} catch (Exception e) {
				e.printStackTrace();
				view = null;
			}
			return view;
		}

		@Override
		protected View onGettingView(int number) {
			int itemResource = mLayoutType == LayoutType.GRID ? mGridItemId : mColumnItemId;
			int backs[] = mLayoutType == LayoutType.GRID ? grid_backs : column_backs;
			// Example: number 5 gives index 1, the aqua background and ball; being odd, its ball
			// is also aligned to the right.
			int index = number % COUNT;
			int marginShift;
			// Screens up to 800 px high pull column items 8 dp together at top and bottom.
			if(needSmallMargins()) {
				marginShift = -(int) UiUtils.dp2pix(getContext(), 8);
			} else {
				marginShift = 0;
			}
			View view = getInflater().inflate(itemResource, null, false);
			view.findViewById(R.id.img_background).setBackgroundResource(backs[index]);
			setupBall(view, index);

			if (mLayoutType == LayoutType.GRID){
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.weight = 1f;
				view.setLayoutParams(params);

			} else if (mLayoutType == LayoutType.COLUMN && number > 0){
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, marginShift, 0, marginShift);
				view.setLayoutParams(params);
			}

			// Odd positions align the ball to the right edge of the card, even ones keep the
			// inflated alignment.
			if (number % 2 == 1){
				View ball = view.findViewById(R.id.ball_container);
				((RelativeLayout.LayoutParams) ball.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}

			return view;
		}

		private int getScreenHeight(){
			Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
			return display.getHeight();
		}

		protected boolean needSmallMargins() {
			return getScreenHeight() <= 800;
		}
	}

	/**
	 * Fills each card with its answer's image or text and picks the container it goes into.
	 */
	public static class MathViewPlacer extends ViewPlacer<MathematicsAnswer> {
		private LayoutType mLayoutType;
		private ViewGroup mImageContainer1;
		private ViewGroup mImageContainer2;
		private AQuery mAquery;

		public MathViewPlacer(Context context, ViewGroup container, LayoutType layoutType) {
			super(context, container);
			mLayoutType = layoutType;
			mImageContainer1 = (ViewGroup) getDefaultContainer().findViewById(R.id.image_container1);
			mImageContainer2 = (ViewGroup) getDefaultContainer().findViewById(R.id.image_container2);
			mAquery = new AQuery(getContext());
		}

		@Override
		public int getMaxCount() {
			// Limits placement to MAX_COUNT answers.
			return MAX_COUNT;
		}

		@Nullable
		@Override
		protected ViewGroup prepareView(int number, View view, MathematicsAnswer data) {
			ViewGroup resultContainer = mImageContainer1;

			// Grid layout alternates containers: even numbers go to image_container1 and odd to
			// image_container2; column layout always uses the first.
			if (mLayoutType == LayoutType.GRID){
				if (number % 2 == 0) {
					resultContainer = mImageContainer1;
				} else {
					resultContainer = mImageContainer2;
				}
			}

			// An image URL wins over text; AQuery loads it with memory caching off and file
			// caching on.
			if (!TextUtils.isEmpty(data.getImageUrl())){
				ImageView imgView = (ImageView) view.findViewById(R.id.img_image);
				mAquery.id(imgView).image(data.getImageUrl(), false, true);
			} else if (!TextUtils.isEmpty(data.getText())){
				TextView txtView = (TextView) view.findViewById(R.id.txt_text);
				txtView.setText(data.getText());
				// The sub-test flag here is the placer's own, set through setSubTest from
				// onCreateView.
				if (mSubTest){
					txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.text_size_input_answer));
				}
			}

			return resultContainer;
		}
	}
}
