/*
 * Base activity for every screen: it registers itself with ActivityCollector for its lifetime and
 * sets a layout with a title bar plus a body container. Subclasses call its helpers after
 * super.onCreate, such as addBodyView, hideTitle, full-screen mode and a click throttle. Title
 * changes are mirrored into the title bar text, and permission results are passed on to
 * EasyPermissions so its callbacks reach the activity.
 */
package com.evlatro.fun.hymi.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evlatro.fun.hymi.R;
import com.evlatro.fun.hymi.utils.ActivityCollector;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 功能：页面基类，标题栏加内容区
 **/
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    /** 两次点击的最短间隔（毫秒） */
    private static final long MIN_CLICK_DELAY = 1000;
    protected Context mContext;
    /**
     * Starts one interval in the past so the very first click is never treated as fast: at
     * elapsedRealtime 0, 0 - (-1000) = 1000, which is not below 1000.
     */
    private long lastClickTime = -MIN_CLICK_DELAY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        ActivityCollector.addActivity(this);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onDestroy() {
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        ((TextView) findViewById(R.id.title_text)).setText(title);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * 把页面布局放进标题栏下的内容区
     */
    public void addBodyView(int layoutId) {
        // Inflates straight into body_view, which exists only after onCreate has called
        // setContentView, so subclasses must call this after super.onCreate.
        LayoutInflater.from(this).inflate(layoutId, findViewById(R.id.body_view));
    }

    public void hideTitle(boolean hide) {
        findViewById(R.id.title_text).setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * 全屏时内容延伸到透明的状态栏下
     */
    public void fullScreen(Activity activity, boolean full) {
        activity.getWindow().getDecorView().setSystemUiVisibility(full ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : View.SYSTEM_UI_FLAG_VISIBLE);
        if (full) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the platform's status bar dimension by name; an id of 0 means it was not found,
        // and the height is then reported as 0.
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    public String resToString(int resId) {
        return getString(resId);
    }

    public void makeToast(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }

    /**
     * 防止重复点击：距上次点击不到 MIN_CLICK_DELAY 时返回 true
     */
    public boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < MIN_CLICK_DELAY;
        // Every call records the time, even a rejected one, so steady tapping at less than one
        // second apart keeps being rejected.
        lastClickTime = now;
        return fast;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
