/*
 * Shows one lesson page: a list of the page's dictionary elements, a topic title, a video button
 * and two play buttons that share one audio player. The caller passes topic, page and elements
 * through setData before onCreate, which builds a streaming player from the topic's audio URL.
 * onCreateView then inflates the subclass layout, filters and trims the elements and binds the
 * list and buttons. mPlayState records which play button owns the current playback, so a second
 * click on that button stops it and its icon shows the stop drawable while it plays. Playback is
 * reset when it finishes and in onPause.
 */
package com.si.dreamland.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.dataobjects.BookTopic;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.utils.AudioPlayer;
import com.si.dreamland.utils.Constants;
import com.si.dreamland.utils.PathUtils;
import com.si.dreamland.utils.SoundCloudPlayer;
import com.si.dreamland.view.AudioRecorderDialog;
import com.si.dreamland.view.PageElementAdapter;
import com.si.utils.DebugUtils;
import com.si.utils.PermissionUtils;

import java.util.List;
import java.util.Timer;

public abstract class LessonFragmentBase extends NavigationFragment {
    private static final String TAG = LessonFragmentBase.class.getSimpleName();
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to the recording permission
     * request.
     */
    private static final int RECORD_PERMISSION_REQUEST_CODE = 11;

    /**
     * Layout resource that onCreateView inflates; subclasses must assign it in setViewIds, which
     * runs just before inflation.
     */
    protected int mLayouId;
    /**
     * NONE means no button owns playback; THEME is set by the topic button and PAGE by the page
     * button before playing.
     */
    private enum PlayState {NONE, THEME, PAGE};

    /**
     * Set by subclasses in setViewIds: the idle icons of the page and topic play buttons, and the
     * stop icon a button shows while its audio plays.
     */
    protected int mDrawableListenPageId, mDrawableListenTopicId, mDrawableStopId;

    /*UI elements*/
    private TextView mTvTheme = null;
    private ImageView mBtListenTopicImg = null;
    private ImageView mBtListenPageImg = null;
    private ListView mLessonContent = null;
    protected PageElementAdapter mAdapter = null;
    protected View mLessonVideoBtn;

    /*Audios*/
    protected AudioPlayer mPlayer = null;

    /*Data*/
    protected BookTopic mTopic = null;
    protected TopicPage mPage = null;
    protected List<PageElementBase> mLsElements = null;
    private PlayState mPlayState = PlayState.NONE;

    /**
     * Non-null only while the recorder dialog is open; PlayPageListener ignores clicks during that
     * time.
     */
    private Dialog mRecordDialog;

