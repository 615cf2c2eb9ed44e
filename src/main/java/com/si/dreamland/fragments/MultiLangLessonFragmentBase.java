/*
 * Adds dialect switching to the lesson screen, handled by a ChangeDialectDelegate and active only
 * when the subclass's isMultiLangEnabled returns true. When it is on, the base view is handed to
 * the delegate, which returns the root to show, and the delegate also gets save-state, resume and
 * pause calls. The topic, page and each element are marked multi-dialect before the base builds
 * its player and again in onStart. A dialect change rebuilds the streaming player, and cancelling
 * the delegate finishes the activity.
 */
package com.si.dreamland.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.si.dreamland.dataobjects.IMultiDialect;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.utils.ChangeDialectDelegate;

public abstract class MultiLangLessonFragmentBase extends LessonFragmentBase implements
        DialogInterface.OnCancelListener, ChangeDialectDelegate.IOnDialectChanged {
    public static final String TAG = MultiLangLessonFragmentBase.class.getSimpleName();

    /**
     * View id of the dialect switch control; subclasses must set it before onCreateView, which
     * looks it up in the root.
     */
    protected int mChangeDialectId = 0;

    private ChangeDialectDelegate mDialectDelegate = new ChangeDialectDelegate();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Listeners are set on every view creation, before the delegate builds its view.
        mDialectDelegate.setCancelListener(this);
        mDialectDelegate.setDialectChangedListener(this);

        View root;
        if (isMultiLangEnabled()) {
            // The base lesson view is built first and then wrapped by the delegate; the returned
            // root is the one shown.
            root = mDialectDelegate.onCreateView(getContext(), super.onCreateView(inflater, container, savedInstanceState),
                    mChangeDialectId, savedInstanceState);
        } else {
            root = super.onCreateView(inflater, container, savedInstanceState);
        }
        // Hides the switch control when multi-language support is off.
        root.findViewById(mChangeDialectId).setVisibility(isMultiLangEnabled()? View.VISIBLE : View.GONE);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (isMultiLangEnabled())
            mDialectDelegate.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The player that super builds plays the chosen dialect's recording.
        if (mTopic != null && isMultiLangEnabled()) {
            ((IMultiDialect)mTopic).setMultiDialect(true);
            ((IMultiDialect)mPage).setMultiDialect(true);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Repeats the flags on topic and page and also sets them on every element; this relies on
        // mLsElements being non-null whenever mTopic is set.
        if (mTopic != null  && isMultiLangEnabled()) {
            ((IMultiDialect)mTopic).setMultiDialect(true);
            ((IMultiDialect)mPage).setMultiDialect(true);
            for (PageElementBase element : mLsElements)
                ((IMultiDialect)element).setMultiDialect(true);
        }
    }

    protected abstract boolean isMultiLangEnabled();

    @Override
    public void onResume() {
        super.onResume();

        if (isMultiLangEnabled())
            mDialectDelegate.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isMultiLangEnabled())
            mDialectDelegate.onPause();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the delegate's dialog closes the whole activity, not only this fragment.
        getActivity().finish();
    }

    @Override
    public void onDialectChanged() {
        // Stops the current playback and resets the button state and icons, then builds a new
        // streaming player from the topic's audio URL as it reads after the change.
        if (mPlayer != null)
            try {
                player_release(true);
            } catch (Exception e) { e.printStackTrace();}

        mPlayer = createInetAudioPlayer(getContext(), mTopic.getAudioUrl(), new LessonFragmentBase.PlayerListener());
    }
}
