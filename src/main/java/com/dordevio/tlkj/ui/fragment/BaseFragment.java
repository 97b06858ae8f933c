/*
 * Fragment base whose view is the layout returned by getContentResId, inflated without attaching
 * it to the container, because the fragment manager adds the view itself.
 */
package com.dordevio.tlkj.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    public abstract int getContentResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getContentResId(), container, false);
    }
}
