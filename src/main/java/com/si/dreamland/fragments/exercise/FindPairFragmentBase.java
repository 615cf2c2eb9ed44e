/*
 * Runs a landscape matching exercise. The left column shows one side of each pair (for type 13 it
 * is hidden and a picture per item is shown instead); the right column holds the other sides in
 * shuffled rows. The learner taps right-hand words in the order of the left column. mCurrentPos is
 * the shared cursor: during setup it counts built rows, afterwards it indexes the pair being
 * asked, and reaching the item count shows the result dialog, on a match and again on resume. Each
 * pair is identified by its MatchItem object, stored as the tag on both views and cleared from the
 * right view once matched.
 */
package com.si.dreamland.fragments.exercise;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.si.dreamland.R;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementMatchPair;
import com.si.dreamland.fragments.NavigationFragment;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.view.ExerciseResultDialog;

import java.util.Locale;

public class FindPairFragmentBase extends NavigationFragment
{
	/**
	 * Set only by newInstance; when null, onCreateView returns the bare layout.
	 */
	private PageElementMatchPair mPageElement;
	
	private TextView[] mFirsWords;
	private TextView[] mSecondWords;
	private ImageView mImage;
	
	/**
	 * Stays at -1 until initExercise runs; since -1 never equals an item count, onResume cannot
	 * report completion early.
	 */
	private int mCurrentPos = -1;
	private ExerciseResultDialog mResultDialog;
	private WordClickListener mWordClickListener = new WordClickListener();
	
	/**
	 * The right-hand view last marked red for a wrong tap; the next tap, right or wrong, restores
	 * its normal background.
	 */
	private View mCurrentErrorView;
	
