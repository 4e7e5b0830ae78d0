/*
 * Contract for loading user info, implemented by BankCardPresenterImpl.
 */
package com.evlatro.fun.hymi.presenters.interfaces;

import android.content.Context;

public interface IUserInfoPresenter {
    void getInfo(Context context);
}
