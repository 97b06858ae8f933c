// Stands in for the image picker's MultiImageSelectorActivity: lists the device's pictures, lets the user
// check up to max_select_count of them and choose 原图, and returns select_result and YUANTU.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends Activity {
    private final ArrayList<String> mPaths = new ArrayList<String>();
    private ArrayList<String> mSelected = new ArrayList<String>();
    private int mMaxCount;
    private BaseAdapter mAdapter;
    private Button mDoneBut;
    private CheckBox mYuantuBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mis_activity_selector);
        // This stub reads only max_select_count and default_list from the intent and ignores
        // show_camera and select_count_mode, so the grid never has a camera cell and every tap
        // toggles a check. The library's MultiImageSelectorActivity puts a camera item first when
        // show_camera is true, and in mode 0 it returns the one picture tapped at once.
        mMaxCount = getIntent().getIntExtra("max_select_count", 9);
        if (getIntent().getStringArrayListExtra("default_list") != null) {
            mSelected.addAll(getIntent().getStringArrayListExtra("default_list"));
        }
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).exists()) {
                    mPaths.add(path);
                }
            }
            cursor.close();
        }

        GridView gridView = (GridView) findViewById(R.id.mis_grid);
        gridView.setEmptyView(findViewById(R.id.mis_empty));
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mPaths.size();
            }

            @Override
            public Object getItem(int position) {
                return mPaths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.mis_item_image, parent, false);
                }
                String path = mPaths.get(position);
                Picasso.with(MultiImageSelectorActivity.this).load(new File(path)).fit().centerCrop()
                        .into((ImageView) convertView.findViewById(R.id.mis_image));
                ((CheckBox) convertView.findViewById(R.id.mis_check)).setChecked(mSelected.contains(path));
                return convertView;
            }
        };
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = mPaths.get(position);
                if (!mSelected.remove(path)) {
                    if (mSelected.size() >= mMaxCount) {
                        Toast.makeText(MultiImageSelectorActivity.this, "最多只能选择" + mMaxCount + "张图片", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mSelected.add(path);
                }
                refresh();
            }
        });

        mYuantuBox = (CheckBox) findViewById(R.id.mis_yuantu);
        mDoneBut = (Button) findViewById(R.id.mis_done);
        mDoneBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putStringArrayListExtra("select_result", mSelected);
                data.putExtra("YUANTU", mYuantuBox.isChecked());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        refresh();
    }

    private void refresh() {
        mAdapter.notifyDataSetChanged();
        mDoneBut.setText("完成(" + mSelected.size() + "/" + mMaxCount + ")");
        mDoneBut.setEnabled(!mSelected.isEmpty());
    }
}
