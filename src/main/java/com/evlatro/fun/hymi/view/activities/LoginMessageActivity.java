/*
 * Phone-number and SMS-code login screen. On create it asks the server for the AppRegister
 * dictionary value to decide whether the registration block is shown, then wires the inputs and
 * buttons to one click handler. Requesting a code posts the phone number and starts the countdown
 * button only on status 200. Logging in saves phone and code to preferences and shows an agreement
 * dialog, whose agree button posts the login. A successful login clears the saved inputs, stores
 * profile and dictionary values in shared preferences, then opens either the home screen or a mall
 * web page fetched from the server.
 */
package com.evlatro.fun.hymi.view.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evlatro.fun.hymi.R;
import com.evlatro.fun.hymi.base.MainActivity;
import com.evlatro.fun.hymi.custom.LoadingDialog;
import com.evlatro.fun.hymi.custom.MessageButton;
import com.evlatro.fun.hymi.utils.ActivityCollector;
import com.evlatro.fun.hymi.utils.PermissionUtils;
import com.evlatro.fun.hymi.utils.SharedPreferencesUtils;
import com.evlatro.fun.hymi.utils.Xutils.MyStringCallback;
import com.evlatro.fun.hymi.utils.Xutils.RequestSever;
import com.evlatro.fun.hymi.web.WebActivity;
import com.evlatro.fun.hymi.web.WebMallActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 功能：登录页面
 **/
public class LoginMessageActivity extends MainActivity implements EasyPermissions.PermissionCallbacks {

