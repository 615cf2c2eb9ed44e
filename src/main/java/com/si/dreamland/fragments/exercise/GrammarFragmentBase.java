/*
 * Shows a grammar element: its name, an optional image and four buttons, each for one grammar
 * class, plus a radio choice between the video for working alone and the one with a teacher. A tap
 * looks up the chosen class by the button's tag and plays the matching video. Sales-promo elements
 * go through PathUtils.checkAndShowVideo; all others open YoutubeVideoActivity with the code taken
 * from the URL.
 */
package com.si.dreamland.fragments.exercise;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementGrammar;
import com.si.dreamland.fragments.NavigationFragment;
import com.si.dreamland.utils.PathUtils;

public class GrammarFragmentBase extends NavigationFragment implements View.OnClickListener
{
	@SuppressWarnings("unused")
	private static final String TAG = GrammarFragmentBase.class.getSimpleName();
	
	/**
	 * Set through newInstance and setData; while it is null, onCreateView leaves the layout
	 * unfilled.
	 */
	private PageElementGrammar mElement;
	
	private RadioButton mWorkSingleRb;

	/**
	 * Returns null for any other element type, including null, because instanceof is false for
	 * null.
	 */
	public static GrammarFragmentBase newInstance(PageElementBase element)
	{
		GrammarFragmentBase fragment = null;
		
		if (element instanceof PageElementGrammar) {
			fragment = new GrammarFragmentBase();
			fragment.setData((PageElementGrammar) element);
		}
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_grammar, container, false);
		
		if (mElement != null) {
			mWorkSingleRb = (RadioButton) root.findViewById(R.id.rbWorkSingle);
			// Working alone is the default choice.
			mWorkSingleRb.setChecked(true);
			TextView headerComment = (TextView) root.findViewById(R.id.tvExerciseCaption);
			headerComment.setText(mElement.getName());
			// Buttons are tagged 0 to 3 and read entries by those indexes, so the element needs at
			// least four grammar entries.
			initButton(root, R.id.btnClass1, 0);
			initButton(root, R.id.btnClass2, 1);
			initButton(root, R.id.btnClass3, 2);
			initButton(root, R.id.btnClass4, 3);
			
			if (!TextUtils.isEmpty(mElement.getImageUrl())) {
				AQuery aq = new AQuery(root);
				aq.id(R.id.ivElementIcon).image(mElement.getImageUrl(), false, true);
			}
			else {
				// INVISIBLE rather than GONE, so the icon's space stays in the layout.
				root.findViewById(R.id.ivElementIconContainer).setVisibility(View.INVISIBLE);
			}
		}
		return root;
	}
	
	public void setData(PageElementGrammar data)
	{
		mElement = data;
	}
	
	private void initButton(View root, int btnId, int pos)
	{
		Button button = (Button) root.findViewById(btnId);
		button.setOnClickListener(this);
		button.setTag(Integer.valueOf(pos));
		button.setText(mElement.getGrammars().get(pos).mClassName);
	}

	@Override
	public void onClick(View v)
	{
		// The index is the Integer tag set in initButton.
		Integer grammarIndex = (Integer) v.getTag();
		
		String link;
		// Any state other than mWorkSingleRb checked selects the with-teacher video.
		if (mWorkSingleRb.isChecked()) {
			//только сам
			link = mElement.getGrammars().get(grammarIndex).mVideoNoTeacher;
		}
		else {
			//c тичером
			link = mElement.getGrammars().get(grammarIndex).mVideoWithTeacher;
		}
		
		// Promo elements pass the raw link to PathUtils with a false flag; others pass only the
		// video code extracted by getVideoCodeFromUrl.
		if (mElement.isSalesPromoElement()) {
			PathUtils.checkAndShowVideo(getActivity(), link, false);
		}
		else {
			YoutubeVideoActivity.launchVideoActivity(getActivity(), PageElementBase.getVideoCodeFromUrl(link));
		}
		
	}
}
