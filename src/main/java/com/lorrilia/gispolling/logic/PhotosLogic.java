/*
 * Launches photo and video capture or pick screens on behalf of one Activity, and turns a returned
 * content URI into a file path. doPickPhotoAction shows a two-choice dialog that leads either to
 * the in-app camera or to a gallery picker. Every launch uses startActivityForResult with one of
 * three private request codes. The owning activity's onActivityResult receives the outcome under
 * those codes. getMediaPath is then used on the returned URI.
 */
package com.lorrilia.gispolling.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.syvatec.camera.GcCamera;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotosLogic {
	private static final String TAG = "TestPhotoActivity";
	private Activity activity;
	public Uri selectedImageUri;

	public PhotosLogic(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Builds a light-themed list dialog in which index 0 opens the camera and index 1 opens the
	 * gallery. The cancel button only dismisses the dialog.
	 */
	public void doPickPhotoAction() {

		final Context dialogContext = new ContextThemeWrapper(this.activity, android.R.style.Theme_Light);
		String cancel = "返回";
		String[] choices;

		choices = new String[2];
		choices[0] = "拍照"; // 拍照
		choices[1] = "从相册中选择"; // 从相册中选择

		final ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_list_item_1, choices);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("图片获取方式");

		// A checked item of -1 means nothing is preselected. The dialog is dismissed before the
		// chosen activity starts.
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						dialog.dismiss();

						switch (which) {
						case 0:
							// The camera path needs mounted external storage. Otherwise a toast is
							// shown and no activity is launched.
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								doTakePhoto();
							} else {
								Toast.makeText(activity,
										"没有SD卡", Toast.LENGTH_LONG).show();
							}
							break;
						case 1:
							doPickPhotoFromGallery();
							break;
						}
					}
				});
		builder.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * The result comes back to the activity under CAMERA_WITH_DATA (3023).
	 */
	protected void doTakePhoto() {
		Intent it = new Intent();
		it.setClass(activity, GcCamera.class);
		activity.startActivityForResult(it, CAMERA_WITH_DATA);
	}

	/**
	 * ACTION_GET_CONTENT may have no handler on the device. That case is caught and shown as a
	 * toast instead of crashing.
	 */
	protected void doPickPhotoFromGallery() {
		try {
			final Intent intent = getPhotoPickIntent();
			activity.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(activity, "没有找到设备1", Toast.LENGTH_LONG).show();
		}
	}

	protected void doVideoFromGallery() {
		try {
			final Intent intent = getVideoPickIntent();
			activity.startActivityForResult(intent, VIDEO_PICKED_WITH_DATA);
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(activity, "没有找到设备1", Toast.LENGTH_LONG).show();
		}
	}

	public void doPickVideoAction() {
		doVideoFromGallery();
	}

	public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		return intent;
	}

	public static Intent getVideoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("video/*");
		return intent;
	}

	/**
	 * The quoted 'IMG' is literal text, so the name has the form IMG_yyyy-MM-dd_HH-mm-ss.jpg in
	 * the device's local time.
	 */
	protected String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyy-MM-dd_HH-mm-ss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * These codes let onActivityResult tell gallery photo (3021), camera (3023) and gallery video
	 * (3025) results apart, so they must stay distinct.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CAMERA_WITH_DATA = 3023;
	private static final int VIDEO_PICKED_WITH_DATA = 3025;

	/**
	 * Reads the media DATA column through managedQuery, which ties the cursor to the activity's
	 * lifecycle, and takes the first row, so it assumes at least one row. A null cursor falls back
	 * to the URI's own path.
	 */
	public String getMediaPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		String path;
		if (cursor != null) {
			// cursor可能为null，所以要判断
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		} else {
			path = uri.getPath();
		}
		return path;
	}
}
