/*
 * A base fragment for a dictionary-style exercise page. It shows one element of a TopicPage with
 * its name, icon, a video button, a listen button for the element's audio, and a word list in one
 * or three columns, plus a footer that records the user's voice and plays it back. Subclasses
 * supply every layout, view and drawable id through setViewIds, which onCreateView calls before
 * inflating. setPage must run before onCreate and onCreateView, or most setup is skipped. Two
 * players share the screen: mPlayerHeader for the element audio and mPlayer for the recording.
 * Starting one stops the other, while mRecorder and mHasAudio decide what a footer tap does.
 */
package com.si.dreamland.fragments.exercise;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.fragments.NavigationFragment;
import com.si.dreamland.utils.AudioPlayer;
import com.si.dreamland.utils.DialogUtils;
import com.si.dreamland.utils.PathUtils;
import com.si.dreamland.utils.SoundCloudPlayer;
import com.si.dreamland.view.PageElementAdapter;
import com.si.utils.DebugUtils;
import com.si.utils.PermissionUtils;
import com.si.utils.SINetworkReachability;
import com.si.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;

public abstract class DictionaryFragmentBase extends NavigationFragment {
    private static final String TAG = DictionaryFragmentBase.class.getSimpleName();
    private static final int DIVIDER_HEIGHT_DP = 1;
    private static final int DIVIDER_VERTICAL_MARGIN_DP = 5;
    /**
     * Screen width in dp below which the word list falls back to a single column: 320 dp gives one
     * column, 321 dp gives three.
     */
    private static final int WIDTH_FOR_TREE_COLUMNS_DP = 321;
    /**
     * Regex for a literal '=', so "a=b=c=d" splits into four entries; the word list code reads
     * them in order.
     */
    private static final String WORDS_DIVIDER_EXPRESSION = "\\=";

    /**
     * Matched in onRequestPermissionsResult to tell this fragment's microphone and storage request
     * apart from others.
     */
    private static final int PERMISSION_REQUEST_CODE = 11;

    private TextView mTvTheme = null;
    private ImageView mCheckYourselfImg = null;
    private TextView mCheckBtnCaption;

    /**
     * Path of the temporary recording, set only in onCreate when a page exists, used as the
     * recorder's output file and the playback source, and deleted in onDestroy.
     */
    private String mFileName = null;

    private MediaRecorder mRecorder = null;
    private AudioPlayer mPlayer = null;

    protected TopicPage mPage = null;
    protected PageElementBase mElement = null;
    private AudioPlayer mPlayerHeader = null;

    private View mListenButton;
    private ImageView mListenButtonImg;
    private View mSecondHeader;

    /**
     * True for 1500 ms after header audio starts; while set, onRecord ignores footer taps so a
     * recording cannot start over the element audio.
     */
    private boolean mPlaying = false;
    private LinearLayout mExerciseContent;

    protected void setPage(TopicPage page) {
        mPage = page;
    }

    /**
     * These ids are all zero until setViewIds runs, so nothing may read them before onCreateView.
     */
    protected int mElementHeaderContainerId;
    protected int mElementIconContainerId;
    protected int mElementContentContainerId;

    protected int mImgElementIconId;
    protected int mTextViewElementNameId;
    protected int mExerciseHeaderId;
    protected int mTextViewTopicId;
    protected int mImgCheckYourselfId;
    protected int mTextViewCheckYourselfId;

