/*
 * A scan screen that recognises no codes itself: both hooks return false, leaving every code to
 * the base class, and the current-book label is hidden.
 */
package com.si.dreamland.fragments;

import android.view.View;

import com.si.dreamland.R;
import com.si.dreamland.dataobjects.TopicPage;

public class DefaultCodeScanFragment extends CodeScanFragmentBase {

	@Override
	protected boolean onBgCodeProcess(String code) {
		return false;
	}

	@Override
	protected boolean onPostProcess(TopicPage page) {
		return false;
	}

	@Override
	protected void initUI(View rootView) {
		rootView.findViewById(R.id.scanner_current_book).setVisibility(View.GONE);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_codes_scan;
	}
}
