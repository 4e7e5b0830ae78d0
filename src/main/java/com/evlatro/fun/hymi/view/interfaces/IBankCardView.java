/*
 * Callbacks that a user-info presenter drives: loading is shown and closed around a request, then
 * the parsed data is handed over.
 */
package com.evlatro.fun.hymi.view.interfaces;

import com.evlatro.fun.hymi.model.data.BankCardBean;
import com.evlatro.fun.hymi.model.data.NoticeBen;

public interface IBankCardView {
    void initView();

    void handleData(BankCardBean userInfo);

    void handleNoticeData(NoticeBen notice);

    void showLoading();

    void closeLoading();
}
