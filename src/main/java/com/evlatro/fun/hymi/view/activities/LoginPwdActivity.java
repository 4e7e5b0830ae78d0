package com.evlatro.fun.hymi.view.activities;

import com.evlatro.fun.hymi.base.MainActivity;

/**
 * 功能：密码登录页面，只有标题栏
 **/
public class LoginPwdActivity extends MainActivity {
}
