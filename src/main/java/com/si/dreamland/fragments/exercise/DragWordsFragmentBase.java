/*
 * Runs landscape word-dragging exercises. The shared layout (a drag area, a divider and a result
 * banner) is built here, while word creation and game rules are left to subclasses through
 * abstract hooks. The page element travels in the fragment arguments and is read lazily.
 * onCreateView finds the views, wires an optional audio instruction player and calls
 * initExerciseViews. onViewCreated then builds the DragWordsHelper and starts the exercise, whose
 * logic runs from a posted Runnable. When checkingCondition holds, checkIsSuccess shows a success
 * or repeat banner; success may leave the page, and failure lets the subclass reset through
 * onFail.
 */
package com.si.dreamland.fragments.exercise;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.doffman.dragarea.DragArea;
import com.si.dreamland.R;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.fragments.NavigationFragment;
import com.si.dreamland.utils.AudioPlayer;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.utils.DragNDropHelper;
import com.si.dreamland.utils.DragWordsHelper;
import com.si.dreamland.utils.SoundCloudPlayer;
import com.si.utils.UiUtils;

import java.util.Locale;
import java.util.Random;

public abstract class DragWordsFragmentBase extends NavigationFragment
{
	public static final String TAG = DragWordsFragmentBase.class.getSimpleName();
	
	/**
	 * Bundle key under which init stores the serialized page element and getPageElement reads it
	 * back.
	 */
	private static final String KEY_PAGE_ELEMENT = "elm";
	
	protected DragArea mContainer;
	protected TextView mTxtResult;
	protected ViewGroup mResultContainer;
	protected View mDivider;
	protected DragWordsHelper.LinearZone mDestinationZone;
	protected DragWordsHelper.LinearZone mSourceZone;
	
	protected DragNDropHelper mDragNDropImpl;
	protected DragWordsHelper mDragWordsHelper;
	
	protected Handler mHandler;
	protected View mListenButton;
	
	/**
	 * Stays null unless the page element has an audio URL, so every use checks it first.
	 */
	protected AudioPlayer mPlayerInstruction = null;
	
	private PlayHintClickListener mPlayHintListener;
	/**
	 * Filled by subclasses; getTextHeight reads element 0, so the array must be non-empty before
	 * setupDividerPosition runs.
	 */
	protected TextView[] mTextViewWords;
	
	protected PageElementBase mPageElement;
	
	private LinearLayout.LayoutParams mDefLinearLayoutParams;
	
