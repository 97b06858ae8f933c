// Stands in for the image picker's MainFragment: a grid of chosen pictures whose last cell opens
// MultiImageSelectorActivity; the result fills mSelectPath and isYuantu.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.adapter.MainGridAdapter2;
import me.nereo.multi_image_selector.bean.Image;

public class MainFragment extends Fragment implements MainGridAdapter2.Callback {
    private static final int REQUEST_IMAGE = 2;
    private static final int MAX_COUNT = 9;

    public ArrayList<String> mSelectPath = new ArrayList<String>();
    public boolean isYuantu;
    private MainGridAdapter2 mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mis_fragment_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final GridView gridView = (GridView) getView().findViewById(R.id.fragment_main_gridview);
        mAdapter = new MainGridAdapter2(getActivity(), this);
        mAdapter.setData(toImages(mSelectPath));
        gridView.setAdapter(mAdapter);
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (gridView.getColumnWidth() > 0) {
                    mAdapter.setItemSize(gridView.getColumnWidth());
                }
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == mSelectPath.size()) {
                    Intent intent = new Intent(getActivity(), MultiImageSelectorActivity.class);
                    intent.putExtra("show_camera", true);
                    intent.putExtra("max_select_count", MAX_COUNT);
                    intent.putExtra("select_count_mode", 1);
                    intent.putExtra("default_list", mSelectPath);
                    startActivityForResult(intent, REQUEST_IMAGE);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            isYuantu = data.getBooleanExtra("YUANTU", false);
            mSelectPath = data.getStringArrayListExtra("select_result");
            mAdapter.setData(toImages(mSelectPath));
        }
    }

    @Override
    public void callbackDelete(String path) {
        mSelectPath.remove(path);
        mAdapter.setData(toImages(mSelectPath));
    }

    private List<Image> toImages(List<String> paths) {
        List<Image> images = new ArrayList<Image>();
        for (String path : paths) {
            Image image = new Image();
            image.path = path;
            images.add(image);
        }
        return images;
    }
}