    protected int mLayoutId;
    protected int mStubHeaderId;
    protected int mWordSingleContentLayoutId;
    protected int mWordGroupContentLayoutId;
    protected int mTextViewWordEnId;
    protected int mTextViewTrancriptionId;
    protected int mTextViewWordRuId;
    protected int mColorDividerId;
    protected int mBtnListenId;
    protected int mBtnShowVideoId;
    protected int mBtnListenImageId;
    protected int mTextViewWordSingleId;
    protected int mDrawableAudioSelectorId;
    protected int mDrawableStopSelectorId;
    protected int mDrawableRecordSelectorId;
    protected int mDrawableRecordActiveSelectorId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Without a page no recording path or player is made, so mPlayer stays null and
        // startPlaying takes its failure branch.
        if (mPage != null) {
            mFileName = PathUtils.getTempRecordFilePath(getContext());
            mPlayer = new AudioPlayer(getActivity(), AudioPlayer.PlayMode.AUDIO_FROM_PATH, mFileName);
            mPlayer.setListener(new DictionaryFragmentBase.PlayerListener());
        }
    }

    protected abstract void setViewIds();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come first: mLayoutId and every id used below are only set by the subclass here.
        setViewIds();

        View rootView = inflater.inflate(mLayoutId, container, false);
        if (mPage != null) {
            // getSelectedElement is an index into getElements; mElement is then read by all three
            // init steps below, so they rely on it being set.
            mElement = mPage.getElements().get(mPage.getSelectedElement());
            mTvTheme = (TextView) rootView.findViewById(mTextViewTopicId);
            mTvTheme.setText(mPage.getTopic().getTopicName());

            final View footer = rootView.findViewById(R.id.exercise_footer);
            // The whole footer acts as one toggle; mRecordPlayListener picks record, stop or play
            // from the current state.
            footer.setOnClickListener(mRecordPlayListener);
            mCheckBtnCaption = (TextView) rootView.findViewById(mTextViewCheckYourselfId);
            mCheckYourselfImg = (ImageView) rootView.findViewById(mImgCheckYourselfId);
            resizeElementHeader(rootView);
            initListenButton(rootView);
            initWordsList(rootView, inflater);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Removes the temporary recording when the fragment goes away; any exception is only
        // printed so super.onDestroy still runs.
        if (!TextUtils.isEmpty(mFileName)) {
            try {
                File tmpAudio = new File(mFileName);
                tmpAudio.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSecondHeader != null) {
            // Keeps the element header drawn in its pressed state each time the fragment comes
            // back.
            mSecondHeader.setPressed(true);
        }
    }

    private void addContentDivider(float density) {
        View divider = new View(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                UiUtils.dpToPx(density, DIVIDER_HEIGHT_DP));
        lp.setMargins(0, UiUtils.dpToPx(density, DIVIDER_VERTICAL_MARGIN_DP),
                0, UiUtils.dpToPx(density, DIVIDER_VERTICAL_MARGIN_DP));
        divider.setBackgroundColor(getResources().getColor(mColorDividerId));
        divider.setLayoutParams(lp);
        mExerciseContent.addView(divider);
    }


    private void resizeElementHeader(View rootView) {
        // Kept in a field so onResume can mark it pressed again.
        mSecondHeader = rootView.findViewById(mElementHeaderContainerId);
        //data holder to mimic listView
        PageElementAdapter.ViewHolder holder = new PageElementAdapter.ViewHolder();
        holder.btGoToYouTube = (Button) rootView.findViewById(mBtnShowVideoId);
        holder.ivIcon = (ImageView) rootView.findViewById(mImgElementIconId);
        holder.tvText = (TextView) rootView.findViewById(mTextViewElementNameId);
        holder.iconHolder = rootView.findViewById(mElementIconContainerId);
        holder.tvText.setText(mElement.getName());
        holder.btGoToYouTube.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Promo elements hand the URL to
                                                        // PathUtils.checkAndShowVideo; other elements need
                                                        // Wi-Fi, except on an emulator, before launchVideo
                                                        // runs, otherwise only a toast is shown.
                                                        if (mElement.isSalesPromoElement()) {
                                                            PathUtils.checkAndShowVideo(getActivity(), mElement.getVideoUrl(), false);
                                                        } else {
                                                            if (!SINetworkReachability.isWifiEnabled() && !DebugUtils.isEmulator()) {
                                                                Toast.makeText(getActivity(), DialogUtils.getNoInetForYoutubeMsg(getActivity()), Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                launchVideo(mElement.getVideoUrl());
                                                            }
                                                        }
                                                    }
                                                }
        );
        mSecondHeader.setSelected(true);
        // With no remembered height PageElementAdapter sizes the header from scratch; otherwise
        // PageElementAdapter.lastHeight is applied to the outer header container, if the layout
        // has one, and to the element header, so both take that shared height.
        if (PageElementAdapter.lastHeight == null) {
            PageElementAdapter.setPageElementSize(mSecondHeader, null, holder);
        } else {
            View headContainer = rootView.findViewById(mExerciseHeaderId);
            if (headContainer != null) {
                headContainer.getLayoutParams().height = PageElementAdapter.lastHeight;
                headContainer.requestLayout();
            }
            mSecondHeader.getLayoutParams().height = PageElementAdapter.lastHeight;
            PageElementAdapter.setPageElementSize(mSecondHeader, mSecondHeader.getLayoutParams(), holder);
        }
        // For promo elements getId is used directly as a drawable resource; other elements load
        // their image URL through AQuery with the file cache on and the memory cache off, and keep
        // the layout's icon when the URL is empty.
        if (mElement.isSalesPromoElement()) {
            holder.ivIcon.setImageResource(mElement.getId());
        } else {
            if (!TextUtils.isEmpty(mElement.getImageUrl())) {
                AQuery aq = new AQuery(rootView);
                final boolean memCache = false;
                final boolean fileCache = true;
                aq.id(mImgElementIconId).image(mElement.getImageUrl(), memCache, fileCache);
            }
        }
    }

    protected void launchVideo(String videoUrl) {
        YoutubeVideoActivity.launchVideoActivity(getActivity(), videoUrl);
    }

    /**
     * Returns true for every promo element that has an audio URL, even when the file is not found
     * (then the listen button is hidden and mPlayerHeader stays null); false tells
     * initListenButton to try network audio instead.
     */
    protected boolean initPromoPlayer() {
        boolean result = false;
        if (mElement != null && mElement.isSalesPromoElement() && !TextUtils.isEmpty(mElement.getAudioUrl())) {
            // An empty result means no local file matched the element's audio URL.
            String audioPathFull = PathUtils.findVideo(mElement.getAudioUrl());
            Log.d(TAG, "audio found:" + audioPathFull);
            if (TextUtils.isEmpty(audioPathFull)) {
                Toast.makeText(getActivity(), getText(R.string.audio_not_found) + " - " + mElement.getAudioUrl(), Toast.LENGTH_SHORT).show();
                mListenButton.setVisibility(View.GONE);
            } else {
                mPlayerHeader = new AudioPlayer(getActivity(), AudioPlayer.PlayMode.AUDIO_FROM_PATH, audioPathFull);
                mPlayerHeader.setListener(new DictionaryFragmentBase.PlayerHeaderListener());
            }
            result = true;
        }
        return result;
    }

    private void initListenButton(View rootView) {
        mListenButton = rootView.findViewById(mBtnListenId);
        mListenButtonImg = (ImageView) rootView.findViewById(mBtnListenImageId);
        mListenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If header audio is idle, recording playback and any running recording are
                // stopped first; stopRecording(true) keeps the partial recording playable. Only
                // when play() succeeds does the record lock start and the icon switch to stop. A
                // second tap while playing stops it.
                if (mPlayerHeader != null) {
                    if (mPlayerHeader.getState() != AudioPlayer.PlayState.PLAYING) {
                        if (mPlayer != null) {
                            if (mPlayer.getState() == AudioPlayer.PlayState.PLAYING) {
                                stopPlaying();
                            }
                        }
                        if (mRecorder != null) {
                            stopRecording(true);
                        }
                        if (mPlayerHeader.play()) {
                            lockRecordTemporarily();
                            mListenButtonImg.setImageResource(mDrawableStopSelectorId);
                        }
                    } else {
                        stopPlayingHeader();
                    }
                }
            }
        });

        // Fallback for non-promo elements: an audio URL gets a network player; no URL hides the
        // button, so mPlayerHeader stays null and the click handler does nothing.
        if (!initPromoPlayer()) {
            if (mElement != null && !TextUtils.isEmpty(mElement.getAudioUrl())) {
                mPlayerHeader = createInetAudioPlayer(getActivity(), mElement.getAudioUrl(), new DictionaryFragmentBase.PlayerHeaderListener());
            } else {
                mListenButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Public factory, so a subclass can return another AudioPlayer; the listener passed in
     * receives the finish callback.
     */
    public AudioPlayer createInetAudioPlayer(final Context context, String url, final AudioPlayer.PlayerListener pl) {
        return new SoundCloudPlayer(context, url, pl);
    }

    /**
     * Also restores the listen icon, which is why both listeners and onPause route through here.
     */
    private void stopPlayingHeader() {
        if (mPlayerHeader != null) {
            mPlayerHeader.stop();
            mListenButtonImg.setImageResource(mDrawableAudioSelectorId);
        }
    }

    /**
     * The Handler binds to the calling thread's looper, which is the UI thread for click handlers.
     * Each call posts its own runnable, so two taps 1000 ms apart clear the flag 1500 ms after the
     * first tap.
     */
    private void lockRecordTemporarily() {
        mPlaying = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mPlaying = false;
            }
        }, 1500);
    }

    private void initWordsList(View rootView, LayoutInflater inflater) {
        mExerciseContent = (LinearLayout) rootView.findViewById(mElementContentContainerId);
        // With no words the content container keeps whatever the layout declared.
        if (!TextUtils.isEmpty(mElement.getWords())) {
            mExerciseContent.removeAllViews();
            String[] wordsArray = mElement.getWords().split(WORDS_DIVIDER_EXPRESSION);
            int screenWidthDP = UiUtils.getScreenWidthDP(getActivity());
            Log.d(TAG, "screenWidthDP:" + screenWidthDP);
            if (screenWidthDP < WIDTH_FOR_TREE_COLUMNS_DP) {
                addWordsOneColumn(inflater, wordsArray);
            } else {
                addWordsThreeColumns(inflater, wordsArray);
            }
        }
    }

    /**
     * Entries are taken in triples: the first goes to mTextViewWordEnId, the second to
     * mTextViewTrancriptionId and the third to mTextViewWordRuId. A triple whose first entry
     * starts with '!' is a heading: it and the next two entries are shown by addWordsOneColumn
     * instead. For "a,b,c,!d,e,f", a, b and c fill one row; "!d" becomes "d" with e and f in a
     * single-column block; e and f then find groupView null and are not shown again.
     */
    private void addWordsThreeColumns(LayoutInflater inflater, String[] wordsArray) {
        int count = 0;
        View groupView = null;
        final float density = UiUtils.calculateScreenDensity(getActivity());
        int dividerCount = 0;
        boolean wasDivider = false;
        for (String word : wordsArray) {
            TextView text = null;
            switch (count % 3) {
                case 0:
                    // The '!' check runs only at positions that are multiples of three; a '!'
                    // entry elsewhere is shown with its mark.
                    if (word.trim().startsWith("!")) {
                        word = word.trim();
                        word = word.substring(1, word.length());
                        ArrayList<String> groupArray = new ArrayList<String>();
                        groupArray.add(word);
                        int arrSize = 1;
                        if (count + 1 < wordsArray.length) {
                            groupArray.add(wordsArray[count + 1]);
                            ++arrSize;
                        }
                        if (count + 2 < wordsArray.length) {
                            groupArray.add(wordsArray[count + 2]);
                            ++arrSize;
                        }

                        // Sized to the entries actually collected, so a heading near the end of
                        // the list, with only one or two entries after it, gives a shorter block.
                        String[] arr = new String[arrSize];
                        // A divider precedes a heading block unless it is the first entry or one
                        // was just added, so two dividers never stack.
                        if (count != 0 && !wasDivider) {
                            addContentDivider(density);
                        }
                        addWordsOneColumn(inflater, groupArray.toArray(arr));
                        wasDivider = true;
                        break;
                    } else {
                        groupView = inflater.inflate(mWordGroupContentLayoutId, mExerciseContent, false);
                        text = (TextView) groupView.findViewById(mTextViewWordEnId);
                    }
                    wasDivider = false;
                    break;
                case 1:
                    if (groupView != null) {
                        text = (TextView) groupView.findViewById(mTextViewTrancriptionId);
                    }
                    break;
                case 2:
                    if (groupView != null) {
                        text = (TextView) groupView.findViewById(mTextViewWordRuId);
                    }
                    break;
                default:
                    Log.e(TAG, "Error, we shouldn't be here");
            }
            if (groupView != null) {
                // text is non-null whenever groupView is, because every case that leaves groupView
                // set also looks up a field.
                text.setText(word.trim());
                if (count % 3 == 2) {
                    mExerciseContent.addView(groupView);
                    groupView = null;
                }
            }
            ++count;
            // After every 15 entries (five rows) a divider is added, at most twice; a skipped one,
            // because a divider is already there, still counts toward the two.
            if (count % 15 == 0 && dividerCount < 2) {
                if (!wasDivider) {
                    addContentDivider(density);
                    wasDivider = true;
                }
                ++dividerCount;
            }
        }
        // A trailing partial triple is still shown: with four entries the fourth fills only the
        // first field of a new row.
        if (groupView != null) {
            mExerciseContent.addView(groupView);
        }
    }

    /**
     * One row per entry, with a leading '!' stripped and spaces trimmed; a divider follows every
     * third row, at most 14 of them.
     */
    private void addWordsOneColumn(LayoutInflater inflater, String[] wordsArray) {
        int count = 0;
        final float density = UiUtils.calculateScreenDensity(getActivity());
        int dividerCount = 0;
        for (final String word : wordsArray) {
            final View groupView = inflater.inflate(mWordSingleContentLayoutId, mExerciseContent, false);
            // On tablets only the first row of this call keeps its stub header visible; INVISIBLE
            // still keeps its space. A heading block restarts count at 0, so its own first row
            // shows the stub too.
            if (count != 0 && UiUtils.isTabletDevice(getActivity())) {
                groupView.findViewById(mStubHeaderId).setVisibility(View.INVISIBLE);
            }
            TextView text = (TextView) groupView.findViewById(mTextViewWordSingleId);
            String toApply = word;
            if (word.trim().startsWith("!")) {
                toApply = word.trim();
                toApply = toApply.substring(1, toApply.length());
            }
            text.setText(toApply.trim());
            mExerciseContent.addView(groupView);
            if (count % 3 == 2 && dividerCount < 14) {
                addContentDivider(density);
                ++dividerCount;
            }
            ++count;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes are ignored here; a denied request leaves the footer in its record
        // state.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (PermissionUtils.isAllGranted(grantResults)) {
                // Only the missing permissions were requested; recording starts once they are all
                // granted (an interrupted request has no results).
                if (grantResults.length > 0) {
                    startRecording();
                }
            }
        }
    }

    /**
     * Taps during the 1500 ms lock do nothing. Otherwise header audio is stopped first so the
     * microphone does not pick it up.
     */
    private void onRecord(boolean start) {
        if (!mPlaying) {
            if (mPlayerHeader != null) {
                if (mPlayerHeader.getState() == AudioPlayer.PlayState.PLAYING) {
                    stopPlayingHeader();
                }
            }
            if (start) {
                // When checkAndAskPermissions returns true recording starts at once; otherwise
                // starting is left to onRequestPermissionsResult.
                if (PermissionUtils.checkAndAskPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE, true)) {
                    startRecording();
                }
            } else {
                stopRecording(true);
            }
        }
    }

    private void onPlay(boolean start) {
        if (mPlayerHeader != null) {
            if (mPlayerHeader.getState() == AudioPlayer.PlayState.PLAYING) {
                stopPlayingHeader();
            }
        }
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    private void startPlaying() {
        // A failed play clears mHasAudio, so the next footer tap records again instead of retrying
        // playback.
        if (mPlayer != null && mPlayer.play()) {
            mCheckYourselfImg.setImageResource(mDrawableStopSelectorId);
            mCheckBtnCaption.setText(R.string.check_enough);
        } else {
            Log.e(TAG, "Player play() failed");
            mHasAudio = false;
            Toast.makeText(getActivity(), getString(R.string.error_start_play), Toast.LENGTH_SHORT).show();
        }
    }

    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
        mHasAudio = false;
        // The views are bound only when a page exists, and onPause calls this regardless.
        if (mCheckYourselfImg == null)
            return;
        mCheckYourselfImg.setImageResource(mDrawableRecordSelectorId);
        mCheckBtnCaption.setText(R.string.check_yourself);
    }

    private void startRecording() {
        // MediaRecorder needs this order: source, format, output file and encoder before prepare,
        // and start after prepare. Listeners are attached before start so early errors are caught.
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mRecorder.prepare();
            mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                    Log.e(TAG, "Recorder error:" + what + ":" + extra);
                    // Errors during recording discard the take, returning the footer to its record
                    // state.
                    stopRecording(false);
                    Toast.makeText(getActivity(), getString(R.string.error_start_record), Toast.LENGTH_SHORT).show();
                }
            });
            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                    Log.e(TAG, "Recorder info:" + what + ":" + extra);
                }
            });
            mRecorder.start();
            mCheckYourselfImg.setImageResource(mDrawableRecordActiveSelectorId);
            mCheckBtnCaption.setText(R.string.check_speak);
        } catch (Exception e) {
            Log.e(TAG, "Record prepare() failed");
            // Any failure releases the recorder and clears the field, so the next tap builds a
            // fresh one.
            mRecorder.release();
            mRecorder = null;
            Toast.makeText(getActivity(), getString(R.string.error_start_record), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects mRecorder to be set. release and the null reset run on both paths so the next
     * recording starts clean.
     */
    private void stopRecording(boolean isSucceed) {
        try {
            // stop() can throw, for instance when called right after start. Then nothing was
            // recorded, and release still runs.
            mRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
            isSucceed = false;
        }
        mRecorder.release();
        mRecorder = null;
        // A good take sets mHasAudio so the next footer tap plays it back; a failed one resets the
        // footer to record.
        if (isSucceed) {
            mHasAudio = true;
            mCheckYourselfImg.setImageResource(mDrawableAudioSelectorId);
            mCheckBtnCaption.setText(R.string.check_listen_yourself);
        } else {
            mHasAudio = false;
            mCheckYourselfImg.setImageResource(mDrawableRecordSelectorId);
            mCheckBtnCaption.setText(R.string.check_yourself);
        }
    }

    /**
     * Footer mode flag: true means a recording exists and taps play or stop it; false means taps
     * record.
     */
    private boolean mHasAudio;

    @Override
    public void onPause() {
        super.onPause();
        // Pausing discards an unfinished recording, stops both players and clears mHasAudio, so
        // after resuming the footer starts a new recording.
        if (mRecorder != null) {
            stopRecording(false);
            mCheckYourselfImg.setImageResource(mDrawableRecordSelectorId);
        }
        stopPlaying();
        stopPlayingHeader();
        mHasAudio = false;
    }

    View.OnClickListener mRecordPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mHasAudio) {
                // With a recording, a tap plays it unless it is already playing, when it stops; a
                // null player also takes the stop path. Without one, a tap starts recording unless
                // a recorder is running, when it stops it.
                onPlay(mPlayer == null || mPlayer.getState() == AudioPlayer.PlayState.PLAYING ? false : true);
            } else {
                onRecord(mRecorder != null ? false : true);
            }
        }
    };

    /**
     * A text button that alternates onPlay(true) and onPlay(false) from its own flag, which is
     * kept apart from the footer's state.
     */
    class PlayButton extends Button {
        boolean mStartPlaying = true;

        View.OnClickListener clicker = new View.OnClickListener() {
            public void onClick(View v) {
                onPlay(mStartPlaying);
                if (mStartPlaying) {
                    setText("Stop playing");
                } else {
                    setText("Start playing");
                }
                mStartPlaying = !mStartPlaying;
            }
        };

        public PlayButton(Context ctx) {
            super(ctx);
            setText("Start playing");
            setOnClickListener(clicker);
        }
    }

    /**
     * The recording counterpart of PlayButton: it alternates onRecord(true) and onRecord(false)
     * from its own flag.
     */
    class RecordButton extends Button {
        boolean mStartRecording = true;

        View.OnClickListener clicker = new View.OnClickListener() {
            public void onClick(View v) {
                onRecord(mStartRecording);
                if (mStartRecording) {
                    setText("Stop recording");
                } else {
                    setText("Start recording");
                }
                mStartRecording = !mStartRecording;
            }
        };

        public RecordButton(Context ctx) {
            super(ctx);
            setText("Start recording");
            setOnClickListener(clicker);
        }
    }

    /**
     * Attached to mPlayer. When playback ends, with or without an error, stopPlaying clears
     * mHasAudio, so one playback returns the footer to recording.
     */
    private class PlayerListener implements AudioPlayer.PlayerListener {
        @Override
        public void onPlayerFinished(boolean wasError) {
            if (wasError) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.error_start_play), Toast.LENGTH_SHORT).show();
            }

            stopPlaying();
        }
    }

    /**
     * Attached to whichever header player is made; on finish it restores the listen icon and,
     * through stopPlayingHeader, stops the player.
     */
    private class PlayerHeaderListener implements AudioPlayer.PlayerListener {
        @Override
        public void onPlayerFinished(boolean wasError) {
            mListenButtonImg.setImageResource(R.drawable.audio_selector);
            if (wasError) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.error_start_play), Toast.LENGTH_SHORT).show();
            }
            stopPlayingHeader();
        }
    }
}
