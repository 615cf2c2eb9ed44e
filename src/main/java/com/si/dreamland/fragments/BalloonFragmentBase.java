/*
 * Shows a page's elements as a vertical column of balloon buttons, one per element up to
 * getMaxBalloons, inside the layout's balloons container; when the last book has stats entries, a
 * stats button follows them. onCreateView builds the buttons, then a one-time pre-draw pass styles
 * them and copies the first balloon's text size onto the stats button. The stats button starts
 * invisible. onResume starts a background count of the book's stats, and the button is shown only
 * when that count is positive, while onPause cancels the count and closes any open dialog. A click
 * goes first to the subclass's processButtonClicked; otherwise it is routed by element type to the
 * exercise screen, an audio player, the stats dialog, a voice recorder or a video player. setData
 * must be called before the view is created.
 */
package com.si.dreamland.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.database.StatService;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.AudioPlayer;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.utils.Constants;
import com.si.dreamland.view.AudioPlayerDialog;
import com.si.dreamland.view.AudioRecorderDialog;
import com.si.dreamland.view.BalloonButton;
import com.si.dreamland.view.StatsCountDialogUtil;
import com.si.utils.DebugUtils;
import com.si.utils.PermissionUtils;
import com.si.utils.UiUtils;

/**
 * Fragment which shows the elements of the current page as a column of {@link BalloonButton}s.
 * The page is passed with {@link #setData(TopicPage)}, the layout is {@link #getLayoutId()}.
 *
 * @see BalloonButton
 */
public abstract class BalloonFragmentBase extends NavigationFragment {

    private static final String TAG = BalloonFragmentBase.class.getSimpleName();
    /**
     * The stats button is offered only when the book's stats entry count exceeds this value, that
     * is, when it is at least 1.
     */
    private static final int MIN_STAT_ENTRIES = 0;

    /**
     * Set through setData before onCreateView runs; when it is null the fragment shows an empty
     * frame.
     */
    private TopicPage mPage=null;
    /**
     * Read once per view creation, so initBalloons, createBalloon and the pre-draw pass all use
     * the same limit.
     */
    private int mMaxBalloons;
    private BalloonClickListener mBalloonClickListener = new BalloonClickListener();
    /**
     * The balloon at index i gets view id i + 100, and the stats button gets element count + 100;
     * for example, 3 elements give balloons 100, 101 and 102 and a stats button 103, and these ids
     * are later looked up with findViewById.
     */
    private static final int BALLOONS_IDS_BASE = 100;
    private ViewGroup mRootView;
    private float mMinTextSize = 999999;
    private int mMaxWidth = 0;
    /**
     * Non-null while a count is pending, which stops onResume from starting a second task.
     */
    private StatsTask mHasStatsTask;
    private TextView mStatsBtn;
    private StatsCountDialogUtil mStatsCountDialogUtil;
    /**
     * Holds either the audio player dialog or the recorder dialog; only one can be open, because
     * each show method returns early while this is set.
     */
    private Dialog mAudioDialog;

