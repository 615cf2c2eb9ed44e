/*
 * Hosts a sequence exercise for one page element. newInstance asks SequencesHandlerFactory for a
 * handler bound to the element and this fragment, and returns null when none is made. onCreateView
 * inflates the layout, picks a background and asks the handler to launch its first step, and
 * onResume is forwarded to the handler. If the first step cannot start, the user sees an error
 * toast and the activity goes back shortly after.
 */
package com.si.dreamland.fragments.exercise;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.fragments.NavigationFragment;
import com.si.dreamland.fragments.exercise.sequences.SequenceHandlerBase;
import com.si.dreamland.fragments.exercise.sequences.SequencesHandlerFactory;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.BooksManager;

public class SequencesFragment extends NavigationFragment {
    private final static String TAG = SequencesFragment.class.getSimpleName();
    private static final long EXIT_DELAY = 350;

    private ViewGroup mRootView;
    private PageElementBase mElement;
    private SequenceHandlerBase mSequenceHandler;
    private static final long DIALOG_AUTOCLOSE_TIMEOUT = 1500;

    /**
     * Callers must handle a null result; the element is stored only when a handler exists, so
     * mElement is non-null whenever mSequenceHandler is.
     */
    public static SequencesFragment newInstance(PageElementBase element) {
        SequencesFragment fragment = new SequencesFragment();
        fragment.mSequenceHandler = SequencesHandlerFactory.createHandlerForElement(element, fragment);
        if (fragment.mSequenceHandler == null) {
            fragment = null;
        } else {
            fragment.mElement = element;
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Sets the app locale from the current book before any view of this fragment is inflated.
        BooksManager.getInstance().setAppLocaleToCurrentBook(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;

        // A fragment rebuilt by the system through its no-argument constructor has no handler, so
        // it lands here and shows an empty frame instead of an exercise.
        if (!AppSettings.isInitialized() || (mSequenceHandler == null))
        {
            Log.e( TAG, "Element can't be NULL!!!!!" );
            view = inflater.inflate(R.layout.activity_empty_frame, container, false);
        }
        else
        {
            mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_sequences_layout, container, false);

            // type 24: tests element with its own background
            if (mElement.getTypeId() == 24) {
                // When setBgForTablet returns false the phone background is set instead; other
                // element types get a background only through setBgForTablet.
                if (!setBgForTablet(mRootView, R.drawable.tests_ukr_bg_tablet)) {
                    mRootView.setBackgroundResource(R.drawable.tests_ukr_bg);
                }
            }
            else
                setBgForTablet(mRootView, R.drawable.input_exercise_bg);
            // A false result from launchNextStep means the exercise could not be opened.
            if ((mSequenceHandler == null) || !mSequenceHandler.launchNextStep()) {
                Toast.makeText(getActivity(), R.string.error_open_exercise, Toast.LENGTH_SHORT).show();
                // The back press waits EXIT_DELAY (350 ms) so the toast is shown first, and it
                // checks getActivity because the fragment may already be detached by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if( getActivity() != null )
                                getActivity().onBackPressed();
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }, EXIT_DELAY);
            }
            view = mRootView;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSequenceHandler != null)
            mSequenceHandler.onResume();
    }
}
