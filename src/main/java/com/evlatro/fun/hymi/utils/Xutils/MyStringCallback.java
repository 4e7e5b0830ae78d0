/*
 * Base xUtils callback whose only behaviour is a short network-error toast on failure; the other
 * callbacks do nothing. Subclasses override onSuccess and call super.onError to keep the toast.
 */
package com.evlatro.fun.hymi.utils.Xutils;

import android.content.Context;
import android.widget.Toast;

import com.evlatro.fun.hymi.R;

import org.xutils.common.Callback;

/**
 * 功能：请求回调基类，网络出错时提示
 **/
public class MyStringCallback<T> implements Callback.CommonCallback<T> {

    private final Context mContext;

    public MyStringCallback(Context context) {
        mContext = context;
    }

    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancelled(CancelledException cex) {
    }

    @Override
    public void onFinished() {
    }
}