	public DragWordsFragmentBase()
	{
		setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * Keeps the element in the arguments rather than a field, so the framework still has it when
	 * it recreates the fragment; call it right after construction.
	 */
	public final void init(PageElementBase pageElement)
	{
		Bundle data = new Bundle();
		data.putSerializable(KEY_PAGE_ELEMENT, pageElement);
		setArguments(data);
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_sentence_exercise, container, false);

		mContainer = (DragArea) root.findViewById(R.id.sentence_container);
		mDivider = root.findViewById(R.id.divider);
		mTxtResult = (TextView) root.findViewById(R.id.txt_result);
		mResultContainer = (ViewGroup) root.findViewById(R.id.result_container);
		
		setBgForTablet(root, R.drawable.quarevel_bg_landscape_tablet);
		
		mHandler = new Handler();
		mDragNDropImpl = new DragNDropHelper(mContainer);

		// The listen button and player exist only when an audio URL is present; otherwise
		// mListenButton stays null and clearAndStartExercise never shows it.
		if ((getPageElement() != null) && (!TextUtils.isEmpty(getPageElement().getAudioUrl()))) {
			mListenButton = root.findViewById(R.id.btn_audio_hint);
			mPlayHintListener = new PlayHintClickListener();
			mListenButton.setOnClickListener(mPlayHintListener);

			// When playback ends, an error also raises a localized toast (any exception while
			// building it is printed and ignored); in both cases stopPlayingHeader resets the
			// button.
			mPlayerInstruction = new SoundCloudPlayer(getActivity(), getPageElement().getAudioUrl(), new AudioPlayer.PlayerListener() {
				@Override
				public void onPlayerFinished(boolean isError)
				{
					if (isError) {
						try {
							Toast.makeText(getActivity(), BooksManager.getInstance().getLocalizedStr(DragWordsFragmentBase.this.getContext(),
									R.string.error_start_play), Toast.LENGTH_SHORT).show();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					stopPlayingHeader();
				}
				
			});
		}
		
		// Runs after the base views are found, because subclasses add their word views into
		// mContainer.
		initExerciseViews();
		
		return root;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		//рисуем заного слова
		if (mDragWordsHelper != null)
			mDragWordsHelper.update();
	}	
	
	@Override
	public boolean processBackButton()
	{
		// Back is consumed only to stop a playing instruction; returning false lets the caller
		// handle the press normally.
		if (mPlayerInstruction != null && mPlayerInstruction.getState() == AudioPlayer.PlayState.PLAYING) {
			stopPlayingHeader();
			return true;
		}
		return false;
	}
	
	@Override
	public void onPause()
	{
		if (mPlayerInstruction != null && mPlayerInstruction.getState() == AudioPlayer.PlayState.PLAYING)
			stopPlayingHeader();
		
		super.onPause();
	}
	
	public PageElementBase getPageElement()
	{
		// Read once from the arguments and cached, so init must have been called before the first
		// access.
		if (mPageElement == null)
			mPageElement = (PageElementBase) getArguments().getSerializable(KEY_PAGE_ELEMENT);
		
		return mPageElement;
	}
	
	protected abstract void initExerciseViews();
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Built here because it needs mDragNDropImpl from onCreateView; the first run passes false
		// so the audio hint plays automatically.
		mDragWordsHelper = new DragWordsHelper(mDragNDropImpl);
		clearAndStartExercise(false);
	}

	protected abstract void launchExerciseLogic();
	
	protected void clearAndStartExercise(final boolean isRepeat)
	{
		// Removes every TextView child, while other children such as the divider stay. After a
		// removal i is not advanced, because the next child shifts into that index. Example:
		// [divider, w1, w2] skips the divider (i=1), removes w1, then removes w2, and the loop
		// stops once one child remains.
		if (isRepeat) {
			//чистим все TextView и заодно они уничтожаются
			
			int i = 0;
			while (mContainer.getChildCount() > 1) {
				if (mContainer.getChildAt(i) instanceof TextView) {
					mContainer.removeViewAt(i);
					continue;
				}
				i++;
			}
			
			initExerciseViews();
		}
			
		// Queued on the main-thread handler instead of running inline, so it runs after the
		// current message finishes.
		mHandler.post(new Runnable() {
			
			@Override
			public void run()
			{
				try {
					launchExerciseLogic();
					//показываем кнопку плаейра
					if (mListenButton != null) {
						mListenButton.setVisibility(View.VISIBLE);
						// Only the first run auto-plays, 500 ms after the button appears, by
						// calling the same listener a tap would use; repeats wait for the user.
						if (!isRepeat)
							mHandler.postDelayed(new Runnable() {
								
								@Override
								public void run()
								{
									// start play
									mPlayHintListener.onClick(mListenButton);
								}
							}, 500);
					}
				}
				catch (Exception e) {
					// An exception from the subclass logic is printed and swallowed, leaving the
					// exercise as it stands.
					e.printStackTrace();
				}
			}
		});
		
	}
	
	/**
	 * Toggles playback. When not playing it starts the player and switches to the playing icon
	 * only if play() returns true; while playing it stops.
	 */
	private class PlayHintClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (mPlayerInstruction != null) {
				if (mPlayerInstruction.getState() != AudioPlayer.PlayState.PLAYING) {
					if (mPlayerInstruction.play())
						mListenButton.setBackgroundResource(R.drawable.words_instruct_playing);
				}
				else {
					stopPlayingHeader();
				}
			}
		}
	}
	
	/**
	 * Every word is added with the one shared params object from getDefaultLayoutParams.
	 */
	protected void displayTextViews(TextView[] textViews)
	{
		LinearLayout.LayoutParams layoutParams = this.getDefaultLayoutParams();
		
		for (TextView txtView : textViews) {
			mContainer.addView(txtView, layoutParams);
		}
	}

	/**
	 * Built once and reused: wrap-content size with equal left and right margins from the
	 * sentences_word_margin dimension.
	 */
	protected LinearLayout.LayoutParams getDefaultLayoutParams()
	{
		if (mDefLinearLayoutParams == null) {
			mDefLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = getResources().getDimensionPixelSize(R.dimen.sentences_word_margin);
			mDefLinearLayoutParams.leftMargin = margin;
			mDefLinearLayoutParams.rightMargin = margin;
		}
		return mDefLinearLayoutParams;
	}
	
	/**
	 * Does nothing until checkingCondition is true; the verdict comes from isSuccess as it stands
	 * 500 ms later, not at call time.
	 */
	protected void checkIsSuccess()
	{
		if (checkingCondition()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					if (isSuccess()) {
						doSuccess();
					}
					else {
						doFail();
					}
				}
			}, 500);
		}
	}
	
	protected abstract boolean checkingCondition();
	
	protected abstract boolean isSuccess();
	
	/**
	 * Shows the upper-cased localized banner and stops the audio. Only when onSuccess returns true
	 * does it leave the page through a back press 1500 ms later, skipped if the fragment is
	 * detached by then.
	 */
	protected void doSuccess()
	{
		mResultContainer.setVisibility(View.VISIBLE);
		mResultContainer.bringToFront();
		mTxtResult.setText(BooksManager.getInstance().getLocalizedStr(getContext(), R.string.fine).toUpperCase(Locale.getDefault()));
		stopPlayingHeader();
		if (onSuccess()) {
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run()
				{
					if (getActivity() != null)
						getActivity().onBackPressed();
				}
			}, 1500);
		}
	}
	
	/**
	 * After 1500 ms, if still attached, the subclass undoes the attempt in onFail, the helper
	 * redraws the words and the banner slides away.
	 */
	protected void doFail()
	{
		mResultContainer.setVisibility(View.VISIBLE);
		mResultContainer.bringToFront();
		mTxtResult.setText(BooksManager.getInstance().getLocalizedStr(getContext(), R.string.repeat).toUpperCase(Locale.getDefault()));
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run()
			{
				if (getActivity() != null) {
					onFail();
					mDragWordsHelper.update();
					hideResultContainer();
				}
			}
		}, 1500);
	}
	
	protected abstract boolean onSuccess();
	
	protected abstract void onFail();
	
	protected void hideResultContainer()
	{
		// ABSOLUTE values are pixels, so the banner slides 300 px down over 300 ms. A view
		// animation does not move the view itself, so it is hidden only when the animation ends.
		TranslateAnimation trAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0,
	            Animation.ABSOLUTE, 300);
		trAnimation.setDuration(300);
		trAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation)
			{
				mResultContainer.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation){}
			
			@Override
			public void onAnimationStart(Animation animation){}
		});
		mResultContainer.startAnimation(trAnimation);
	}
	
	/**
	 * Helpers for word exercises: inflating word views, cycling colours and shuffling arrays.
	 */
	public static class WordUtils
	{
		private Context mContext;
		
		public WordUtils(Context context)
		{
			this.mContext = context;
		}
		
		/**
		 * Four ARGB colours handed out in turn by nextColor.
		 */
		protected int mColors[] = new int[] {
				0xffff0000,
				0xffffff00,
				0xff888888,
				0xffff00ff };
		
		private int mCurrentColor = 0;
		
		public TextView createWord(String word)
		{
			TextView txtView = (TextView) View.inflate(mContext, R.layout.item_sentences_text, null);
			// The word is trimmed of surrounding whitespace before display.
			txtView.setText(word.trim());
			return txtView;
		}
		
		/**
		 * Returns the colours in order and wraps around: indexes 0, 1, 2, 3, then 0 again.
		 */
		public int nextColor()
		{
			int res = mColors[mCurrentColor];
			mCurrentColor++;
			if (mCurrentColor >= mColors.length) {
				mCurrentColor = 0;
			}
			return res;
		}
		
		/**
		 * At step i it swaps slot i with a uniformly chosen slot from i to the end. Example: for
		 * length 3, step 0 picks among 0..2, step 1 among 1..2, and step 2 swaps with itself. An
		 * empty array is left untouched, and each call uses a fresh Random.
		 */
		public static <T> void shuffle(T[] array)
		{
			Random rnd = new Random();
			for (int i = 0; i < array.length; i++) {
				int posSwap = rnd.nextInt(array.length - i);
				swap(array, i, i + posSwap);
			}
		}
		
		private static <T> void swap(T[] array, int el1pos, int el2pos)
		{
			T tmp = array[el1pos];
			array[el1pos] = array[el2pos];
			array[el2pos] = tmp;
		}
	}

	protected int getTextHeight()
	{
		// Measured height of the first word; it is 0 until that view has been laid out.
		return mTextViewWords[0].getHeight(); 
	}
	
	protected void setupDividerPosition(int countWordsInSourceZone)
	{
		// A count of 0 is treated as 1. Example: screen height 1000 and text height 50 give 60 px
		// per row, so 3 words put the divider at 800 - 180 = 620.
		int wordsInSourceZone = countWordsInSourceZone == 0 ? 1 : countWordsInSourceZone; 
		int newYPos = ((int) (UiUtils.getScreenHeight(getActivity()) * 0.8)) - ((int) (getTextHeight() * 1.2)) * wordsInSourceZone;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mDivider.getLayoutParams();
		int oldYPos = params.topMargin;
		// The new margin is stored before any animation; if the divider is already moving, only
		// the stored margin changes and no new animation starts.
		params.topMargin = newYPos;
		if (mDivider.getTag() == null) // divider isn't animating now
			DragWordsHelper.moveView(mDivider, params.leftMargin, oldYPos, params.leftMargin, newYPos, DragWordsHelper.TRANSLATE_ANIMATION);
	}

	/**
	 * mListenButton is set together with mPlayerInstruction, so the null check on the player also
	 * covers the button.
	 */
	private void stopPlayingHeader()
	{
		if (mPlayerInstruction != null) {
			mPlayerInstruction.stop();
			mListenButton.setBackgroundResource(R.drawable.words_instr_replay_selector);
		}
	}
	
}