    public LessonFragmentBase() {
        super();
        // NavigationFragment applies this orientation in onStart.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Must run before onCreate. The list is kept by reference, so the filtering and trimming in
     * onCreateView change the caller's list too.
     */
    public void setData(BookTopic topic, TopicPage page, List<PageElementBase> lsElements) {
        mTopic = topic;
        mPage = page;
        mLsElements = lsElements;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The player is built only when page and topic are both set and the topic audio URL is
        // non-empty; otherwise mPlayer stays null.
        if(mPage != null && mTopic != null &&
                !TextUtils.isEmpty(mTopic.getAudioUrl())) {
            mPlayer = createInetAudioPlayer(getActivity(), mTopic.getAudioUrl(), new PlayerListener());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Must come before inflate because it supplies mLayouId.
        setViewIds();

        View rootView = inflater.inflate(mLayouId, container, false);

        // Without a page or element list the raw layout is returned with nothing bound, so the
        // icon fields stay null.
        if (mPage != null && mLsElements != null) {
            mTvTheme = (TextView) rootView.findViewById(R.id.lesson_theme);
            mTvTheme.setText(mTopic.getTopicName());
            mBtListenPageImg = (ImageView) rootView.findViewById(R.id.lesson_btn_listen_page_img);
            rootView.findViewById(R.id.lesson_btn_listen_page).setOnClickListener(new PlayPageListener());

            mBtListenTopicImg = (ImageView) rootView.findViewById(R.id.lesson_record_audio_img);
            rootView.findViewById(R.id.lesson_record_audio).setOnClickListener(new PlayThemeListener());

            //filter all what is not supported
            for (int i = 0; i < mLsElements.size(); ) {
                // i advances only when an element is kept, because a removal shifts the next
                // element into slot i; for [dictionary, other, other, dictionary] this leaves two
                // elements.
                if (!Constants.PageElementType.isDictionary(mLsElements.get(i).getTypeId()))
                    mLsElements.remove(i);
                else
                    ++i;
            }

            //keep at most 40 elements
            while(mLsElements != null && mLsElements.size() > 40) {
                // Removes from the end, so the first 40 elements keep their order; a list of 45
                // loses its last 5.
                mLsElements.remove(mLsElements.size() - 1);
            }

            mAdapter = new PageElementAdapter(getActivity(), R.layout.item_page_element, mLsElements);
            mLessonContent = (ListView) rootView.findViewById(R.id.lesson_content);
            mLessonContent.setVerticalScrollBarEnabled(true);
            mLessonContent.setAdapter(mAdapter);
            mLessonContent.setOnItemClickListener(new ElementClickListener());

            mLessonVideoBtn = rootView.findViewById(R.id.lesson_video);
            // The video button is enabled only when the page has a video URL and is hidden
            // otherwise; the click handler reads the URL again when clicked.
            String videoUrl = mPage.getVideoUrl();

            if(!TextUtils.isEmpty(videoUrl)) {
                mLessonVideoBtn.setEnabled(true);
                mLessonVideoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchVideo(mPage.getVideoUrl());
                    }
                });
            } else {
                mLessonVideoBtn.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    protected abstract void setViewIds();

    @Override
    public void onPause() {
        // Stops playback, clears mPlayState and restores both idle icons before the fragment
        // leaves the foreground.
        player_release(true);

        if(mWifiTimer != null) {
            mWifiTimer.cancel();
            mWifiTimer = null;
        }
        // Dismissing also fires the dialog's dismiss listener; nulling here keeps the field
        // cleared either way.
        if(mRecordDialog != null) {
            mRecordDialog.dismiss();
            mRecordDialog = null;
        }
        super.onPause();
    }

    private Timer mWifiTimer;
    @Override
    public void onResume() {
        super.onResume();
        if(mWifiTimer != null) {
            mWifiTimer.cancel();
        }
    }

    @Override
    public boolean processBackButton() {
        // true tells the caller the back press was handled; elsewhere false is returned, as in
        // NavigationFragment.
        boolean res = false;

        // on the emulator the activity is finished directly
        if (DebugUtils.isEmulator()) {
            getActivity().finish();
            res = true;
        }

        return res;
    }

    /**
     * Used by onCreate and by the dialect-change handler; subclasses can override it to return
     * another AudioPlayer.
     */
    public AudioPlayer createInetAudioPlayer(Context context, String url, AudioPlayer.PlayerListener listener) {
        return new SoundCloudPlayer(context, url, listener);
    }

    protected void launchVideo(String videoUrl) {
        YoutubeVideoActivity.launchVideoActivity(getActivity(), videoUrl);
    }

    /**
     * Replaces mPlayer with a player for a local file found from the topic's audio name; if no
     * path is found it shows a toast with that name and leaves mPlayer unchanged.
     */
    protected void initPromoPlayer() {
        if (mTopic != null && !TextUtils.isEmpty(mTopic.getAudioName())) {
            String audioPathFull = PathUtils.findVideo(mTopic.getAudioName());
            Log.d(TAG, "audio found:" + audioPathFull);

            if(TextUtils.isEmpty(audioPathFull)) {
                Toast.makeText(getActivity(), getText(R.string.audio_not_found) + " - " + mTopic.getAudioName(), Toast.LENGTH_SHORT).show();
            } else {
                mPlayer = new AudioPlayer(getActivity(), AudioPlayer.PlayMode.AUDIO_FROM_PATH, audioPathFull);
                mPlayer.setListener(new PlayerListener());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The recorder opens only for this request code and only when every requested permission
        // was granted; a denial does nothing.
        if (requestCode == RECORD_PERMISSION_REQUEST_CODE && PermissionUtils.isAllGranted(grantResults))
            showRecordDialog();
    }

    private void showRecordDialog() {
        mRecordDialog = new AudioRecorderDialog(getActivity());
        // Clearing the field here lets the page play button respond again once the dialog closes.
        mRecordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mRecordDialog = null;
            }
        });
        mRecordDialog.show();
    }

    /**
     * Stops any playback first, then asks for audio recording and external storage write
     * permissions. When checkAndAskPermissions returns false, the dialog can open only later, from
     * onRequestPermissionsResult.
     */
    private class RecordListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (PlayState.NONE != mPlayState)
                player_play_stop();
            if (PermissionUtils.checkAndAskPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    RECORD_PERMISSION_REQUEST_CODE, true)
                    )
                showRecordDialog();
        }
    }

    /**
     * With cleanState false the icons are still reset but mPlayState is kept, so player_play can
     * keep the owner that the click listener has just set.
     */
    protected void player_release(boolean cleanState) {
        if (mPlayer != null)
            mPlayer.stop();

        Log.d(TAG, "Player stop:" + mPlayState.name());

        if (cleanState)
            mPlayState = PlayState.NONE;

        // The icons are not bound when the fragment was shown without a page.
        if (mBtListenTopicImg == null)
            return;
        mBtListenTopicImg.setImageResource(mDrawableListenTopicId);
        mBtListenPageImg.setImageResource(mDrawableListenPageId);
    }

    private void player_play() {
        // The topic button plays with range 0, 0, while the page button passes the page's own
        // audio start and stop.
        player_play(0, 0);
    }

    private void player_play(int start, int stop) {
        // Releases the previous playback without clearing mPlayState, so switching from one button
        // to the other needs only one click.
        player_release(false);
        if (mPlayer != null) {
            if(mPlayer.play(start, stop)) {
                // Only the button that owns playback gets the stop icon; the other keeps its idle
                // icon from player_release.
                if (mPlayState == PlayState.THEME) {
                    mBtListenTopicImg.setImageResource(mDrawableStopId);
                } else if (mPlayState == PlayState.PAGE) {
                    mBtListenPageImg.setImageResource(mDrawableStopId);
                }
                Log.d(TAG, "Player start:" + mPlayState.name());
            } else {
                // On failure mPlayState keeps the value the listener set, so the next click on
                // that button takes its stop branch.
                Toast.makeText(getActivity(), getString(R.string.error_start_play), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_start_play), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public so the multi-dialect subclass can create it for a rebuilt player; any finish, with or
     * without error, resets state and icons.
     */
    public class PlayerListener implements AudioPlayer.PlayerListener {
        @Override
        public void onPlayerFinished(boolean wasError) {
            if(wasError)
                Toast.makeText(getActivity(), getActivity().getString(R.string.error_start_play), Toast.LENGTH_SHORT).show();
            player_release(true);
        }
    }

    private void player_play_stop() {
        player_play_stop(0, 0);
    }

    private void player_play_stop(int start, int stop) {
        // Stops playback and clears the owner; an exception while stopping is logged and not
        // passed on to the click handler.
        try {
            player_release(true);
        }catch (Exception e){
            Log.e(TAG,"error!",e);
        }
    }

    private class ElementClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Stores the clicked list position on the page as the selected element, then asks the
            // screen manager for the exercise screen with that page.
            mPage.setSelectedElement(position);
            mScreenManager.showScreen(Constants.Screens.EXERCISE_SCREEN, mPage);
        }
    }

    private class PlayThemeListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A second click on the topic button stops playback; if the page audio is playing, the
            // click switches to the topic audio.
            if (PlayState.THEME == mPlayState) {
                player_play_stop();
            } else {
                mPlayState = PlayState.THEME;
                player_play();
            }
        }
    }

    private class PlayPageListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while the recorder dialog is open; otherwise the page button
            // toggles playback of the page's audio range.
            if(mRecordDialog == null) {
                if (PlayState.PAGE == mPlayState) {
                    player_play_stop(mPage.getAudioStart(), mPage.getAudioStop());
                } else {
                    mPlayState = PlayState.PAGE;
                    player_play(mPage.getAudioStart(), mPage.getAudioStop());
                }
            }
        }
    }
}
