/*
 * Records microphone audio into a 3GPP file whose path PathUtils derives from the video path
 * passed in the VIDEO_PARAM extra. Whether mRecorder is null is the only recording state: onClick,
 * onPause, startRecording and stopRecording all read it. A tap with no recorder first checks the
 * permissions, then starts, either at once or later from onRequestPermissionsResult. A tap with a
 * recorder stops it, tells the user and closes the screen.
 */
package com.si.dreamland.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.utils.PathUtils;
import com.si.utils.PermissionUtils;

/**
 * Records the user's voice after a video. Each recording goes into its own file in the video's
 * audio folder (PathUtils.getAudioPathFromVideo). One button starts and stops recording; a
 * finished recording closes the screen.
 */
public class AudioRecordActivity extends Activity implements View.OnClickListener {
    /**
     * Extra key that launchAudioActivity writes and onCreate reads.
     */
    public static final String VIDEO_PARAM = "VIDEO_PATH";

    private static final String TAG = AudioRecordActivity.class.getSimpleName();
    /**
     * Lets onRequestPermissionsResult react only to the request made from onClick.
     */
    private static final int PERMISSIONS_REQUEST = 13;
    private static final String[] PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private String mVideoPath;
    private String mAudioPath;
    /**
     * Non-null from the start of a recording until stopRecording or a failed start releases it, so
     * onClick uses it to choose between stop and start.
     */
    private MediaRecorder mRecorder;
    private Button mRecordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_record);

        // Without an intent or the extra, mVideoPath stays null and every later start only shows
        // the error toast.
        Intent i = getIntent();
        if (i != null) {
            mVideoPath = i.getStringExtra(VIDEO_PARAM);
        }

        mRecordButton = (Button) findViewById(R.id.audio_record_btn);
        mRecordButton.setOnClickListener(this);

        // Tells once where the records are kept
        PathUtils.checkExternalCardAvailiable(this);
    }

    @Override
    public void onClick(View v) {
        // A tap while recording saves and leaves the screen; it never starts a second recording.
        if (mRecorder != null) {
            stopRecording();
            Toast.makeText(this, getString(R.string.record_saved), Toast.LENGTH_SHORT).show();
            finish();
        } else if (PermissionUtils.checkAndAskPermissions(this, PERMISSIONS, PERMISSIONS_REQUEST, true)) {
            startRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // A denied or unrelated result does nothing, so the button keeps its start text.
        if (requestCode == PERMISSIONS_REQUEST && PermissionUtils.isAllGranted(grantResults)) {
            startRecording();
        }
    }

    @Override
    protected void onPause() {
        // The microphone is not kept in the background; what was said so far stays in the file.
        stopRecording();
        super.onPause();
    }

    /**
     * Failures from startActivity are only printed.
     */
    public static void launchAudioActivity(Context context, String videoPath) {
        try {
            Intent i = new Intent(context, AudioRecordActivity.class);
            i.putExtra(VIDEO_PARAM, videoPath);
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRecording() {
        // A null video path skips PathUtils and takes the same error branch as a null result.
        mAudioPath = mVideoPath == null ? null : PathUtils.getAudioPathFromVideo(mVideoPath, true);
        if (mAudioPath == null) {
            Log.e(TAG, "No audio path for video:" + mVideoPath);
            Toast.makeText(this, getString(R.string.error_start_record), Toast.LENGTH_SHORT).show();
            return;
        }

        // MediaRecorder needs this order: source, format, then file and encoder, then prepare,
        // then start. Any step out of order or failing throws into the catch below.
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setOutputFile(mAudioPath);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mRecorder.prepare();
            mRecorder.start();
            mRecordButton.setText(R.string.record_stop);
            Log.d(TAG, "Recording to:" + mAudioPath);
        } catch (Exception e) {
            Log.e(TAG, "Record start failed", e);
            // Releasing and clearing mRecorder makes the next tap try a fresh start rather than a
            // stop.
            mRecorder.release();
            mRecorder = null;
            Toast.makeText(this, getString(R.string.error_start_record), Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecording() {
        if (mRecorder != null) {
            try {
                // MediaRecorder.stop throws when no valid audio has been captured, such as a stop
                // right after start. Catching it still lets release run.
                mRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the field also makes a second call from onPause a no-op.
            mRecorder.release();
            mRecorder = null;
            mRecordButton.setText(R.string.record_start);
        }
    }
}
