/*
 * Lays out a topic page as up to five balloon buttons and routes their clicks. onCreateView picks
 * one of the subclass's layouts from the page's element count. A one-shot pre-draw listener then
 * binds the elements to the subclass's button ids and gives every button the widest measured width
 * and the smallest text size. One shared click listener lets the subclass handle a click first,
 * then opens an exercise screen, an audio player, a recorder or a video depending on the type id.
 * The player and recorder share the single mAudioDialog slot, and onPause closes whichever is
 * open.
 */
package com.si.dreamland.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.AudioPlayer.PlayMode;
import com.si.dreamland.utils.Constants;
import com.si.dreamland.view.AudioPlayerDialog;
import com.si.dreamland.view.AudioRecorderDialog;
import com.si.dreamland.view.BalloonButton;
import com.si.utils.DebugUtils;
import com.si.utils.PermissionUtils;
import com.si.utils.UiUtils;

/**
 * Base class for topic pages, that use 'pseudo 3D bubbles' as buttons
 */
public abstract class BalloonFragmentBaseOld extends NavigationFragment {

    private static final String TAG = BalloonFragmentBaseOld.class.getSimpleName();

    /**
     * Set through setData before the view is created; while it is still null, onCreateView shows
     * an empty frame.
     */
    private TopicPage mPage = null;
    /**
     * One instance serves every balloon and reads the element from the clicked button's tag.
     */
    private BalloonClickListener mBalloonClickListener = new BalloonClickListener();
    /** Minimal text size from all topic buttons */
    private float mMinTextSize = 999999;
    /** Maximum button width from all topic buttons */
    private int mMaxWidth = 0;

    /**
     * Holds whichever player or recorder dialog is open, or null; every show method checks it
     * first, so a second dialog is never stacked on the first.
     */
    private Dialog mAudioDialog;
    /**
     * Number of balloons the chosen layout offers, from 1 to 5; initBalloons binds no more
     * elements than this.
     */
    private int mMaxBalloons;
    /** Root view for current page */
    private View mRootView;
    private int[] mLayouts;

    public BalloonFragmentBaseOld() {
        super();
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void setData(TopicPage page) {
        mPage = page;
    }

    /**
     * Must return the layouts for 1, 2, 3, 4 and 5 balloons in that order; onCreateView indexes it
     * by balloon count minus one, so a page with five or more elements needs all five entries.
     */
    protected abstract int[] getLayouts();

    /**
     * Button view ids in balloon order; initBalloons reads one entry per bound element, so the
     * array needs at least mMaxBalloons ids and each must name a BalloonButton in the chosen
     * layout.
     */
    protected abstract int[] getButtonsIds();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mLayouts = getLayouts();
        // An unready AppSettings, no page from setData or no layouts all fall back to an empty
        // frame instead of failing.
        if (!AppSettings.isInitialized() || mPage == null || mLayouts == null || mLayouts.length < 1) {
            Log.e(TAG, "Page can't be NULL!!!!!");

            // Show an empty frame instead of the page
            return inflater.inflate(R.layout.activity_empty_frame, container, false);
        }

        mLayouts = getLayouts();
        // The layout index is the element count minus one, capped at the last entry: 3 elements
        // pick mLayouts[2] with 3 balloons, 7 elements pick mLayouts[4] with 5 balloons so
        // elements after the fifth get no button, and 0 or 1 element keeps mLayouts[0].
        int layout = mLayouts[0];
        mMaxBalloons = 1;
        int elemCount = mPage.getElements().size();
        if (elemCount == 2) {
            layout = mLayouts[1];
            mMaxBalloons = 2;
        } else if (elemCount == 3) {
            layout = mLayouts[2];
            mMaxBalloons = 3;
        } else if (elemCount == 4) {
            layout = mLayouts[3];
            mMaxBalloons = 4;
        } else if(elemCount >= 5) {
            layout = mLayouts[4];
            mMaxBalloons = 5;
        }
        mRootView = inflater.inflate(layout, container, false);
        // Buttons are bound just before the first draw, after layout has run, so getMeasuredWidth
        // returns real widths for the width matching in initBalloons.
        mRootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                initBalloons(mRootView);
                // Removing the listener makes the binding run once, where otherwise every redraw
                // would rebind and resize the buttons; returning true lets the frame draw.
                mRootView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        return mRootView;
    }

