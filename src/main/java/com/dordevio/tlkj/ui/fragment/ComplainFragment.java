/*
 * Complaint form built on the image-selector MainFragment, whose inherited mSelectPath lists the
 * images the user picked. On start it binds the views and loads the complaint types; the type
 * dialog records the chosen index in mCurrentPosition. Commit checks the inputs, then
 * uploadDataFromNet posts the text and reads back a target id. Each image is then posted on its
 * own against that id, either as the original file or compressed. Success replies are counted with
 * threadCount against photoCount, so the activity closes after the last image.
 */
package com.dordevio.tlkj.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.HandyResponseHandler;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.model.Type;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.util.GsonUtils;
import com.dordevio.tlkj.util.ImageCompressUtils;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import me.nereo.multi_image_selector.MainFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplainFragment extends MainFragment {

	public static final int REQUEST_CODE_TAKE_PICTURE = 1000;
	public static final int REQUEST_CODE_ATTACH_PICTURE = 2000;
	private EditText mTitleEdit;
	private EditText mContentEdit;
	private LinearLayout mImgLayout;
	private List<Type> mTypeList;
	private TextView mTypeTev;
	/**
	 * Index into mTypeList of the chosen type; it is 0 after types load and changes only through
	 * the picker dialog.
	 */
	private int mCurrentPosition;
	private File mFile;

	private static final String TAG = "ComplainFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_complain, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are bound first because the type request's callback writes into mTypeTev.
		initViews();
		fillDataFromNet();
	}

	private void initViews() {
		mTypeTev = (TextView) getView().findViewById(R.id.type);
		mTitleEdit = (EditText) getView().findViewById(R.id.title);
		mContentEdit = (EditText) getView().findViewById(R.id.content);
		mImgLayout = (LinearLayout) getView().findViewById(R.id.img_layout);
		mTypeTev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTypeList == null || mTypeList.size() == 0){
					Toast.makeText(getActivity(), "未获取到类型...", Toast.LENGTH_SHORT).show();
					return;
				}
				// Names are copied in list order, so the dialog's "which" is directly an index
				// into mTypeList.
				final String[] arr = new String[mTypeList.size()];
				for (int i = 0; i < mTypeList.size(); i++) {
					arr[i] = mTypeList.get(i).name;
				}
				new AlertDialog.Builder(getActivity())
						.setTitle("选择类型:")
						.setItems(arr, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mTypeTev.setText(arr[which]);
								mCurrentPosition = which;
							}
						})
						.setNegativeButton("",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create().show();
			}
		});

		getView().findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs each selected path for debugging; it has no effect on the submission.
				for (int i = 0; i < mSelectPath.size(); i++) {
					String path = mSelectPath.get(i);
					Log.d(TAG, "path=" + path);
				}
				// Both the title and the content must be non-empty before anything is sent.
				if (TextUtils.isEmpty(mTitleEdit.getText().toString())
						|| TextUtils.isEmpty(mContentEdit.getText().toString())) {
					Toast.makeText(getActivity(), "地点或者内容不能为空...", Toast.LENGTH_SHORT).show();
					return;
				}
				// Required because uploadDataFromNet reads mTypeList.get(mCurrentPosition) for the
				// type id.
				if (mTypeList == null || mTypeList.size() == 0){
					Toast.makeText(getActivity(), "未获取到类型...", Toast.LENGTH_SHORT).show();
					return;
				}

				uploadDataFromNet();
			}
		});
	}

	private void fillDataFromNet() {
		AsyncHttpHelper.get("api/get_SuggestionType.ashx", null,
				new HandyResponseHandler() {
					@Override
					public void onResponseString(String responseString) {
						// A reply that cannot be parsed yields null, and then the type list stays
						// unset with no message.
						Type.TypeResult typeResult = GsonUtils.fromJson(responseString, Type.TypeResult.class);
						if (typeResult == null)
							return;
						if (!typeResult.isValid())
							Toast.makeText(getActivity(), typeResult.message, Toast.LENGTH_LONG).show();
						else {
							mTypeList = typeResult.list;
							if (mTypeList != null && mTypeList.size() > 0) {
								// Pre-selects the first type so a commit works without opening the
								// picker.
								mTypeTev.setText(mTypeList.get(0).name);
								mCurrentPosition = 0;
							}
						}
					}
				});
	}

	private void uploadDataFromNet() {
		String title = mTitleEdit.getText().toString();
		String content = mContentEdit.getText().toString();
		RequestParams params = new RequestParams();
		params.put("ukey", User.getUserFromDb().uid);
		// Sends the chosen type's id, not the name shown in mTypeTev.
		params.put("type", mTypeList.get(mCurrentPosition).id);
		params.put("title", title);
		params.put("content", content);
		AsyncHttpHelper.post("api/post_addSuggestionInfo.ashx", params,
				new ProgressResponseHandler(getActivity(), "正在提交..") {
					@Override
					public void onResponseString(String responseString) {
						if (!TextUtils.isEmpty(responseString)) {
							try {
								JSONObject response = new JSONObject(responseString);
								if (response.optString("code").equals("1")) {
									JSONArray jsonArray = response.optJSONArray("result");
									String targetid = "";
									// If several results come back, the target id of the last one
									// is used for the image uploads.
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject object = jsonArray.getJSONObject(i);
										targetid = object.optString("targetid");
									}
									int size = mSelectPath.size();
									// With no images attached, the text post alone completes the
									// submission.
									if (size == 0 ) {
										Toast.makeText(getActivity(), "发送成功...", Toast.LENGTH_LONG).show();
										getActivity().finish();
										return;
									}
									// Holds the value threadCount must reach on the final success,
									// e.g. 3 images give photoCount 2, threadCount steps 0 to 1 to
									// 2, and the third success finishes.
									photoCount = size - 1;
									// isYuantu is inherited and selects the original files;
									// otherwise each image is compressed before upload.
									if (isYuantu) {
										for (int i = 0; i < mSelectPath.size(); i++) {
											String filePath = mSelectPath.get(i);
											uploadFiles(targetid, filePath);
										}
									} else {
										for (int i = 0; i < mSelectPath.size(); i++) {
											String filePath = mSelectPath.get(i);
											String path = ImageCompressUtils.getFile(getActivity(), filePath).getAbsolutePath();
											uploadFiles(targetid, path);
										}
									}
								}else {
									String message = response.optString("message");
									Toast.makeText(getActivity(), ""+message, Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// Shown only when the reply is not valid JSON; an empty reply
								// shows nothing.
								Toast.makeText(getActivity(), "提交失败...", Toast.LENGTH_LONG).show();
							}
						}
					}
				});
	}

	/**
	 * Same upload request as uploadFiles, but it sends the file held in mFile rather than a path
	 * argument.
	 */
	private void uploadFileFromNet(String targetid) {
		RequestParams params = new RequestParams();
		params.put("ukey", User.getUserFromDb().uid);
		params.put("targetid", targetid);
		try {
			params.put("suggestimg", mFile, "application/octet-stream");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// A repeatable entity lets the HTTP client resend the body on retry, and turning off the
		// JSON streamer keeps the params a multipart form.
		params.setHttpEntityIsRepeatable(true);
		params.setUseJsonStreamer(false);
		AsyncHttpHelper.post("Account/UserUpload.ashx", params, new HandyResponseHandler() {
			@Override
			public void onResponseString(String responseString) {
				try {
					JSONObject response = new JSONObject(responseString);
					if (!response.optString("code").equals("1")) {
						String message = response.optString("message");
						Toast.makeText(getActivity(), ""+message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private int photoCount;
	private int threadCount = 0;

	private void uploadFiles(String targetid, String filePath) {
		RequestParams params = new RequestParams();
		params.put("ukey", User.getUserFromDb().uid);
		params.put("targetid", targetid);
		try {
			// A path that cannot be opened is skipped and sends nothing.
			params.put("suggestimg", new File(filePath), "application/octet-stream");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		params.setHttpEntityIsRepeatable(true);
		params.setUseJsonStreamer(false);
		AsyncHttpHelper.post("Account/UserUpload.ashx", params, new HandyResponseHandler() {
			@Override
			public void onResponseString(String responseString) {
				// The screen may be gone before the last answer comes.
				if (getActivity() == null)
					return;
				try {
					JSONObject response = new JSONObject(responseString);
					// A failed reply shows the server message and is not counted toward
					// photoCount.
					if (response.optString("code").equals("1")) {
						// Finish once the last of the selected images has been uploaded
						if (threadCount == photoCount) {
							Toast.makeText(getActivity(), "发送成功...", Toast.LENGTH_LONG).show();
							getActivity().finish();
						}else {
							threadCount++;
						}
						Log.d(TAG, "count="+threadCount);
					}else {
						String message = response.optString("message");
						Toast.makeText(getActivity(), ""+message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only passes the result on to MainFragment; no request codes are handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
