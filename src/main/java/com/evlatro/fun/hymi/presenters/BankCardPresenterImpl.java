/*
 * Loads the logged-in user's info. getInfo shows the view's loading state and sends a GET that
 * carries the token, through RequestSever.getMob. On a reply it closes loading and hands a parsed
 * BankCardBean to the view only when the JSON status is 200. On a network error the base callback
 * shows its toast and loading is closed as well, so both success and error end the loading state.
 */
package com.evlatro.fun.hymi.presenters;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evlatro.fun.hymi.model.data.BankCardBean;
import com.evlatro.fun.hymi.presenters.interfaces.IUserInfoPresenter;
import com.evlatro.fun.hymi.utils.Xutils.MyStringCallback;
import com.evlatro.fun.hymi.utils.Xutils.RequestSever;
import com.evlatro.fun.hymi.view.interfaces.IBankCardView;

public class BankCardPresenterImpl implements IUserInfoPresenter {

    private final IBankCardView mView;

    public BankCardPresenterImpl(IBankCardView view) {
        mView = view;
    }

    /**
     * 获取用户信息
     */
    @Override
    public void getInfo(Context context) {
        mView.showLoading();
        RequestSever.getMob("https://app.example/api/v1/customer/getUserInfo", new MyStringCallback<String>(context) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                mView.closeLoading();
                JSONObject jsonObject = JSON.parseObject(result);
                if (jsonObject.getInteger("status") == 200) {
                    mView.handleData(jsonObject.toJavaObject(BankCardBean.class));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                mView.closeLoading();
            }
        });
    }
}
