/*
 * Composes and posts a forum entry made of a title, content, a tag fetched from the server and at
 * most one image. onCreate creates the progress dialog, binds the views and loads the tag list.
 * The grid opens the image picker, and onActivityResult stores the picked path in mSelectPath and
 * mImagePath. The adapter's delete callback clears them again through dataDelete. uploadData reads
 * all of this state and posts a multipart form, showing the progress dialog in onStart and
 * cancelling it on success or failure.
 */
package com.dordevio.tlkj.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.model.Type;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.util.GsonUtils;
import com.dordevio.tlkj.util.ImageCompressUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.adapter.MainGridAdapter2;
import me.nereo.multi_image_selector.bean.Image;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SendActivity extends DefaultToolbarActivity implements MainGridAdapter2.Callback {
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int REQUEST_IMAGE = 2;
    private GridView mGridView;
    /**
     * Paths from the picker; each picker result replaces the whole list rather than adding to it.
     */
    public ArrayList<String> mSelectPath = new ArrayList<String>();
    private Button mSubmitBut;
    MainGridAdapter2 mainGridAdapter2;
    /**
     * Taken from the picker's "YUANTU" extra. When true, the picked file is uploaded as-is; when
     * false, the file from ImageCompressUtils.getFile is uploaded.
     */
    public    boolean isYuantu;
    private  ProgressDialog mProgressDialog;
    private EditText mContentEdit;
    private EditText mTitleEdit;

    private Uri mUri;
    private TextView mTagText;
    private View   mTagLayout;
    /**
     * Stays null until initData's response arrives; showDialog does nothing while it is null.
     */
    private List<Type> mTypeList;
    /**
     * Index into mTypeList whose id is sent as bordid; kept in step with the label in mTagText.
     */
    private int mCurrentPosition = 0;
    /**
     * The single image to upload: the first picked path, cleared when that image is deleted.
     */
    private String mImagePath;




    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        // Created before the views and the network calls, because the upload callbacks show and
        // cancel it.
        mProgressDialog=new ProgressDialog(mContext);

        findViews();

        initData();
    }

    @Override
    public int getContentResId() {
        return R.layout.activity_send;
    }

    private void findViews(){
        mSubmitBut=(Button)findViewById(R.id.submit);
        mTagLayout=findViewById(R.id.tag_layout);
        mContentEdit=(EditText)findViewById(R.id.content);
        mTitleEdit=(EditText)findViewById(R.id.title);
        mTagText=(TextView)findViewById(R.id.tag_text);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mGridView = (GridView) findViewById(R.id.fragment_main_gridview);

        mainGridAdapter2 = new MainGridAdapter2(this, this);
        mGridView.setAdapter(mainGridAdapter2);
        // The grid has no width until it is laid out, so the column size is computed in the first
        // global-layout pass, and the listener then removes itself so this runs once. Example:
        // width 1080, image_size 300 and space_size 10 give 3 columns, each (1080 - 20) / 3 = 353
        // px.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {
                final int width = mGridView.getWidth();
                int desireSize = getResources().getDimensionPixelOffset(R.dimen.image_size);
                final int numCount = width / desireSize;
                int columnSpace = getResources().getDimensionPixelOffset(R.dimen.space_size);
                int columnWidth = (width - columnSpace * (numCount - 1)) / numCount;
                mainGridAdapter2.setItemSize(columnWidth);

                // removeOnGlobalLayoutListener exists from API 16; older devices need the older
                // removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= 16) {
                    mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }

        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the cell whose position equals the number of picked paths opens the picker;
                // taps on other cells do nothing here. The picker offers the camera and allows one
                // image, and the current selection is passed as default_list when it is not empty.
                if(position==mSelectPath.size()){
                    Intent intent = new Intent(SendActivity.this, MultiImageSelectorActivity.class);
                    intent.putExtra("show_camera", true);
                    intent.putExtra("max_select_count", 1);
                    intent.putExtra("select_count_mode", 1);
                    if (mSelectPath != null && mSelectPath.size() > 0) {
                        intent.putExtra("default_list", mSelectPath);
                    }
                    startActivityForResult(intent, REQUEST_IMAGE);
                }
            }
        });
        mSubmitBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadData();
            }
        });
        mTagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    /**
     * On a valid, non-empty list, the first tag is shown and mCurrentPosition is reset to 0, so
     * the default bordid matches the visible label.
     */
    private void initData(){
        AsyncHttpHelper.get("api/get_linqbbstype.ashx", null, new ProgressResponseHandler(this) {
            @Override
            public void onResponseString(final String responseString) {
                final Type.TypeResult typeResult = GsonUtils.fromJson(responseString, Type.TypeResult.class);
                if (typeResult != null) {
                    if (!typeResult.isValid()) {
                        Toast.makeText(SendActivity.this, typeResult.message, Toast.LENGTH_LONG).show();
                    } else {
                      mTypeList=typeResult.list;
                      if(mTypeList!=null&&mTypeList.size()>0) {
                          mTagText.setText(mTypeList.get(0).title);
                          mCurrentPosition=0;
                      }
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                isYuantu = data.getBooleanExtra("YUANTU", false);
                // Replaces the selection wholesale, then refreshes the grid from the new list.
                mSelectPath = data.getStringArrayListExtra("select_result");
                mainGridAdapter2.setData(toImages(mSelectPath));
                // With max_select_count set to 1 the list normally holds one path, and that path
                // becomes the upload image.
                mImagePath=mSelectPath.get(0);
            }
        }
    }

    /**
     * Wraps each path in an Image with only path set, keeping the order.
     */
    private List<Image>toImages( ArrayList<String> selectPath ) {
        List<Image>images=new ArrayList<Image>();
        Image image=null;
        for(int i=0;i<selectPath.size();i++){
          image=new Image();
          image.path=selectPath.get(i);
            images.add(image) ;
        }
        return images;
    }
    /**
     * Ignores null paths and paths not in the selection. Otherwise it removes the first matching
     * entry and rebuilds the grid from the remaining paths.
     */
    public void dataDelete(String path) {
        if (path != null) {
            if (mSelectPath.contains(path)) {
                mSelectPath.remove(path);
                mainGridAdapter2.setData(toImages( mSelectPath));
                // the removed image must not be uploaded any more
                if (path.equals(mImagePath)) {
                    mImagePath = null;
                }
            }
        }
    }

    /**
     * Items follow mTypeList's order, so which indexes the list directly; picking one updates both
     * the position and the label, and "取消" only dismisses.
     */
    private  void showDialog() {
        if (mTypeList == null) {
            return;
        }
        final String[] arr=new String[mTypeList.size()];
        for(int i=0;i<mTypeList.size();i++){
            arr[i]=mTypeList.get(i).title;
        }
    new AlertDialog.Builder(this)
            .setTitle("标签：")
            .setItems(arr , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  mCurrentPosition=which;
                    mTagText.setText(arr[which]);
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }
    /**
     * ukey is the uid of the locally stored user. bordid is an empty string when no tags were
     * loaded, otherwise the id at mCurrentPosition. Empty title or content is sent as "". An image
     * is attached only when mImagePath is set and the chosen file exists; if attaching throws
     * FileNotFoundException, the post goes out without an image.
     */
    private void uploadData(){
            RequestParams params = new RequestParams();
            params.put("ukey", User.getUserFromDb().uid);
            if(mTypeList==null||mTypeList.size()==0) {
                params.put("bordid", "");
            }else{
                params.put("bordid", mTypeList.get(mCurrentPosition).id);
            }
            String content = "";
            if (!TextUtils.isEmpty(mContentEdit.getText().toString())) {
                content = mContentEdit.getText().toString();
            }
            String title = "";
            if (!TextUtils.isEmpty(mTitleEdit.getText().toString())) {
                title = mTitleEdit.getText().toString();
            }
            params.put("content", content);
            params.put("title", title);
            try {
                if (!TextUtils.isEmpty(mImagePath)){
                    if(isYuantu){
                        File file=new File(mImagePath);

                        if(file.exists()) {
                            params.put("image", file, "application/octet-stream");
                        }
                    }else {
                        File file=  ImageCompressUtils.getFile(SendActivity.this,mImagePath);
                        if(file.exists()) {
                            params.put("image", file, "application/octet-stream");
                        }

                    }
                }
            } catch (FileNotFoundException e) {
            }
            // A repeatable entity lets the HTTP client resend the body on retry. Turning the JSON
            // streamer off keeps the params encoded as a form or multipart body.
            params.setHttpEntityIsRepeatable(true);
            params.setUseJsonStreamer(false);

        // A plain TextHttpResponseHandler is used here, so the progress dialog is handled by hand:
        // onStart shows it, and both onSuccess and onFailure cancel it.
        AsyncHttpHelper.post("api/post_linqbbs_add.ashx", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                mProgressDialog.cancel();
                try {
                    JSONObject   response = new JSONObject(responseString);
                    // Only code "1" counts as success, which shows a toast and closes the screen.
                    // Other codes show the server's message, and an unparsable body is only
                    // logged, leaving the screen open with the user's input.
                    if (response.optString("code").equals("1")) {
                        Toast.makeText(mContext, "发布成功...", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        String message = response.optString("message");
                        Toast.makeText(mContext, "" + message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }




            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mProgressDialog.cancel();
                Toast.makeText(mContext, "发布失败...", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onStart() {
                mProgressDialog.setMessage("发布中...");
                mProgressDialog.show();

            }
        });
    }


    /**
     * Delete callback from MainGridAdapter2, forwarded to dataDelete.
     */
    @Override
    public void callbackDelete(String mItemPath) {
        dataDelete(mItemPath);
    }
}
