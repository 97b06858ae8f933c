/*
 * Shows one detail page: an image loaded by Picasso from the "pic" argument, the "content"
 * argument rendered as scrollable HTML over a semi-transparent mask, and a "number/count" position
 * label.
 */
package com.dordevio.tlkj.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.tlkj.R;
import com.squareup.picasso.Picasso;

public class IndustryDetailFragment extends BaseFragment {

    private ImageView imageView;

    private TextView textView;

    @Override
    public int getContentResId() {
        return R.layout.fragment_industry_detail;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageView = (ImageView) getView().findViewById(R.id.image);
        textView = (TextView) getView().findViewById(R.id.text);
        // All four values are read as strings from the arguments, so the fragment must be created
        // with an arguments Bundle.
        String imgUrl = getArguments().getString("pic");
        String content = getArguments().getString("content");
        String index = getArguments().getString("number");
        String total = getArguments().getString("count");
        Picasso.with(getActivity()).load(imgUrl).into(imageView);
        textView.setText(Html.fromHtml(content));
        // An alpha of 170 out of 255 leaves the mask about two-thirds opaque over the image.
        getView().findViewById(R.id.mask_layout).getBackground().setAlpha(170);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        TextView number = ((TextView) getView().findViewById(R.id.number));
        // For example, number "3" and count "10" show "3/10".
        number.setText(index + "/" + total);
    }

}
