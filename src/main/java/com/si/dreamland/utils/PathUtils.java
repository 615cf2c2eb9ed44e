package com.si.dreamland.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.activity.VideoActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds and looks up file paths for videos, recorded audio and temporary files on external
 * storage.
 */
public class PathUtils {	
	private static final String APP_DIR = "/demo_video/";
	private static final String AUDIO_RESERVED_DIR = "/demo_audio/";
	private static final String TAG = PathUtils.class.getSimpleName();
	/**
	 * Shared instance, and SimpleDateFormat is not thread-safe, so create names from one thread at
	 * a time. Names have one-second resolution, so two recordings started in the same second into
	 * the same folder get the same name.
	 */
	public static final SimpleDateFormat AUDIO_DATE_TIME = new SimpleDateFormat("yyyyMMdd_HHmmss");
	public static final String APP_TEMP_DIR = File.separator + "Android"+ File.separator + "data" + File.separator;
	
	/**
	 * Find full video path based on relative path, SD-card path
	 * is unknown
	 * @param videoPath video path relative to the APP_DIR folder
	 * @return full path to video resource or null if it wasn't found
	 */
	public static String findVideo(String videoPath) {
		String fullVideoPath = null;
		try {
			// Search order is the primary external storage, then every entry under /mnt/, then
			// every entry under /storage/. The first directory that holds the file wins.
			File sdCardRoot = Environment.getExternalStorageDirectory();
			// check sdcard dir in standart place
			fullVideoPath = checkVideoInDirectory(sdCardRoot, videoPath);
			
			// in some cases sdcard path may be different
			if (fullVideoPath == null) {
				File rootSDCard = new File("/mnt/");
				if (rootSDCard.isDirectory()) {
					String[] subdirs = rootSDCard.list();
					int i = 0;
					while ((fullVideoPath == null) && (subdirs != null) && (i < subdirs.length)) {
						sdCardRoot = new File("/mnt/" + subdirs[i]);
						fullVideoPath = checkVideoInDirectory(sdCardRoot, videoPath);
						i++;
					}
				}
			}
			if (fullVideoPath == null) {
				File rootSDCard = new File("/storage/");
				if (rootSDCard.exists() && rootSDCard.isDirectory()) {
					String[] subdirs = rootSDCard.list();
					int i = 0;
					while ((fullVideoPath == null) && (i < subdirs.length)) {
						sdCardRoot = new File("/storage/" + subdirs[i]);
						fullVideoPath = checkVideoInDirectory(sdCardRoot, videoPath);
						i++;
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the search with null, including a null listing of /storage/.
			e.printStackTrace();
		}
		
		return fullVideoPath;
	}
	
	/**
	 * Check video resource
	 * @param videoDir  path to directory where video is expected
	 * @param videoName video name with extension and subpath based on APP_DIR
	 * @return resource path or null if file wasn't found
	 */
	public static String checkVideoInDirectory(File videoDir, String videoName) {
		if ((videoDir != null) && (videoDir.isDirectory())) {
			// Example: dir /storage/sdcard1 and name lessons/intro.mp4 give
			// /storage/sdcard1/demo_video/lessons/intro.mp4.
			File f = new File(videoDir.getPath() + APP_DIR + videoName);
			Log.d(TAG, "checkVideoInDirectory:"+videoDir.getPath() + APP_DIR + videoName);
			if ((f != null) && (f.exists())) {
				return f.getPath();
			}
		}
		
		return null;
	}
	
	/**
	 * Get audio file path based on video file path.<br>
	 * Works like this: <ul>
	 *   <li>For KitKat and above:</li>
	 *     <ul><li>Sub folder with video file name (without ext) is used in demo_audio folder on external storage</li></ul>
	 *   <li>Otherwise:</li>
	 *     <ul><li>Sub folder with video file name (without ext) next to the video file is used</li></ul>
	 * </ul>
	 * @param videoPath video file full path
	 * @param mkdirs if true then path's folder will be created, only file path is produced otherwise
	 * @return audio file path or null if it wasn't possible to obtain it
	 */
	public static String getAudioPathFromVideo(String videoPath, boolean mkdirs) {
		File videoFile = new File(videoPath);
		if (videoFile != null) {
			int extPos = videoFile.getAbsolutePath().lastIndexOf(".");
			// Requires a dot after the first character of the absolute path. Without one, null is
			// returned.
			if (extPos > 0) {
				// Before KitKat the folder sits next to the video: /sdcard/demo_video/intro.mp4
				// maps to /sdcard/demo_video/intro/.
				String audioPath = videoFile.getAbsolutePath().substring(0, extPos) + File.separator;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					int lastSlash = videoFile.getAbsolutePath().lastIndexOf(File.separator);
					if (lastSlash > 0) {
						// From KitKat on, the same file maps to <external
						// storage>/demo_audio/intro/, wherever the video lives.
						audioPath = PathUtils.getReserveRecordPath() + videoFile.getAbsolutePath().
								substring(lastSlash + 1, extPos) + File.separator;
					} else {
						// A video directly under root leaves the folder empty, so only the bare
						// file name is produced.
						audioPath = "";
					}
				}
				
				try {
					File audioDir = new File(audioPath);
					String filePath = audioPath + createNewAudioFileName();
					// Without mkdirs the path is returned without checking the folder. With
					// mkdirs, a failed folder creation yields null.
					if (!mkdirs || audioDir.exists()) {
						return filePath;
					} else {
						if (audioDir.mkdirs()) {
							return filePath;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Create new file name for audio file based on date/time
	 */
	public static String createNewAudioFileName() {
		return AUDIO_DATE_TIME.format(new Date()) + ".3gp";
	}
	
	/**
	 * Get path for record audio files that will be reserved even after unstalling an application
	 */
	public static String getReserveRecordPath() {
		File storageRoot = Environment.getExternalStorageDirectory();
		String reservedPath = null;
		if (storageRoot != null) {
			reservedPath = storageRoot.getPath() + AUDIO_RESERVED_DIR;
		}
		return reservedPath;
	}
	
	/**
	 * Check and show video
	 * @param context activity context
	 * @return true if video has been found and shown, false otherwise
	 */
	public static boolean checkAndShowVideo(Context context, String videoPath, boolean recordAudio) {
		boolean result = false;
		String fullPath = PathUtils.findVideo(videoPath);
		Log.d(TAG,"video found:"+fullPath);
		if (TextUtils.isEmpty(fullPath)) {
			// No full path exists here, so the message shows the relative path as passed in.
			String message = context.getText(R.string.video_not_found) + " - " + videoPath;
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} else {
			VideoActivity.launchVideoActivity(context, fullPath, recordAudio);
			result = true;
		}
		return result;
	}
	
	/**
	 * Check external card availiable or not. If not then show a warning.
	 */
	public static void checkExternalCardAvailiable(Context context) {
		// Only KitKat and above put recordings in the reserved folder, so only they get the
		// warning.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (!Preferences.getIsWarningShown(context)) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setMessage(context.getString(R.string.error_reserved_record) + " " + PathUtils.getReserveRecordPath())
				.setCancelable(true)
				.setPositiveButton(context.getString(R.string.ok),null);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				
				// The flag is stored as soon as the dialog is shown, so the warning appears only
				// once, however the dialog is closed.
				Preferences.setWarningShown(context, true);
			}
		}
	}
	
	public static String getTempFilesPath(Context context)  {
		File f = Environment.getExternalStorageDirectory();
		// Example: <external storage>/Android/data/<package name>.
		return f.toString() + APP_TEMP_DIR + context.getPackageName();
	}
	
	public static String getTempRecordFilePath(Context context) {
		String path = getTempFilesPath(context);
		File f = new File(path);
		// The result of mkdirs is not checked. Because the file name is fixed, each check
		// recording replaces the previous one.
		f.mkdirs();
		return path + File.separator + "check_record.3gp";
	}
}
