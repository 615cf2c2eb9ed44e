/*
 * Plays one YouTube video whose id comes from the launching intent and, when an ad id is also
 * passed, records how the viewer treated that ad. onCreate reads the extras, creates a
 * StatsCollector for any ad id other than -1, shows the close button in that case and starts
 * player initialization. onInitializationSuccess then wires the player listeners, which feed the
 * rewind, watched-to-end and closed flags into the collector. The collector pushes database and
 * upload work onto a queue drained by a low-priority background thread, and each onStop queues an
 * upload of the current flags. The static helpers build and fire the launch intent only when Wi-Fi
 * is on or the app runs on an emulator.
 */
package com.si.dreamland.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener;
import com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerView;
import com.si.dreamland.R;
import com.si.dreamland.dataobjects.BookAd;
import com.si.dreamland.network.AdsStatsUploader;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.BookAdsManager;
import com.si.dreamland.utils.DialogUtils;
import com.si.utils.DebugUtils;
import com.si.utils.SINetworkReachability;

import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Basic activity, with controls: Fullscreen and Close(X) button.
 */
public class YoutubeVideoActivity extends YouTubeFailureRecoveryActivity implements View.OnClickListener,
        OnCheckedChangeListener, OnFullscreenListener {

    // ------------------------------------------------------------
    // CONSTANTS
    // ------------------------------------------------------------

    public static final String VIDEO_ID_PARAM = "VIDEO_ID_STRING";
    /**
     * Int extra holding the ad id; its presence marks an ad showing, and the value -1 means no
     * stats are collected.
     */
    public static final String ADS_MODE_PARAM = "ADS_MODE";

    private static final String TAG = YoutubeVideoActivity.class.getSimpleName();
    /**
     * Sensor portrait lets the device use either portrait direction; platforms older than
     * Gingerbread lack it and fall back to fixed portrait.
     */
    private static final int PORTRAIT_ORIENTATION = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    /**
     * Milliseconds between the video ending and the activity finishing itself.
     */
    private static final long WAIT_BEFORE_CLOSE = 2000;

    // ------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------

    private String mVideoID;
    private YouTubePlayerView playerView;
    /**
     * Assigned only in onInitializationSuccess, so it stays null until the player has initialized.
     */
    private YouTubePlayer player;

    /**
     * Non-null only in ads mode; every use checks it for null, so the plain video mode records
     * nothing.
     */
    private StatsCollector mStatsCollector;

    // ------------------------------------------------------------
    // OVERRIDES
    // ------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        playerView = (YouTubePlayerView) findViewById(R.id.player);

        // Without initialized app settings the activity closes at once, before any extras are
        // read.
        if (!AppSettings.isInitialized()) {
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(VIDEO_ID_PARAM)) {
                mVideoID = intent.getStringExtra(VIDEO_ID_PARAM);
            }

            // In ads mode the result is preset to canceled, so the caller gets RESULT_CANCELED
            // however the activity ends, since no other result is set in this class.
            if (intent.hasExtra(ADS_MODE_PARAM)) {
                // A missing or non-int value reads as the default -1 and so also skips stats
                // collection.
                int adId = intent.getIntExtra(ADS_MODE_PARAM, -1);
                if (adId != -1) {
                    mStatsCollector = new StatsCollector();
                    mStatsCollector.init(this, adId);
                }

                setResult(RESULT_CANCELED, new Intent());
            }
        }

        // An absent or empty id shows the no-video message, formatted into the player error
        // template, and closes the activity.
        if (TextUtils.isEmpty(mVideoID)) {
            String msg = String.format(getString(R.string.error_player), getString(R.string.error_no_video));
            Toast.makeText(YoutubeVideoActivity.this, msg, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The close button is shown only in ads mode; pressing it records the close before
            // finishing.
            if (mStatsCollector != null) {
                View buttonClose = findViewById(R.id.close_ad);
                buttonClose.setVisibility(View.VISIBLE);

                buttonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mStatsCollector != null) {
                            mStatsCollector.collectClosed();
                        }
                        finish();
                    }
                });
            }

            // Initialization answers asynchronously; on success onInitializationSuccess receives
            // the player and loads the video.
            playerView.initialize("YOUR_YOUTUBE_API_KEY", this);
            doLayout();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Kept so onCheckedChanged can read and change the fullscreen control flags later.
        this.player = player;

        // Specify that we want to handle fullscreen behavior ourselves.
        player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
        // Fullscreen changes arrive in onFullscreen, which reruns doLayout.
        player.setOnFullscreenListener(this);
        player.setPlayerStateChangeListener(new PlayerStateChangeListener() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onLoaded(String videoId) {
            }

            @Override
            public void onAdStarted() {
            }

            @Override
            public void onVideoStarted() {
            }

            @Override
            public void onVideoEnded() {
                // The flag is set at once, so the upload that onStop queues after the delayed
                // finish already carries it.
                if (mStatsCollector != null) {
                    mStatsCollector.collectWatchedToEnd();
                }

                // Close activity after specified amount of time
                Handler handler = new Handler();
                // new Handler() binds to the looper of the calling thread, and finish runs there
                // after WAIT_BEFORE_CLOSE.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, WAIT_BEFORE_CLOSE);
            }

            @Override
            public void onError(ErrorReason errorReason) {
            }
        });

        player.setPlaybackEventListener(new PlaybackEventListener() {
            @Override
            public void onPlaying() {
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onStopped() {
            }

            @Override
            public void onBuffering(boolean isBuffering) {
            }

            @Override
            public void onSeekTo(int positionMillis) {
                Log.d("YoutubeActivity", "On seek:" + positionMillis);
                // Every seek counts, forward or back; collectRewind records only the first one.
                if (mStatsCollector != null) {
                    mStatsCollector.collectRewind();
                }
            }
        });

        // A restored player already holds its video, so loadVideo runs only for a fresh player.
        if (!wasRestored) {
            player.loadVideo(mVideoID);
        }
    }

    @Override
    protected Provider getYouTubePlayerProvider() {
        return playerView;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flags are read and written back so other bits, such as the custom layout flag set at
        // initialization, are kept.
        int controlFlags = player.getFullscreenControlFlags();
        if (isChecked) {
            // Checking locks portrait and makes the player go fullscreen whenever the device turns
            // to landscape; unchecking returns orientation to the sensor and clears that flag.
            setRequestedOrientation(PORTRAIT_ORIENTATION);
            controlFlags |= YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            controlFlags &= ~YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
        }
        player.setFullscreenControlFlags(controlFlags);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d("Youtube activity", "got back press");
        if (mStatsCollector != null) {
            // The close is recorded here, before onStop runs, so the upload queued there includes
            // it.
            mStatsCollector.collectClosed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mStatsCollector != null) {
            // Each stop queues an upload of the flags as they stand, so leaving and returning to
            // the activity can queue more than one upload.
            mStatsCollector.flushStats();
        }
    }

    // ------------------------------------------------------------
    // PUBLIC METHODS
    // ------------------------------------------------------------

    public static boolean launchVideoActivity(Context context, String videoID) {
        // True only when an intent was built and startActivity threw nothing; any exception is
        // printed and yields false.
        boolean isOk = false;

        try {
            Intent intent = getLaunchIntent(context, videoID);
            if (intent != null) {
                context.startActivity(intent);
                isOk = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOk;
    }

    @Nullable
    public static Intent getLaunchIntent(Context context, String videoID) {
        // Returns null, after showing a toast, for an empty id or when Wi-Fi is off outside an
        // emulator.
        Intent intent = null;

        if (TextUtils.isEmpty(videoID)) {
            String msg = String.format(context.getString(R.string.error_player), context.getString(R.string.error_no_video));
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else if (SINetworkReachability.isWifiEnabled() || DebugUtils.isEmulator()) {
            intent = new Intent(context, YoutubeVideoActivity.class);
            intent.putExtra(YoutubeVideoActivity.VIDEO_ID_PARAM, videoID);
            // With SINGLE_TOP a second launch onto a running copy does not stack another one; it
            // arrives in onNewIntent, which only logs it.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            Toast.makeText(context, DialogUtils.getNoInetForYoutubeMsg(context), Toast.LENGTH_SHORT).show();
        }

        return intent;
    }

    // ------------------------------------------------------------
    // FULLSCREEN HANDLING
    // ------------------------------------------------------------

    @Override
    protected void onNewIntent(Intent intent) {
        // Prevent opening a second call
        Log.e(TAG, "Ignored second call");
    }

    private void doLayout() {
        // Add all view layouts code, dependent on fullscreen mode
    }

    @Override
    public void onFullscreen(boolean isFullscreen) { // for YouTubePlayer.OnFullscreenListener
        doLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        doLayout();
    }

    // ------------------------------------------------------------
    // INNER CLASS
    // ------------------------------------------------------------

    private class StatsCollector {
        private BookAdsManager mAdsManager;
        private int mActiveAdId;
        private Context mContext;
        /**
         * The three flags only go from false to true; they are set on the main thread and read by
         * the upload action on the worker.
         */
        private boolean mWasClose;
        private boolean mWasWatchToEnd;
        private boolean mWasRewind;
        /**
         * Shared with the worker thread, which takes actions in the order they were added.
         */
        private ConcurrentLinkedQueue<Runnable> mDbActionsQueue;
        /**
         * Null while no worker runs; set under the collector's lock in startThreadIfNeeded and
         * cleared by the worker once the queue is empty.
         */
        private volatile DbThread mDbThread;

        public StatsCollector() {
        }

        /**
         * Must run before any other method, since it creates the queue and the ads manager;
         * onCreate calls it right after construction.
         */
        public void init(Context context, int adId) {
            mContext = context;
            mDbActionsQueue = new ConcurrentLinkedQueue<>();
            mAdsManager = new BookAdsManager(mContext);
            mActiveAdId = adId;

            doAction(new Runnable() {
                @Override
                public void run() {
                    // Called in background
                    mAdsManager.setAndLoadCurrentAd(mActiveAdId);
                    Log.d("StatsCollector", "init");

                    // Queued from inside the load action, so the watch-start count runs only after
                    // setAndLoadCurrentAd has finished.
                    mStatsCollector.collectWatchStarted();
                }
            });
        }

        public void flushStats() {
            doAction(new Runnable() {
                @Override
                public void run() {
                    // The flags are read when this action runs on the worker, not when flushStats
                    // is called.
                    AdsStatsUploader adsStatsUploader = new AdsStatsUploader("", mActiveAdId, mWasWatchToEnd, mWasRewind, mWasClose, mContext);
                    boolean result = adsStatsUploader.load();
                    Log.d("StatsCollector", "upload stats:" + result);
                }
            });

            Log.d("StatsCollector", "flush");
        }

        public void collectRewind() {
            // The outer check makes every seek after the first one a no-op.
            if (!mWasRewind) {
                if (mAdsManager.getAdToShow() != null) {
                    mWasRewind = true;
                }
            }
        }

        public void collectWatchedToEnd() {
            // Nothing is recorded when the ads manager has no ad to show.
            if (mAdsManager.getAdToShow() != null) {
                mWasWatchToEnd = true;
            }
        }

        public void collectWatchStarted() {
            if (mAdsManager.getAdToShow() != null) {
                // The count is updated on the worker; for example an ad whose shown count is 3 is
                // saved with 4 and the current time as last shown.
                doAction(new Runnable() {
                    @Override
                    public void run() {
                        // Do db work in background
                        BookAd ad = mAdsManager.getAdToShow();
                        int numShown = ad.getNumShown() + 1;
                        ad.setNumShown(numShown);
                        ad.setLastShown(new Date());
                        mAdsManager.updateCurrentAdInDb();

                        mAdsManager.adActuallyShown();
                        Log.d("StatsCollector", "collectWatchStarted:" + numShown);
                    }
                });
            }
        }

        public void collectClosed() {
            if (mAdsManager.getAdToShow() != null) {
                mWasClose = true;
            }
        }

        private void doAction(Runnable action) {
            // The action is added before the worker check, so a worker started now finds it.
            mDbActionsQueue.add(action);
            startThreadIfNeeded();
        }

        /**
         * Synchronized on the collector so two callers cannot both see null and each start a
         * worker.
         */
        private synchronized void startThreadIfNeeded() {
            if (mDbThread == null) {
                mDbThread = new DbThread(mDbActionsQueue);
                mDbThread.start();
            }
        }

        // Database working thread
        private class DbThread extends Thread {

            private ConcurrentLinkedQueue<Runnable> mDbActionsQueue;

            public DbThread(ConcurrentLinkedQueue<Runnable> dbActionsQueue) {
                // Lowest priority keeps database work from competing with playback and the UI.
                setPriority(MIN_PRIORITY);
                mDbActionsQueue = dbActionsQueue;
            }

            @Override
            public void run() {
                // Do work in background
                // Read and perform actions from DB queue
                // Read again if there are more
                while (mDbActionsQueue.size() > 0) {
                    // An exception from one action is printed and the loop moves on to the next
                    // action.
                    try {
                        Log.d("StatsCollector", "DbThread, run:" + mDbActionsQueue.size());

                        // Read and perform
                        Runnable action = mDbActionsQueue.poll();
                        action.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                mDbThread = null;
                // An action queued after the last check may have found this worker still set and
                // started none, so a new worker takes it.
                if (mDbActionsQueue.size() > 0) {
                    startThreadIfNeeded();
                }
            }
        }
    }
}