    private EditText mEditPhone;
    /**
     * Prefilled from the "code" preference, which survives only until a login succeeds.
     */
    private EditText mEditMessage;
    /**
     * Countdown button; its start() runs only after the server accepts a code request.
     */
    private MessageButton mTxtMessage;
    /**
     * Holds the most recently built agreement dialog so the login callback can dismiss it.
     */
    private Dialog dialog;
    /**
     * Registration block, made visible only when the AppRegister lookup returns 1.
     */
    private RelativeLayout layout;
    private String agreement;
    private int appRegister;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // getAppKey's success callback writes to layout, which initView assigns.
        super.onCreate(savedInstanceState);
        addBodyView(R.layout.activity_login_messagenew);
        hideTitle(true);
        fullScreen(this, true);
        // Asynchronous GET with key=AppRegister; the loading dialog it opens is closed in both
        // callbacks.
        getAppKey("https://app.example/api/v1/dictionary/getValueByKey", getKeyMap());
        initView();
    }

    /**
     * Sizes the status bar spacer, restores the inputs saved by an earlier login attempt and sends
     * every button's clicks to onClick.
     */
    private void initView() {
        //状态栏高度
        ViewGroup.LayoutParams params = findViewById(R.id.view_state_bar).getLayoutParams();
        // Gives the spacer the status bar's height so the full-screen content starts below it.
        params.height = getStatusBarHeight();
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.passwordLogin).setOnClickListener(this);

        // Draws text_name above any sibling views that overlap it.
        findViewById(R.id.text_name).bringToFront();

        //手机号码
        mEditPhone = findViewById(R.id.layout_phone).findViewById(R.id.phoneNum);
        // Restored from "mobile", which a login tap saves and a successful login overwrites with
        // the server's value.
        mEditPhone.setText(SharedPreferencesUtils.getString("mobile",getString(R.string.empty)));
        //验证码layout
        View view = findViewById(R.id.layout_code);
        mEditMessage = view.findViewById(R.id.edit_verify_code);
        mTxtMessage = view.findViewById(R.id.txt_get_verify_code);
        // A saved code is present only if the last login attempt did not reach status 200, since
        // success removes it.
        mEditMessage.setText(SharedPreferencesUtils.getString("code",getString(R.string.empty)));
        mTxtMessage.setOnClickListener(this);

        //密码登录按钮
        findViewById(R.id.login_pwd).setOnClickListener(this);

        //立即注册按钮
        findViewById(R.id.register_register).setOnClickListener(this);

        //登录按钮
        Button mLogin = findViewById(R.id.btn_login);
        mLogin.setText("立即登录");
        mLogin.setOnClickListener(this);

        //注册协议
        findViewById(R.id.register_terms_detail).setOnClickListener(this);

        Log.i("loginWithCode", "AppRegister========" + appRegister);
        layout = findViewById(R.id.appRegister_layout);

    }

    @Override
    public void onClick(View view) {
        // Repeated taps that arrive too soon after the previous one are dropped for every button.
        if (isFastClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.register_terms_detail://注册协议详情
                // Mode 1 opens the agreement dialog for reading only, so its agree button just
                // closes it.
                loginDialog(1);
                break;
            case R.id.login_pwd://密码登录
                startActivity(new Intent(this, LoginPwdActivity.class));
                // The current screen is finished so that back does not return to it from the
                // password screen.
                finish();
                break;
            case R.id.register_register://立即注册
                startActivity(new Intent(this, LoginRegisterActivity.class));
                finish();
                break;
            case R.id.txt_get_verify_code://获取验证码
                // Taps on a selected code button do nothing, and the phone number is not checked.
                if (mTxtMessage.isSelected()) {
                    return;
                }
                // Only emptiness is checked. Any non-empty text is sent as the mobile number.
                if (TextUtils.isEmpty(mEditPhone.getText().toString())) {
                    makeToast(resToString(R.string.pls_input_phone_notice), Toast.LENGTH_SHORT);
                    return;
                }
                getCode("https://app.example/api/v1/smscontent/genVerifyCode", getCodeMap());
                break;
            case R.id.btn_login://登录
                if (TextUtils.isEmpty(mEditPhone.getText().toString())) {
                    makeToast(resToString(R.string.pls_input_phone_notice), Toast.LENGTH_SHORT);
                    return;
                }
                if (TextUtils.isEmpty(mEditMessage.getText().toString())) {
                    makeToast(resToString(R.string.pls_input_message_code), Toast.LENGTH_SHORT);
                    return;
                }
                //手机号码和验证码保存
                if (!TextUtils.isEmpty(mEditPhone.getText().toString())) {
                    SharedPreferencesUtils.commitString("mobile",mEditPhone.getText().toString());
                }
                if (!TextUtils.isEmpty(mEditMessage.getText().toString())) {
                    SharedPreferencesUtils.commitString("code",mEditMessage.getText().toString());
                }
                // Mode 2 makes the dialog's agree button post the login.
                loginDialog(2);
                break;

        }
    }

    private void login() {
        loginWithCode("https://app.example/api/v1/customer/login", getLoginMap());
    }

    /**
     * Builds a fresh dialog on every call and replaces the dialog field. Agree dismisses it when
     * agreement is 1. For any other value agree calls login(), and the dialog stays open until the
     * login callback dismisses it on status 200 or 400.
     */
    private void loginDialog(final int agreement) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog01);
        final View view = LayoutInflater.from(this).inflate(R.layout.log_dialog, null);
        TextView mBtnAgree = view.findViewById(R.id.btn_Agree);
        TextView mBtnNoAgree = view.findViewById(R.id.btn_NoAgree);
        TextView mUserProtocol = view.findViewById(R.id.user_privacy);//居间服务条款
        TextView mUser = view.findViewById(R.id.user_info);//用户服务协议
        dialog = builder.create();
        dialog.show();

        // The custom view is set after show(), once the AlertDialog has installed its own layout,
        // so the custom view replaces that layout.
        dialog.getWindow().setContentView(view);
        // Clearing this flag lets the input method interact with the dialog's window.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mUserProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//居间服务条款
                jumpAgreementWeb("http://app.example:12005/registerAgreement/");
            }
        });
        mUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//用户服务协议
                jumpAgreementWeb("http://app.example:12005/privateAgreement/");
            }
        });
        mBtnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No dismiss in the login branch; a repeated tap before the response arrives posts
                // another login.
                if (agreement == 1) {
                    dialog.dismiss();
                } else {
                    login();
                }
            }
        });
        mBtnNoAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//不同意
                dialog.dismiss();
            }
        });
    }

    /**
     * 跳转到居间服务协议和用户使用协议
     */
    private void jumpAgreementWeb(String url) {
        // Both agreement links open the same web screen with a fixed title and differ only in URL.
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("title", "查看协议");
        intent.putExtra("url", url);
        mContext.startActivity(intent);
    }

    private Map<String, Object> getCodeMap() {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", mEditPhone.getText().toString());
        // The AUTH type is sent with every code request from this screen.
        params.put("smsType", "AUTH");
        return params;
    }


    private Map<String, Object> getLoginMap() {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", mEditPhone.getText().toString());
        // Sends the code as typed, without trimming or length checks.
        params.put("verifyCode", mEditMessage.getText().toString());
        return params;
    }

    private void getCode(final String url, Map<String, Object> params) {
        LoadingDialog.getInstance(this).showLoadDialog(getString(R.string.empty), 0);
        RequestSever.post(url, params, new MyStringCallback<String>(mContext) {
            @Override
            public void onSuccess(String result) {
                // The superclass callback runs first, and the loading dialog is then closed here.
                super.onSuccess(result);
                Log.i("getCode", "onSuccess==" + result);
                LoadingDialog.closeLoadDialog();
                JSONObject jsonObject = JSON.parseObject(result);
                int status = jsonObject.getInteger("status");
                // Any status other than 200 leaves the button idle and shows nothing to the user.
                if (status == 200) {
                    mTxtMessage.start();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                LoadingDialog.closeLoadDialog();
                // Errors are only logged; the code button stays available for another try.
                Log.i("getCode", "ex==" + ex);
            }
        });
    }

    /****
     * 获取主键
     * @param url
     * @param map
     */
    private void getAppKey(final String url, final Map<String, String> map) {
        LoadingDialog.getInstance(this).showLoadDialog(getString(R.string.empty), 0);
        RequestSever.get(url, map, new MyStringCallback<String>(mContext) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                LoadingDialog.closeLoadDialog();
                // The response is expected to carry an integer "status"; result is read only under
                // 200.
                JSONObject jsonObject = JSON.parseObject(result);
                int status = jsonObject.getInteger("status");
                switch (status) {
                    case 200:
                        Log.i("loginWithCode", "getAppKey========" + jsonObject.getInteger("result"));
                        // For example, a result of 1 shows the registration block, and 0 leaves it
                        // as the layout defines it.
                        if (jsonObject.getInteger("result") == 1) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 401:
                        // A 401 shows the server's message, and the registration block is left
                        // unchanged.
                        makeToast(jsonObject.getString("message"), Toast.LENGTH_SHORT);
                        break;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                LoadingDialog.closeLoadDialog();
            }
        });
    }

    private Map<String, String> getKeyMap() {
        Map<String, String> params = new HashMap<>();
        // Sent as the query parameter key=AppRegister.
        params.put("key", "AppRegister");
        return params;
    }

    /**
     * Posts phone and code. Status 400 shows the server message and closes the dialog. Status 200
     * stores the session and navigates on. Other statuses only close the loading dialog.
     */
    private void loginWithCode(final String url, Map<String, Object> params) {
        LoadingDialog.getInstance(this).showLoadDialog(getString(R.string.empty), 0);
        RequestSever.post(url, params, new MyStringCallback<String>(mContext) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                // 响应中包含 token，不写入日志
                Log.i("loginWithCode", "onSuccess========");
                LoadingDialog.closeLoadDialog();
                JSONObject jsonObject = JSON.parseObject(result);
                int status = jsonObject.getInteger("status");
                switch (status) {
                    case 400:
                        makeToast(jsonObject.getString("message"), Toast.LENGTH_SHORT);
                        dialog.dismiss();
                        break;
                    case 200:
                        //获取信息成功
                        if (dialog != null) dialog.dismiss();
                        // The typed inputs are no longer needed once the server accepts them.
                        SharedPreferencesUtils.removeKey("mobile");
                        SharedPreferencesUtils.removeKey("code");
                        JSONObject json = jsonObject.getJSONObject("result");
                        JSONObject dict = json.getJSONObject("dictionary");
                        JSONObject fadada = dict.getJSONObject("FadadaTemp");
                        // Every key overwrites "VIPServiceAgreement", so the preference ends up
                        // holding the last key iterated. With a single entry, that is its key.
                        for (Map.Entry<String, Object> entry : fadada.entrySet()) {
                            System.out.println(entry.getKey() + ":" + entry.getValue());
                            SharedPreferencesUtils.commitString("VIPServiceAgreement", entry.getKey());
                        }
                        SharedPreferencesUtils.commitBoolean("isIsMember", json.getBoolean("isMember"));
                        SharedPreferencesUtils.commitString("vipCardAMoney", dict.getString("VipCardA"));
                        SharedPreferencesUtils.commitString("idCardNo", json.getString("idCardNo"));
                        SharedPreferencesUtils.commitString("name", json.getString("trueName"));
                        // Token saved here for later requests made through RequestSever and other
                        // screens.
                        SharedPreferencesUtils.commitString("token", json.getString("token"));
                        SharedPreferencesUtils.commitString("ServicePhone", dict.getString("ServicePhone"));
                        // Replaces the typed number with the one the server returns.
                        SharedPreferencesUtils.commitString("mobile", json.getString("mobile"));
                        // Checking for null first avoids unboxing a missing value. With
                        // RunMyepeats of 1 the mall is fetched, while 0 or a missing key goes
                        // straight to HomeActivity.
                        if (dict.getInteger("RunMyepeats") != null) {
                            if (dict.getInteger("RunMyepeats") == 1) {
                                //调取h5商城
                                getH5Mall();

                            } else {
                                // This screen is finished so back from home does not return to
                                // login.
                                Intent intent = new Intent(LoginMessageActivity.this, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            Intent intent = new Intent(LoginMessageActivity.this, HomeActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        break;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                LoadingDialog.closeLoadDialog();
                Log.i("loginWithCode", "onError========" + ex);
            }
        });

    }

    /**
     * 获取H5商城地址
     */
    private void getH5Mall() {
        // Mode 1 is passed to the loading dialog here, where the other requests pass 0.
        LoadingDialog.getInstance(this).showLoadDialog(getString(R.string.empty), 1);
        RequestSever.getMob("https://app.example/api/v1/memberBenefits/getH5Mall", new MyStringCallback<String>(mContext) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                LoadingDialog.closeLoadDialog();
                JSONObject jsonObject = JSON.parseObject(result);
                int status = jsonObject.getInteger("status");
                switch (status) {
                    case 200:
                        // The result string is used directly as the mall URL, and this screen
                        // closes once the web page is started.
                        jumpPayMallWeb(jsonObject.getString("result"));
                        finish();
                        break;
                    case 401:
                        //登录失效
                        ActivityCollector.removeAllActivity();
                        SharedPreferencesUtils.removeAll();
                        startActivity(new Intent(mContext, LoginMessageActivity.class));
                        break;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                // A failed mall request leaves the user on this screen, already logged in, with no
                // navigation.
                LoadingDialog.closeLoadDialog();
            }
        });
    }

    /**
     * 跳转到商城页面
     */
    private void jumpPayMallWeb(String url) {
        Intent payIntent = new Intent(mContext, WebMallActivity.class);

        payIntent.putExtra("url", url);
        // Only the URL extra is passed; no title is set, unlike the agreement pages.
        mContext.startActivity(payIntent);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Granting READ_ADDRESS_CODE posts the login directly, without showing the agreement
        // dialog.
        if (requestCode == PermissionUtils.READ_ADDRESS_CODE) {
            login();
        }
    }

    /**
     * Denial is ignored, and the user stays on this screen.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    /**
     * 屏蔽手机back按键
     *
     * @param keyCode
     * @param e
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Back sends the whole task to the background instead of finishing the screen, and
        // returning true consumes the key. All other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }


}
