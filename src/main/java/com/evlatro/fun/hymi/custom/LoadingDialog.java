/*
 * Keeps at most one loading dialog: getInstance dismisses any previous one before creating
 * another. closeLoadDialog dismisses and forgets the current one, and it does nothing when none is
 * showing.
 */
package com.evlatro.fun.hymi.custom;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 功能：加载中对话框，同一时间只显示一个
 **/
public class LoadingDialog extends ProgressDialog {

    private static LoadingDialog dialog;

    private LoadingDialog(Context context) {
        super(context);
    }

    public static LoadingDialog getInstance(Context context) {
        closeLoadDialog();
        dialog = new LoadingDialog(context);
        return dialog;
    }

    /**
     * @param cancelable 1 时可用返回键取消
     */
    public void showLoadDialog(String msg, int cancelable) {
        setMessage(msg);
        // Any value other than 1 makes the dialog impossible to cancel with the back key.
        setCancelable(cancelable == 1);
        show();
    }

    public static void closeLoadDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