    @Override
    public boolean processBackButton() {
        // On an emulator, back closes the whole activity; elsewhere false is returned, so the back
        // press is left to other handling.
        boolean processed = false;
        if (DebugUtils.isEmulator()) {
            getActivity().finish();
            processed = true;
        }
        return processed;
    }

    @Override
    public void onPause() {
        // The field is cleared as well as the dialog dismissed, so a fresh dialog can be created
        // when the user comes back.
        if (mAudioDialog != null) {
            mAudioDialog.dismiss();
            mAudioDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // 11 is the request code the click listener passes with the record and storage
            // permissions; the recorder opens only if every requested permission was granted.
            case 11:
                boolean result = PermissionUtils.isAllGranted(grantResults);
                if (result) {
                    showRecordDialog();
                }
                break;
            default:
                break;
        }
    }

    public static boolean isAudioElement(PageElementBase elem) {
        // Needs both type id 4 and a non-empty audio URL, so a type-4 element without a URL is not
        // treated as audio.
        return elem != null && elem.getTypeId() == 4 && !TextUtils.isEmpty(elem.getAudioUrl());
    }

    private void initBalloons(View root) {
        int[] ids = getButtonsIds();
        int i = 0;

        // The first pass binds each element to its button and records the largest measured width
        // and the smallest text size across them.
        for ( ; i < mMaxBalloons && i < mPage.getElements().size(); i++) {
            initBalloon(root, ids[i], mPage.getElements().get(i));
        }

        // The second pass applies those extremes so every balloon matches: widths 120 and 150 with
        // sizes 30 and 24 make both buttons 150 wide with size 24.
        for (i = 0; i < mMaxBalloons && i < mPage.getElements().size(); i++) {
            BalloonButton button = (BalloonButton) root.findViewById(ids[i]);
            button.setWidth(mMaxWidth);
            button.setTextSize(mMinTextSize);
        }

    }

    /**
     * Protected so subclasses can change how a button looks. The checks run in order, so an
     * element matched by a type id keeps that icon even if it also has video or audio, and video
     * wins over audio. Anything unmatched gets the no-video icon, and type 14 uses one icon on
     * phones and tablets alike.
     */
    protected void initButton(BalloonButton button, PageElementBase pgElement) {
        button.setText(pgElement.getName());
        boolean isTablet = UiUtils.isTabletDevice(getActivity());
        if (pgElement.getTypeId() == 3) {
            if (isTablet) {
                button.setIcon(R.drawable.mail_tablet);
            } else {
                button.setIcon(R.drawable.mail);
            }
        } else if (pgElement.getTypeId() == 6 || pgElement.getTypeId() == 7) {
            if (isTablet) {
                button.setIcon(R.drawable.math_icon_tablet);
            } else {
                button.setIcon(R.drawable.math_icon);
            }
        } else if (pgElement.getTypeId() == 8) {
            if (isTablet) {
                button.setIcon(R.drawable.sentences_tablet);
            } else {
                button.setIcon(R.drawable.sentences);
            }
        } else if (pgElement.getTypeId() == 9) {
            if (isTablet) {
                button.setIcon(R.drawable.insert_word_tablet);
            } else {
                button.setIcon(R.drawable.insert_word);
            }
        } else if (pgElement.getTypeId() == 11 ||
                pgElement.getTypeId() == 13) {
            if (isTablet) {
                button.setIcon(R.drawable.icon_link_tablet);
            } else {
                button.setIcon(R.drawable.icon_link);
            }
        } else if (pgElement.getTypeId() == 12 || pgElement.getTypeId() == 10) {
            if (isTablet) {
                button.setIcon(R.drawable.icon_tests_tablet);
            } else {
                button.setIcon(R.drawable.icon_tests);
            }
        } else if (pgElement.hasVideo()) {
            if (isTablet) {
                button.setIcon(R.drawable.video_tablet);
            } else {
                button.setIcon(R.drawable.video);
            }
        } else if (isAudioElement(pgElement)) {
            if (isTablet) {
                button.setIcon(R.drawable.melody_tablet);
            } else {
                button.setIcon(R.drawable.melody);
            }
        } else if (pgElement.getTypeId() == 5) {
            if (isTablet) {
                button.setIcon(R.drawable.clock_tablet);
            } else {
                button.setIcon(R.drawable.clock);
            }
        } else if (pgElement.getTypeId() == 14) {
            button.setIcon(R.drawable.icon_check_yourself);
        } else if (isTablet) {
            button.setIcon(R.drawable.no_video_tablet);
        } else {
            button.setIcon(R.drawable.no_video);
        }
    }

