/*
 * Mine tab page: the shared page layout with its button shown. The home screen tests expect a tap
 * on this button to switch to the mall page.
 */
package com.evlatro.fun.hymi.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlatro.fun.hymi.R;
import com.evlatro.fun.hymi.base.BaseFragment;

public class MineFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createPage(inflater, container, R.string.mine, true);
    }
}
