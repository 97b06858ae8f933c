// Stands in for the image picker's MainGridAdapter2: the grid of chosen pictures, each with a delete
// control, and a last cell that adds one.
package me.nereo.multi_image_selector.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.R;
import me.nereo.multi_image_selector.bean.Image;

public class MainGridAdapter2 extends BaseAdapter {

    public interface Callback {
        void callbackDelete(String path);
    }

    private final Context mContext;
    private final Callback mCallback;
    private List<Image> mImages = new ArrayList<Image>();
    private int mItemSize;

    public MainGridAdapter2(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void setItemSize(int itemSize) {
        if (mItemSize != itemSize) {
            mItemSize = itemSize;
            notifyDataSetChanged();
        }
    }

    public void setData(List<Image> images) {
        mImages = images != null ? images : new ArrayList<Image>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mImages.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < mImages.size() ? mImages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mis_item_chosen, parent, false);
        }
        if (mItemSize > 0) {
            convertView.setLayoutParams(new AbsListView.LayoutParams(mItemSize, mItemSize));
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.mis_image);
        View deleteView = convertView.findViewById(R.id.mis_delete);
        if (position == mImages.size()) {
            // the add cell
            Picasso.with(mContext).cancelRequest(imageView);
            imageView.setImageResource(android.R.drawable.ic_menu_add);
            deleteView.setVisibility(View.GONE);
        } else {
            final String path = mImages.get(position).path;
            Picasso.with(mContext).load(new File(path)).fit().centerCrop().into(imageView);
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.callbackDelete(path);
                }
            });
        }
        return convertView;
    }
}
