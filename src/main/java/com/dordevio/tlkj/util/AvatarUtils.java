/*
 * Runs the avatar flow for a fragment: pick a source (camera or gallery), crop the image to a
 * square, then hand the cropped file to a callback. Each step starts an activity from the fragment
 * with its own request code, and the fragment must forward its onActivityResult arguments to
 * handleActivityResult. That method routes camera and gallery results into startPhotoZoom and the
 * crop result into the callback. The capture and crop files are fixed paths built once in the
 * constructor and reused by every round.
 */
package com.dordevio.tlkj.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;

public class AvatarUtils {

	private static final String TAG = "AvatarUtils";

	private static final int CAMERA_REQUEST_CODE = 299;
	private static final int IMAGE_REQUEST_CODE = 199;
	private static final int CROP_REQUEST_CODE = 399;

	private Fragment mFragment;

	private CropImageCallback mCropImageCallback;

	private File mCropPhotoFile;
	private File mCapturePhotoFile;

	public interface CropImageCallback {
		public void onCropImage(File file, Intent data);
	}

	public AvatarUtils(Fragment fragment) {
		mFragment = fragment;
		mCropPhotoFile = new File(Utils.getDiskCacheDir(mFragment.getActivity(), "avatar"), "avatar_crop.jpg");
		mCapturePhotoFile = new File(Utils.getDiskCacheDir(mFragment.getActivity(), "avatar"), "avatar_capture.jpg");
	}

	/**
	 * Files left from an earlier round are removed first, so they cannot be taken for this round's
	 * capture or crop output.
	 */
	public void intentToCapture() {
		if (mCapturePhotoFile.exists()) {
			mCapturePhotoFile.delete();
		}
		if (mCropPhotoFile.exists()) {
			mCropPhotoFile.delete();
		}
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCapturePhotoFile));
		mFragment.startActivityForResult(captureIntent, CAMERA_REQUEST_CODE);
	}

	public void intentToGallery() {
		if (mCropPhotoFile.exists()) {
			mCropPhotoFile.delete();
		}
		Intent attachPictureIntent = new Intent();
		attachPictureIntent.setType("image/*");
		attachPictureIntent.setAction(Intent.ACTION_GET_CONTENT);
		mFragment.startActivityForResult(attachPictureIntent, IMAGE_REQUEST_CODE);
	}

	public void setCropImageCallback(CropImageCallback cropImageCallback) {
		mCropImageCallback = cropImageCallback;
	}

	public void handleActivityResult(int requestCode, int resultCode, final Intent data) {
		// Results with any other resultCode, such as a cancel, are dropped without calling back.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == IMAGE_REQUEST_CODE) {
				startPhotoZoom(data.getData());
			} else if (requestCode == CAMERA_REQUEST_CODE) {
				// The camera wrote to mCapturePhotoFile through EXTRA_OUTPUT, so the crop reads
				// that file rather than the returned intent.
				startPhotoZoom(Uri.fromFile(mCapturePhotoFile));
			} else if (requestCode == CROP_REQUEST_CODE) {
				if (data != null && mCropImageCallback != null) {
					mCropImageCallback.onCropImage(mCropPhotoFile, data);
				}
			}
		}
	}

	public void startPhotoZoom(Uri uri) {
		if (uri == null) {
			Log.d("UserEditActivity", "The uri is not exist.");
			return;
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例，这里设置正方形
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		// Both return-data and an output file are requested, so the callback receives the crop
		// file together with the result intent.
		intent.putExtra("return-data", true);
		// use the below line for circle crop.
		intent.putExtra("circleCrop", "true");
		intent.putExtra("output", Uri.fromFile(mCropPhotoFile));
		mFragment.startActivityForResult(intent, CROP_REQUEST_CODE);
	}

	public static String getRealPathFromURI(Context context, Uri contentURI) {
		String result = null;
		// Returns null when the query yields no cursor, no rows or no DATA column; otherwise it
		// returns the first row's DATA value.
		Cursor cursor = context.getContentResolver().query(contentURI, null, null, null, null);
		if (cursor != null) {
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			if (cursor.moveToFirst() && idx != -1)
				result = cursor.getString(idx);
			cursor.close();
		}
		return result;
	}

}
