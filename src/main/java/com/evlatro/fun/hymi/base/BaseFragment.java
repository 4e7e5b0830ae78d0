/*
 * Base for the tab pages: each subclass builds the same page layout through createPage with its
 * own name and button choice. A tap on the button is forwarded to whatever OnEventListener the
 * host set through setListener.
 */
package com.evlatro.fun.hymi.base;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlatro.fun.hymi.R;

public class BaseFragment extends Fragment {

    protected OnEventListener mListener;

    public interface OnEventListener {
        void doEvent();
    }

    public void setListener(OnEventListener listener) {
        mListener = listener;
    }

    /**
     * 页面：名称，有按钮时点击触发监听（只有会员有监听）
     */
    protected View createPage(LayoutInflater inflater, ViewGroup container, int nameId, boolean hasButton) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);
        ((TextView) view.findViewById(R.id.page_name)).setText(nameId);
        View button = view.findViewById(R.id.page_button);
        button.setVisibility(hasButton ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener may be set after the view exists, or never, so a tap before
                // setListener must be ignored rather than call through a null field.
                if (mListener != null) {
                    mListener.doEvent();
                }
            }
        });
        return view;
    }
}