    public BalloonFragmentBase() {
        // Requests portrait orientation through the inherited setter.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     *
     * @param page - should contains {@link PageElementBase} objects
     *
     * @see TopicPage
     */
    public void setData(TopicPage page){
        mPage = page;
    }

    /**
     *
     * @return can be limited by more than one styles, for example ["pink","violet"] - every next
     * control automatically change style to next from the style array
     */
    protected String[] getStyles(){
        // Styles are applied cyclically by balloon index, so the sixth balloon (index 5) wraps
        // back to "pink".
        return new String[]{"pink","violet","red","blue","aqua"};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Any missing input falls back to an empty frame, and none of the fields below are set on
        // that path.
        if(!AppSettings.isInitialized() ||  mPage==null
                || mPage.getElements()==null || getStyles()==null || getStyles().length<1){

            Log.e(TAG,  "Page can't be NULL!!!!!");
            return inflater.inflate(R.layout.activity_empty_frame, container, false);
        }

        mMaxBalloons = getMaxBalloons();

        mRootView = (ViewGroup) inflater
                .inflate(getLayoutId(),container, false);


        setBgForTablet(mRootView,R.drawable.balloons_bg_tablet);

        initBalloons();

        // Runs once, just before the first draw, to apply styles and then size the stats button
        // text.
        mRootView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        for (int i = 0; i < mMaxBalloons && i < mPage.getElements().size(); ++i) {

                            BalloonButton control = (BalloonButton) mRootView.findViewById((i + BALLOONS_IDS_BASE));

                            // For example, with the five default styles, index 7 takes 7 % 5 = 2,
                            // which is "red".
                            String style = getStyles()[i % getStyles().length];

                            control.setStyle(new BalloonButton.Style(style,getActivity()));
                            control.requestLayout();

                        }

                        if(mStatsBtn!=null){

                            // The stats button's text size is copied from the first balloon 30 ms
                            // after this pass; if that balloon is absent, the scaled text size
                            // dimension is used instead.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    BalloonButton control = (BalloonButton) mRootView.findViewById(BALLOONS_IDS_BASE);

                                    float textSize = getResources().getDimensionPixelSize(R.dimen.text_size_scaled);
                                    if(control!=null){
                                        textSize = control.getTextSize();

                                    }
                                    Log.e(TAG,"Set stats text size:"+textSize);

                                    mStatsBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
                                    mStatsBtn.invalidate();
                                    mStatsBtn.requestLayout();

                                }
                            },30);
                        }

                        // Removing the listener makes this pass run only once, and returning true
                        // lets the frame draw.
                        mRootView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });

        return mRootView;
    }



    /**
     *
     * @return layout resource of the fragment, by default R.layout.fragment_balloons
     */
    protected int getLayoutId(){
      return R.layout.fragment_balloons;
    };

    /**
     *
     * @return by default the number of elements of the current page,
     * may be overridden to limit the maximum amount of balloons
     */
    protected int getMaxBalloons(){
        // Returns 0 when no page is set; otherwise every element gets a balloon.
        return mPage==null?0:mPage.getElements().size();
    };


    /**
     *
     * @return the displayed page
     */
    protected TopicPage getPage(){
        return mPage;
    }


    /**
     * Creates up to {@link #getMaxBalloons()} {@link BalloonButton}s and, if the current book has
     * stats entries, a hidden stats button after them.
     */
    protected void initBalloons() {

        LinearLayout mainContainer =
                ((LinearLayout)mRootView.findViewById(R.id.balloons_container));

        // Both bounds apply, so a limit above the element count cannot index past the list.
        for (int i = 0; i < mMaxBalloons && i < mPage.getElements().size(); ++i) {

            PageElementBase subPage = mPage.getElements().get(i);
            createBalloon(mainContainer, i, subPage);

        }



        BookDescription currBook = BooksManager.getInstance().getLastBook();
        // Uses the same condition onResume uses to start the stats task, so the task has a button
        // to show.
        if(currBook!=null && currBook.getStatsEntries()>MIN_STAT_ENTRIES && mPage.getElements().size()>0) {

            // This pseudo-element, stored as the button's tag, lets the shared click listener send
            // clicks to the stats dialog.
            PageElementBase statsElement = new PageElementBase();
            // 1000 marks the stats pseudo-element
            statsElement.setTypeId(1000);
            statsElement.setName(BooksManager.getInstance().getLocalizedStr(getContext(),R.string.result));

            mStatsBtn = new TextView(getActivity());
            // The id follows the element count rather than mMaxBalloons; StatsTask.onPostExecute
            // looks up this same id.
            mStatsBtn.setId(mPage.getElements().size()+BALLOONS_IDS_BASE);

            int buttonWidth = getResources().getDimensionPixelSize(R.dimen.balloons_width);
            int buttonHeight = getResources().getDimensionPixelSize(R.dimen.balloons_height);

            int balloonVerticalMargin = getResources().getDimensionPixelSize(R.dimen.balloons_vertical_margin);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth,buttonHeight);

            // Takes the same double bottom margin that the final balloon gets.
            params.setMargins(0,0,0,balloonVerticalMargin*2);

            mStatsBtn.setLayoutParams(params);

            mStatsBtn.setText(BooksManager.getInstance().getLocalizedStr(getContext(),R.string.result));
            mStatsBtn.setGravity(Gravity.CENTER);
            mStatsBtn.setTextColor(getResources().getColor(R.color.white_text));
            mStatsBtn.setTypeface(null,Typeface.BOLD);

            mainContainer.addView(mStatsBtn);

            // A starting text size only; the pre-draw pass replaces it with the first balloon's
            // size.
            mStatsBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.custom_button_min_text_size));

            mStatsBtn.setTag(statsElement);
            mStatsBtn.setOnClickListener(mBalloonClickListener);
            mStatsBtn.setBackgroundResource(R.drawable.stats_btn_selector);
            // Stays hidden until StatsTask finds at least one stats record.
            mStatsBtn.setVisibility(View.INVISIBLE);

        }

        mRootView.requestLayout();
    }

    /**
     * Sets the caption and the icon of a balloon according to the element type.
     *
     * @param control - balloon to set up
     * @param pgElement - page element shown by the balloon
     */
    protected void initButton(BalloonButton control, PageElementBase pgElement){

        // Type 18 shows the localized test caption on one line instead of the element name.
        if(pgElement.getTypeId()==18){
            control.setText(getString(
                    R.string.test_caption).replace("\n"," "));
        }else {

            control.setText(pgElement.getName());
        }

        boolean isTablet  = UiUtils.isTabletDevice(getActivity());

        // The icon comes from the first branch that matches, so type checks win over hasVideo and
        // the audio check: an element of a listed type that also has video keeps its type icon.
        // Each branch picks a tablet variant on tablets, except type 14.
        if(pgElement.getTypeId()==6 || pgElement.getTypeId()==7){
            if(isTablet)
                control.setIcon(R.drawable.math_icon_tablet);
            else
                control.setIcon(R.drawable.math_icon);
        }
        else if(pgElement.getTypeId()==3) {
            if(isTablet)
                control.setIcon(R.drawable.mail_tablet);
            else
                control.setIcon(R.drawable.mail);
        }
        else if(pgElement.getTypeId()==8) {
            if(isTablet)
                control.setIcon(R.drawable.sentences_tablet);
            else
                control.setIcon(R.drawable.sentences);
        }
        else if(pgElement.getTypeId()==9) {
            if(isTablet)
                control.setIcon(R.drawable.insert_word_tablet);
            else
                control.setIcon(R.drawable.insert_word);
        }
        else if(pgElement.getTypeId()==11
                || pgElement.getTypeId()==13) {
            if(isTablet)
                control.setIcon(R.drawable.icon_link_tablet);
            else
                control.setIcon(R.drawable.icon_link);
        }else if(pgElement.getTypeId()==12
                || pgElement.getTypeId()==18
                || pgElement.getTypeId()==10
                || pgElement.getTypeId()==20
                || pgElement.getTypeId()==22) {

            if(isTablet)
                control.setIcon(R.drawable.icon_tests_tablet);
            else
                control.setIcon(R.drawable.icon_tests);
        }
        else if(pgElement.hasVideo()){

            if(isTablet)
                control.setIcon(R.drawable.video_tablet);
            else
                control.setIcon(R.drawable.video);
        }
        else if(isAudioElement(pgElement)){
            if(isTablet)
                control.setIcon(R.drawable.melody_tablet);
            else
                control.setIcon(R.drawable.melody);
        }
        else if(pgElement.getTypeId()==5) {
            if(isTablet)
                control.setIcon(R.drawable.clock_tablet);
            else
                control.setIcon(R.drawable.clock);
        }
        else if(pgElement.getTypeId()==14) {
            control.setIcon(R.drawable.icon_check_yourself);
        }
        else if(pgElement.getTypeId()==1000) {
            control.setIcon(android.R.color.transparent);
            control.setVisibility(View.INVISIBLE);

        }else {
            if(isTablet)
                control.setIcon(R.drawable.no_video_tablet);
            else
                control.setIcon(R.drawable.no_video);
        }

    }

    /**
     *
     * Generates a single {@link BalloonButton} and sets it up with
     * {@link #initButton(BalloonButton, PageElementBase)}
     *
     * @param parentLayout  - layout for insert balloon
     * @param position - pos
     * @param pgElement - page element shown by the balloon
     */
    private void createBalloon(LinearLayout parentLayout, int position, PageElementBase pgElement) {

        BalloonButton control = new BalloonButton(getActivity());
        control.setId(position + BALLOONS_IDS_BASE);

        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.balloons_width);
        int buttonHeight = getResources().getDimensionPixelSize(R.dimen.balloons_height);

        int balloonVerticalMargin = getResources().getDimensionPixelSize(R.dimen.balloons_vertical_margin);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth,buttonHeight);

        // The first balloon gets a double top margin and the balloon at index mMaxBalloons - 1 a
        // double bottom margin; a single balloon takes only the first-balloon margins.
        if(position ==0) {
            params.setMargins(0,balloonVerticalMargin*2,0,balloonVerticalMargin);
        } else if(position==mMaxBalloons-1) {
            params.setMargins(0,0,0,balloonVerticalMargin*2);

        } else {
            params.setMargins(0,0,0,balloonVerticalMargin);
        }

        control.setLayoutParams(params);

        parentLayout.addView(control);

        initButton(control, pgElement);

        control.setTextSize(getResources().getDimension(R.dimen.custom_button_default_text_size));

        // The tag carries the element to BalloonClickListener.
        control.setTag(pgElement);
        control.setOnClickListener(mBalloonClickListener);

    }

    /**
     * Subclass hook that runs before the default routing; returning true consumes the click.
     */
    protected abstract boolean processButtonClicked(PageElementBase pgElement);

    protected class BalloonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {

            // Views whose tag is not a page element are ignored.
            if(view.getTag()!=null && view.getTag() instanceof PageElementBase){

                PageElementBase pgElement = (PageElementBase)view.getTag();

                if(processButtonClicked(pgElement))
                    return;

                // The listed types open the exercise screen with the element, or show a toast when
                // the element reports itself empty.
                if(pgElement.getTypeId()==3
                        || pgElement.getTypeId()==5
                        || pgElement.getTypeId()==6
                        || pgElement.getTypeId()==7
                        || pgElement.getTypeId()==8
                        || pgElement.getTypeId()==9
                        || pgElement.getTypeId()==11
                        || pgElement.getTypeId()==10
                        || pgElement.getTypeId()==12
                        || pgElement.getTypeId()==13
                        || pgElement.getTypeId()==18
                        || pgElement.getTypeId()==20
                        || pgElement.getTypeId()==22
                        || pgElement.getTypeId()==24
                        || pgElement.getTypeId()==25) {

                    if (!pgElement.isEmpty()) {

                        mScreenManager.showScreen(Constants.Screens.EXERCISE_SCREEN, pgElement);
                    }
                    else {

                        Toast.makeText(getActivity(), getActivity().getText(R.string.error_no_video_on_page), Toast.LENGTH_LONG).show();
                    }
                }
                else if (isAudioElement(pgElement)){
                    showPlayAudioDialog(pgElement);
                } else if (pgElement.getTypeId() == 1000) {
                    // Kept in a field so onPause can close the dialog; each click creates a new
                    // one.
                    mStatsCountDialogUtil = new StatsCountDialogUtil(getContext());
                    mStatsCountDialogUtil.createInputSequenceStatsDialog();
                } else if (pgElement.getTypeId() == 14) {
                    // Request code 11 matches onRequestPermissionsResult: when the permissions are
                    // already granted the recorder opens at once, otherwise it opens from that
                    // callback once all are granted.
                    String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (PermissionUtils.checkAndAskPermissions(getActivity(), permissions, 11, true)) {
                        showRecordDialog();
                    }

                } else if(pgElement.hasVideo()){
                    YoutubeVideoActivity.launchVideoActivity(getActivity(), pgElement.getVideoUrl());
                }

            }
        }
    }

    /**
     * Does nothing while any dialog is open, including the recorder, and shows a short toast when
     * the path is empty.
     */
    protected void showPlayAudioDialog(String audioUrlOrFilePath, AudioPlayer.PlayMode playMode) {
        if (mAudioDialog != null) {
            return;
        }
        if (TextUtils.isEmpty(audioUrlOrFilePath)) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_start_play), Toast.LENGTH_SHORT).show();
            return;
        }
        mAudioDialog = new AudioPlayerDialog(getActivity(), audioUrlOrFilePath, playMode);
        // Dismissal clears mAudioDialog, so the next click can open a new dialog.
        mAudioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                closePlayAudioDialog();
            }
        });
        mAudioDialog.show();
    }

    /**
     * Plays the element's audio URL in SoundCloud mode.
     */
    private void showPlayAudioDialog(PageElementBase pageElement) {
        if (mAudioDialog != null) {
            return;
        }
        if (TextUtils.isEmpty(pageElement.getAudioUrl())) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_start_play), Toast.LENGTH_SHORT).show();
            return;
        }

        showPlayAudioDialog(pageElement.getAudioUrl(), AudioPlayer.PlayMode.AUDIO_FROM_SOUNDCLOUD);
    }

    @Override
    public boolean processBackButton() {

        // On an emulator, back finishes the whole activity; elsewhere, returning false leaves back
        // handling to the caller.
        if (DebugUtils.isEmulator()) {

            getActivity().finish();
            return true;

        }
        return false;
    }

    @Override
    public void onPause() {

        // Dialogs and the pending count are released here, so none outlive the paused fragment.
        closePlayAudioDialog();

        if(mStatsCountDialogUtil!=null){
            mStatsCountDialogUtil.closeDialog();
            mStatsCountDialogUtil = null;
        }

        if(mHasStatsTask!=null){
            // cancel(false) does not interrupt the background query, but a cancelled AsyncTask
            // skips onPostExecute; clearing the field lets onResume start a new count.
            mHasStatsTask.cancel(false);
            mHasStatsTask = null;
        }
        super.onPause();
    }

    private void closePlayAudioDialog() {
        if (mAudioDialog != null) {
            mAudioDialog.dismiss();
            mAudioDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        BookDescription currBook = BooksManager.getInstance().getLastBook();
        // Starts a count only when initBalloons' condition for the stats button holds and no count
        // is pending.
        if(currBook!=null && currBook.getStatsEntries()>MIN_STAT_ENTRIES && mPage!=null && mPage.getElements()!=null
                && mPage.getElements().size()>0  && mHasStatsTask==null) {
            Log.e(TAG, "onResume, starting task");
            mHasStatsTask = new StatsTask();
            mHasStatsTask.execute();
        }
    }

    private class StatsTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Integer... params) {
            Log.e(TAG,"task started bg");
            // The database work runs on the task's background thread.
            StatService statService = AppSettings.getDatabaseManager().getStatService();

             BookDescription currBook = BooksManager.getInstance().getLastBook();

            int result = 0;

            try {
                statService.open();

                // Any failure while opening or querying, including a missing last book, leaves the
                // result at 0, so the button stays hidden.
                result = statService.getAllStatsForBook(currBook.getBookId()).size();

            } catch (Exception e) {
                Log.e(TAG, "Error when Stat count",e);

            } finally {
                // Close errors are ignored, so they cannot replace the computed count.
                try {
                    statService.close();
                } catch (Exception e) {
                }
            }

            Log.d(TAG,"task result:"+result);
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            Log.e(TAG,"task result post:"+result);

            if(result>0) {
                try {
                    // Looks up the button by the same id initBalloons gave it; if the lookup
                    // fails, the exception is caught and printed.
                    int statBtnId = mPage.getElements().size()+BALLOONS_IDS_BASE;
                    View btn = mRootView.findViewById(statBtnId);


                    btn.setVisibility(View.VISIBLE);
                    Log.d(TAG,"Button visible:"+result);

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

        }
    }

    public static boolean isAudioElement(PageElementBase pageElement) {
        // Null-safe; both initButton and the click listener treat type 4 as audio.
        return pageElement != null && pageElement.getTypeId() == 4;
    }

    private void showRecordDialog() {
        // Opens only when no dialog is showing, and its dismissal just clears the field.
        if (mAudioDialog ==  null) {
            mAudioDialog = new AudioRecorderDialog(getContext(), true);

            mAudioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mAudioDialog = null;
                }
            });

            mAudioDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request 11, made by the click listener, opens the recorder, and only when every
        // permission was granted.
        if (requestCode == 11 && PermissionUtils.isAllGranted(grantResults)) {
            showRecordDialog();
        }
    }
}
