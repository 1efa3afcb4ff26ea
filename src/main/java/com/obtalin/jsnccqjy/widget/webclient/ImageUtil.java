/*
 * Builds intents for taking a photo or picking an image, and turns their outcome into a file path.
 * The camera intent names a new timestamped .jpg under the app's storage directory and records
 * that path as an extra. Given the same intent back, retrievePath returns that path directly. For
 * a gallery pick, it reads the result's URI instead.
 */
package com.obtalin.jsnccqjy.widget.webclient;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.obtalin.jsnccqjy.common.Initialization;

import java.io.File;

/**
 * 拍照或从相册选择图片
 */
public class ImageUtil {
	/** The source intent keeps the path the camera writes to. */
	private static final String EXTRA_PHOTO_PATH = "photoPath";

	public static Intent takeBigPicture(Context context) {
		// The directory has to exist before the camera can write the file into it.
		Initialization.initStorageDir();
		File file = new File(Initialization.getStoragePath(), System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(file);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra(EXTRA_PHOTO_PATH, file.getPath());
		return intent;
	}

	public static Intent choosePicture() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		return intent;
	}

	/** 拍摄或选中图片的文件路径, or null */
	public static String retrievePath(Context context, Intent sourceIntent, Intent dataIntent) {
		// A source intent that carries the recorded path returns it without looking at dataIntent.
		String path = sourceIntent == null ? null : sourceIntent.getStringExtra(EXTRA_PHOTO_PATH);
		if (path != null) {
			return path;
		}
		Uri uri = dataIntent == null ? null : dataIntent.getData();
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// An empty cursor gives null, and once the cursor is opened it is closed on every
			// path.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
