package com.evlatro.fun.hymi.view.activities;

import com.evlatro.fun.hymi.base.MainActivity;

/**
 * 功能：注册页面，只有标题栏
 **/
public class LoginRegisterActivity extends MainActivity {
}
