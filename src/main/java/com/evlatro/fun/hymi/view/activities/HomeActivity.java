/*
 * Runs a bottom-tab home screen that shows one of three pages (mall, certify, mine) in a single
 * frame, hiding the previous page rather than replacing it. onCreate builds the bank-card
 * presenter and inflates the layout. It then picks the starting page from the cached membership
 * flag and the "vipMatch" intent extra, asks the presenter for user info, and registers a receiver
 * whose callback repeats that request. The presenter answers through handleData, which stores the
 * user's true name and shows or hides the mall tab. currentFragment is shared by switchFragment
 * and the save/restore callbacks, so every page change must go through switchFragment.
 */
package com.evlatro.fun.hymi.view.activities;

import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlatro.fun.hymi.R;
import com.evlatro.fun.hymi.base.BaseFragment;
import com.evlatro.fun.hymi.base.MainActivity;
import com.evlatro.fun.hymi.custom.LoadingDialog;
import com.evlatro.fun.hymi.listeners.AfterPayListener;
import com.evlatro.fun.hymi.model.data.BankCardBean;
import com.evlatro.fun.hymi.model.data.NoticeBen;
import com.evlatro.fun.hymi.presenters.BankCardPresenterImpl;
import com.evlatro.fun.hymi.presenters.interfaces.IUserInfoPresenter;
import com.evlatro.fun.hymi.receivers.AfterPayReceiver;
import com.evlatro.fun.hymi.utils.PermissionUtils;
import com.evlatro.fun.hymi.utils.SharedPreferencesUtils;
import com.evlatro.fun.hymi.utils.UIHelper;
import com.evlatro.fun.hymi.utils.UpdateManager;
import com.evlatro.fun.hymi.view.fragments.CertifyFragment;
import com.evlatro.fun.hymi.view.fragments.HomeFragment;
import com.evlatro.fun.hymi.view.fragments.MallFragment;
import com.evlatro.fun.hymi.view.fragments.MineFragment;
import com.evlatro.fun.hymi.view.interfaces.IBankCardView;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class HomeActivity extends MainActivity implements
        IBankCardView,
        EasyPermissions.PermissionCallbacks {

    /**
     * Tracks the page now shown so the next switch knows what to hide; it starts as an empty
     * placeholder that switchFragment replaces on its first call.
     */
    Fragment currentFragment = new Fragment();
    /**
     * The pages are created eagerly; after a recreate, onRestoreInstanceState swaps these fields
     * for the instances the fragment manager restored by tag.
     */
    HomeFragment mTakeCashFragment = new HomeFragment();
    MallFragment mMallFragment = new MallFragment();
    MineFragment mMineFragment = new MineFragment();
    CertifyFragment mCertifyFragment = new CertifyFragment();
    /**
     * Tab views in index order: 0 take-cash, 1 mall, 2 supermarket, 3 mine; changeTab indexes this
     * array, so callers' positions must follow this order.
     */
    private TextView[] tabs;
    private IUserInfoPresenter mPresenter;
    private RelativeLayout mCodeLayout;
    private ImageView mImgCode;
    /**
     * First read from preferences in initView, then overwritten by the presenter's answer in
     * handleData.
     */
    private boolean isIsMember;
    private TextView mTabMall;
    private String vipMatch;
    private AfterPayReceiver afterPayReceiver;
    /**
     * Lets initView tell a fresh start (null) from a recreate, where the fragment manager has
     * already re-added the pages and adding them again would add second copies.
     */
    private Bundle mSavedInstanceState;
    private UpdateManager updateManager;

    /**
     * 用于认证的监听器
     */
    BaseFragment.OnEventListener certifyListener = new BaseFragment.OnEventListener() {
        @Override
        public void doEvent() {
            // Fired by the take-cash and mine pages once initListener wires it; it moves the user
            // to the mall page and highlights the mall tab.
            switchFragment(mMallFragment, "mall").commit();
            changeTab(1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before initData, which calls it.
        mPresenter = new BankCardPresenterImpl(this);
        addBodyView(R.layout.activity_home);
        hideTitle(true);
        fullScreen(this, false);
        // Stored before initView, which reads it to decide whether to add the starting page.
        this.mSavedInstanceState = savedInstanceState;
        initView();
        initData();
        // The receiver registered here is unregistered in onDestroy.
        initBroadcast();
    }

    private void initData() {
        mPresenter.getInfo(mContext);
    }

    @Override
    public void initView() {
        TextView mTabTakeCash = findViewById(R.id.tab_take_cash);
        mTabTakeCash.setOnClickListener(this);
        mTabMall = findViewById(R.id.tab_mall);
        mTabMall.setOnClickListener(this);
        TextView mTabSupermarket = findViewById(R.id.tab_supermarket);
        mTabSupermarket.setOnClickListener(this);
        TextView mTabMine = findViewById(R.id.tab_mine);
        mTabMine.setOnClickListener(this);
        tabs = new TextView[]{mTabTakeCash, mTabMall, mTabSupermarket, mTabMine};
        vipMatch = getIntent().getStringExtra("vipMatch");
        mImgCode = findViewById(R.id.wechat_code);
        mCodeLayout = findViewById(R.id.wechat_code_layout);
        mCodeLayout.setOnClickListener(this);
        ImageView mImgClose = findViewById(R.id.wechat_code_close);
        mImgClose.setOnClickListener(this);
        ImageView mImgSave = findViewById(R.id.wechat_code_save);
        mImgSave.setOnClickListener(this);
        // Reads the cached flag (false if never stored); the fresh value arrives later through
        // handleData, which toggles the mall tab but does not change the page.
        isIsMember = SharedPreferencesUtils.getBoolean("isIsMember", false);
        Log.i("getUserDdata", "isIsMember========" + isIsMember);
        // Members start on a page chosen by the "vipMatch" extra: "1" shows certify, "2" shows
        // mine, and empty or any other value shows mall. Non-members always start on certify with
        // the mall tab hidden. A recreate keeps the restored pages.
        if (isIsMember) {
            mTabMall.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(vipMatch)) {
                if (mSavedInstanceState == null) switchFragment(mMallFragment, "mall").commit();
                changeTab(1);
            } else if (vipMatch.equals("1")) {
                if (mSavedInstanceState == null) switchFragment(mCertifyFragment, "certify").commit();
                changeTab(2);
            } else if (vipMatch.equals("2")) {
                if (mSavedInstanceState == null) switchFragment(mMineFragment, "mine").commit();
                changeTab(3);

            } else {
                if (mSavedInstanceState == null) switchFragment(mMallFragment, "mall").commit();
                changeTab(1);
            }
            // Only members get the certify listener wired into the take-cash and mine pages here.
            initListener();
        } else {
            mTabMall.setVisibility(View.GONE);
            if (mSavedInstanceState == null) switchFragment(mCertifyFragment, "certify").commit();
            changeTab(2);
        }

    }

    /**
     * Also called after a restore, because the restored page instances come from the fragment
     * manager and never had setListener called on them.
     */
    private void initListener() {
        mTakeCashFragment.setListener(certifyListener);
        mMineFragment.setListener(certifyListener);
    }

    @Override
    public void onClick(View v) {
        // The take-cash and mall tabs both open the mall page and highlight index 1; supermarket
        // opens certify (index 2) and mine opens mine (index 3).
        switch (v.getId()) {
            case R.id.tab_take_cash:
                switchFragment(mMallFragment, "mall").commit();
                changeTab(1);
                break;
            case R.id.tab_mall:
                switchFragment(mMallFragment, "mall").commit();
                changeTab(1);
                break;
            case R.id.tab_supermarket:
                switchFragment(mCertifyFragment, "certify").commit();
                changeTab(2);
                break;
            case R.id.tab_mine:
                switchFragment(mMineFragment, "mine").commit();
                changeTab(3);
                break;
            case R.id.wechat_code_close:
                mCodeLayout.setVisibility(View.GONE);
                break;
            case R.id.wechat_code_save:
                //申请读取手机状态和存储权限
                PermissionUtils.requestPermission(HomeActivity.this, new String[]{"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionUtils.PermissionListener() {
                    @Override
                    public void handleWithPermission() {
                        createCodeBitmap();
                    }
                }, resToString(R.string.need_read_phone_permission), PermissionUtils.READ_PHONE_CODE);
                break;
        }
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only the QR-code request code triggers the save; other request codes are ignored.
        if (requestCode == PermissionUtils.READ_PHONE_CODE) {
            createCodeBitmap();
        }

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bitmap bitmap = (Bitmap) msg.obj;
            UIHelper.saveImageToGallery(mContext, bitmap);
        }
    };

    private void createCodeBitmap() {
        // The drawable is null when the QR image has not loaded; the user is told, and no message
        // is sent.
        Drawable imgDrawable = mImgCode.getDrawable();
        if (imgDrawable == null) {
            makeToast("加载二维码失败", Toast.LENGTH_SHORT);
            return;
        }

        Message msg = new Message();
        // Expects the ImageView to hold a BitmapDrawable; any other drawable type makes this cast
        // throw ClassCastException.
        msg.obj = ((BitmapDrawable) imgDrawable).getBitmap();
        handler.sendMessage(msg);
    }

    /**
     * Selects the tab at position and deselects every other one; position must be 0 to 3 or the
     * array access throws. Example: changeTab(2) selects supermarket and clears tabs 0, 1 and 3.
     */
    private void changeTab(int position) {
        int tabsNumber = tabs.length;
        tabs[position].setSelected(true);
        for (int i = 0; i < tabsNumber; i++) {
            if (i != position)
                tabs[i].setSelected(false);
        }
    }

    /**
     * Builds the transaction without committing it, so callers must commit. A page not yet added
     * is added to home_frame under the tag after the current page is hidden; an added page is
     * shown while the current one is hidden. currentFragment changes before the commit runs.
     * Example: mall then mine leaves both added, with mall hidden and mine shown.
     */
    private FragmentTransaction switchFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            // 先判断是否被add过
            if (currentFragment != null) {
                transaction.hide(currentFragment); // 隐藏当前的fragment
            }
            transaction.add(R.id.home_frame, fragment, tag); // 添加到Activity的界面中
        } else {
            transaction.hide(currentFragment).show(fragment); // 隐藏当前的fragment，显示下一个
        }
        currentFragment = fragment;
        return transaction;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tag of the visible page so onRestoreInstanceState can show it again.
        outState.putString("fragment_id", currentFragment.getTag());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // To restore the fragments here to avoid exceptions such as overlap
        super.onRestoreInstanceState(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // Pages added before the recreate are looked up by tag so the fields point at the live
        // instances; pages not found are replaced with new instances below.
        mTakeCashFragment = (HomeFragment) fm.findFragmentByTag("take_cash");
        mMallFragment = (MallFragment) fm.findFragmentByTag("mall");
        mCertifyFragment = (CertifyFragment) fm.findFragmentByTag("certify");
        mMineFragment = (MineFragment) fm.findFragmentByTag("mine");

        if (mTakeCashFragment == null)
            mTakeCashFragment = new HomeFragment();
        if (mMallFragment == null)
            mMallFragment = new MallFragment();
        if (mCertifyFragment == null)
            mCertifyFragment = new CertifyFragment();
        if (mMineFragment == null)
            mMineFragment = new MineFragment();

        initListener();

        // Example: a saved "mine" tag leads to switchFragment(mMineFragment, "mine"); since that
        // restored page is already added, it is shown and currentFragment is hidden.
        String fragId = savedInstanceState.getString("fragment_id");
        if (!TextUtils.isEmpty(fragId)) {
            setFragment(fragId);
        }

    }

    /**
     * Maps a saved tag to its page: "take_cash" falls through to the mall page, and an unknown tag
     * leaves the view unchanged.
     */
    private void setFragment(String tag) {
        switch (tag) {
            case "take_cash":
            case "mall":
                switchFragment(mMallFragment, tag).commit();
                break;
            case "certify":
                switchFragment(mCertifyFragment, tag).commit();
                break;
            case "mine":
                switchFragment(mMineFragment, tag).commit();
                break;
        }
    }

    @Override
    public void showLoading() {
        LoadingDialog.getInstance(HomeActivity.this).showLoadDialog(getString(R.string.empty), 0);
    }

    @Override
    public void closeLoading() {
        LoadingDialog.closeLoadDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back sends the whole task to the background instead of finishing, so this activity
            // and its pages stay alive.
            case KeyEvent.KEYCODE_BACK:
                moveTaskToBack(true);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private long exitTime = 0;

    /**
     * A call more than 2000 ms after the last recorded one shows a hint and records the time; a
     * call within 2000 ms finishes and ends the process. With exitTime at 0, the first call always
     * shows the hint.
     */
    private void exit() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序",
                    Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    public void handleData(BankCardBean userInfo) {
        // Stores the true name and applies the server's membership only to the mall tab; the shown
        // page and the cached preference flag are left as they are.
        BankCardBean.ResultBean result = userInfo.getResult();
        //获取用户名
        SharedPreferencesUtils.commitString("trueName", result.getTrueName());
        userInfo.getResult().getDictionary();
        isIsMember = result.isIsMember();
        if (!isIsMember) {
            mTabMall.setVisibility(View.GONE);
        } else {
            mTabMall.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleNoticeData(NoticeBen notice) {

    }

    //初始化动态接收者
    private void initBroadcast() {
        // Each afterPay or afterApply broadcast re-requests user info, so handleData refreshes the
        // mall tab's visibility.
        afterPayReceiver = new AfterPayReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.broadcast.afterPay");
        filter.addAction("com.broadcast.afterApply");
        afterPayReceiver.setListener(new AfterPayListener() {
            @Override
            public void onReceive() {
                initData();
            }
        });
        mContext.registerReceiver(afterPayReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Uses the same context that registered the receiver in initBroadcast.
        mContext.unregisterReceiver(afterPayReceiver);
        super.onDestroy();
    }
}