	public FindPairFragmentBase()
	{
		super();
		mResultDialog = new ExerciseResultDialog();
		setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * Returns null for a null element or one that is not a PageElementMatchPair.
	 */
	public static FindPairFragmentBase newInstance(PageElementBase element)
	{
		FindPairFragmentBase fpf = null;
		
		if ((element != null) && (element instanceof PageElementMatchPair)) {
			fpf = new FindPairFragmentBase();
			fpf.mPageElement = (PageElementMatchPair) element;
		}
		
		return fpf;
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Switches the app locale to the current book on attach, before onCreateView inflates the
		// layout.
		BooksManager.getInstance().setAppLocaleToCurrentBook(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_find_pair_exercise, container, false);
		
		// The exercise is built only for a non-empty item list.
		if ((mPageElement != null) && (mPageElement.getItems().size() != 0)) {
			setBgForTablet(root, R.drawable.quarevel_bg_landscape_tablet);
			initExercise(inflater, root);
		}
		
		return root;
	}
	
	@Override
	public void onPause()
	{
		mResultDialog.onPause();
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		//показываем результат, если упражнение уже пройдено
		if (mPageElement != null && mCurrentPos == mPageElement.getItems().size()) {
			processFinish();
		}
	}

	private void initExercise(LayoutInflater inflater, View root)
	{
		ViewGroup exerciseContent = (ViewGroup) root.findViewById(R.id.exercise_content);
		mImage = (ImageView) root.findViewById(R.id.exercise_image);

		// For type id 11 in COMPLETE_SENTENCE mode the pair wrapper is stretched to full width
		// with the dimension-based margins.
		if (mPageElement != null && mPageElement.getMode() == PageElementMatchPair.COMPLETE_SENTENCE && mPageElement.getTypeId() == 11) {
			//расширяем пары по всему фрагменту
			View wrapper = root.findViewById(R.id.exercise_content_wrapper);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wrapper.getLayoutParams();
			params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			int verticalSpace = getResources().getDimensionPixelSize(R.dimen.pair_container_vertical_margin);
			int horizontalSpace = getResources().getDimensionPixelSize(R.dimen.pair_container_horizontal_margin);
			params.setMargins(horizontalSpace, verticalSpace, horizontalSpace, verticalSpace);
			wrapper.setLayoutParams(params);
		}

		if (mPageElement.getTypeId() == 13) {
			mImage.setVisibility(View.VISIBLE);
		}
		
		// Both arrays are sized to the item count; addInitPair writes at index mCurrentPos, so the
		// counter must advance once per row.
		mFirsWords = new TextView[mPageElement.getItems().size()];
		mSecondWords = new TextView[mPageElement.getItems().size()];
		
		mCurrentPos = 0;
		for (PageElementMatchPair.MatchItem elem : mPageElement.getItems()) {
			addInitPair(inflater, exerciseContent, elem);
			mCurrentPos++;
		}
		
		//перемешиваем правые слова
		DragWordsFragmentBase.WordUtils.shuffle(mSecondWords);
		// The view objects were shuffled, so giving slot k the text and tag of item k places that
		// answer in a random row.
		mCurrentPos = 0;
		while (mCurrentPos < mPageElement.getItems().size()) {
			if (mPageElement.getTypeId() == 13) 
				mSecondWords[mCurrentPos].setText(mPageElement.getItems().get(mCurrentPos).mWord);
			else 
				mSecondWords[mCurrentPos].setText(mPageElement.getItems().get(mCurrentPos).mWord2);
			mSecondWords[mCurrentPos].setTag(mPageElement.getItems().get(mCurrentPos));
			mCurrentPos++;
		}
		
		// The cursor is reset so the first pair is asked.
		mCurrentPos = 0;
		prepareCurrentPair();
	}

	/**
	 * The left view is tagged with its pair; for type 13 it is INVISIBLE, keeping its space. The
	 * right view gets only the click listener here, since its text and tag are set after the
	 * shuffle.
	 */
	private void addInitPair(LayoutInflater inflater, ViewGroup parent, PageElementMatchPair.MatchItem wordPair)
	{
		View view = inflater.inflate(R.layout.item_find_pair, parent, false);
		TextView txt = (TextView) view.findViewById(R.id.tvWord1);
		txt.setTag(wordPair);
		mFirsWords[mCurrentPos] = txt;
		if (mPageElement.getTypeId() == 13) {
			txt.setVisibility(View.INVISIBLE);
		}
		else {
			txt.setText(wordPair.mWord1);
		}
		
		txt = (TextView) view.findViewById(R.id.tvWord2);
		txt.setOnClickListener(mWordClickListener);
		mSecondWords[mCurrentPos] = txt;
		
		parent.addView(view);
	}
	
	private void processFinish()
	{
		mResultDialog.showResult(getActivity(), BooksManager.getInstance().getLocalizedStr(getContext(), R.string.fine).toUpperCase(Locale.getDefault()), true);
	}
	
	/**
	 * Type 13 loads the current item's image into exercise_image through AQuery; other types
	 * highlight the current left word with setSelected.
	 */
	private void prepareCurrentPair()
	{
		if (mPageElement.getTypeId() == 13) {
			AQuery aImg = new AQuery(mImage);
			aImg.id(R.id.exercise_image).image(mPageElement.getItems().get(mCurrentPos).mImage, false, true);
		}
		else {
			mFirsWords[mCurrentPos].setSelected(true);
		}
	}
	
	private class WordClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			//ищем в списке
			if (v.getTag() != null) {
				// The tags are compared by reference: only the right view holding the same
				// MatchItem object as the current left word is correct. Matched views have a null
				// tag, so taps on them are ignored.
				if (v.getTag() == mFirsWords[mCurrentPos].getTag()) {
					//правильное
					v.setBackgroundResource(R.drawable.green_rounded2_beveled_grey_drawable_selector);
					v.setTag(null);
					mFirsWords[mCurrentPos].setSelected(false);
					mCurrentPos++;
					if (mCurrentErrorView != null) {
						mCurrentErrorView.setBackgroundResource(R.drawable.white_blue_rounded2_beveled_grey_drawable_selector);
						mCurrentErrorView = null;
					}
					
					// The last match finishes the exercise; any other match moves on to the next
					// pair.
					if (mCurrentPos == mPageElement.getItems().size()) {
						processFinish();
					}
					else {
						prepareCurrentPair();
					}
				}
				else {
					//обходим состояние выделеннного элемента
					if (mCurrentErrorView != null) {
						mCurrentErrorView.setBackgroundResource(R.drawable.white_blue_rounded2_beveled_grey_drawable_selector);
					}
					// The wrong view is remembered so the next tap can restore its background.
					mCurrentErrorView = v;
					mCurrentErrorView.setBackgroundResource(R.drawable.red_rounded2_beveled_grey_drawable_selector);
				}
			}
		}
	}
}