    private void initBalloon(View root, int balloonFrameId, PageElementBase element) {
        BalloonButton button;
        button = (BalloonButton) root.findViewById(balloonFrameId);
        initButton(button, element);
        // The element is stored in the tag so that the shared click listener can recover it.
        button.setTag(element);
        button.setOnClickListener(mBalloonClickListener);
        // mMinTextSize starts at 999999 and mMaxWidth at 0, so the first button normally sets
        // both.
        if (mMinTextSize > button.getTextSize()) {
            mMinTextSize = button.getTextSize();
        }
        if (mMaxWidth < button.getMeasuredWidth()) {
            mMaxWidth = button.getMeasuredWidth();
        }
    }

    private class BalloonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Views without a PageElementBase tag are ignored.
            if (v.getTag() != null && v.getTag() instanceof PageElementBase) {
                PageElementBase pageElement = (PageElementBase) v.getTag();
                // The subclass sees the click first, and returning true consumes it and skips the
                // built-in handling.
                if (processButtonClicked(pageElement)) {
                    return;
                }
                // These type ids open the exercise screen, or show an error toast when isEmpty is
                // true; in either case no later branch runs.
                if (pageElement.getTypeId() == 3
                        || pageElement.getTypeId() == 8
                        || pageElement.getTypeId() == 5
                        || pageElement.getTypeId() == 9
                        || pageElement.getTypeId() == 11
                        || pageElement.getTypeId() == 13
                        || pageElement.getTypeId() == 12
                        || pageElement.getTypeId() == 10
                        || pageElement.getTypeId() == 6
                        || pageElement.getTypeId() == 7) {
                    if (pageElement.isEmpty() == false) {
                        mScreenManager.showScreen(Constants.Screens.EXERCISE_SCREEN, pageElement);
                    } else {
                        Toast.makeText(getActivity(), getActivity().getText(R.string.error_no_video_on_page), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // The remaining cases are tried in this order: audio, type 14 recording, then
                // video. An element that matches none of them does nothing.
                if (isAudioElement(pageElement)) {
                    showPlayAudioDialog(pageElement);
                } else
                if (pageElement.getTypeId() == 14) {
                    // When the check returns true the recorder opens at once; otherwise
                    // onRequestPermissionsResult opens it later under request code 11.
                    if (PermissionUtils.checkAndAskPermissions(BalloonFragmentBaseOld.this.getActivity(), new String[] {
                            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 11, true)) {
                        showRecordDialog();
                    }
                } else if (pageElement.hasVideo()) {
                    YoutubeVideoActivity.launchVideoActivity(getActivity(), pageElement.getVideoUrl());
                }
            }
        }
    }

    protected abstract boolean processButtonClicked(PageElementBase element);

    /**
     * Does nothing while another dialog is open, and an empty URL shows an error toast instead of
     * a player.
     */
    protected void showPlayAudioDialog(String url, PlayMode mode) {
        if (mAudioDialog == null) {
            if (!TextUtils.isEmpty(url)) {
                mAudioDialog = new AudioPlayerDialog(getActivity(), url, mode);
                // The dismiss listener clears mAudioDialog so that a later click can open a new
                // dialog.
                mAudioDialog.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        closePlayAudioDialog();
                    }
                });
                mAudioDialog.show();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.error_start_play), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The element variant always plays in SoundCloud mode.
     */
    private void showPlayAudioDialog(PageElementBase element) {
        if (mAudioDialog == null) {
            if (!TextUtils.isEmpty(element.getAudioUrl())) {
                showPlayAudioDialog(element.getAudioUrl(), PlayMode.AUDIO_FROM_SOUNDCLOUD);
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.error_start_play), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void closePlayAudioDialog() {
        if (mAudioDialog != null) {
            mAudioDialog.dismiss();
            mAudioDialog = null;
        }
    }

    /**
     * Uses the same mAudioDialog slot as the player, so the recorder does not open while a player
     * is showing; its dismiss listener frees the slot.
     */
    private void showRecordDialog() {
        if (mAudioDialog == null) {
            mAudioDialog = new AudioRecorderDialog(getActivity());
            mAudioDialog.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    mAudioDialog = null;
                }
            });
            mAudioDialog.show();
        }
    }
}
