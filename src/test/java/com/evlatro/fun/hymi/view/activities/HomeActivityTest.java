package com.evlatro.fun.hymi.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.evlatro.fun.hymi.R;
import com.evlatro.fun.hymi.ServerTest;
import com.evlatro.fun.hymi.utils.PermissionUtils;
import com.evlatro.fun.hymi.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.AppServer;

public class HomeActivityTest extends ServerTest {

    private static final int[] TABS = {R.id.tab_take_cash, R.id.tab_mall, R.id.tab_supermarket, R.id.tab_mine};
    private static final String[] PERMS = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static ActivityController<HomeActivity> home(Intent loggedIn, String vipMatch) {
        return Robolectric.buildActivity(HomeActivity.class, new Intent(loggedIn).putExtra("vipMatch", vipMatch)).setup();
    }

    /** Tags of the pages on screen, and the one selected tab. */
    private static String shown(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> pages = new ArrayList<>();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                pages.add(fragment.getTag());
            }
        }
        for (int i = 0; i < TABS.length; i++) {
            if (home.findViewById(TABS[i]).isSelected()) {
                pages.add("tab" + i);
            }
        }
        return String.join(" ", pages);
    }

    private static List<File> pictures() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        return files == null ? new ArrayList<>() : List.of(files);
    }

    @Test
    public void startPageFollowsMembershipAndVipMatch() throws Exception {
        Intent loggedIn = login(AppServer.MEMBER_MOBILE);
        String[] vipMatch = {null, "1", "2", "3"};
        String[] pages = {"mall tab1", "certify tab2", "mine tab3", "mall tab1"};
        for (int i = 0; i < vipMatch.length; i++) {
            HomeActivity member = home(loggedIn, vipMatch[i]).get();
            assertEquals(pages[i], shown(member));
            assertEquals(View.VISIBLE, member.findViewById(R.id.tab_mall).getVisibility());
        }
        HomeActivity other = home(login("13900000010"), "2").get();
        assertEquals("certify tab2", shown(other));
        assertEquals(View.GONE, other.findViewById(R.id.tab_mall).getVisibility());
    }

    @Test
    public void userInfoSavesNameAndShowsMallTabByServer() throws Exception {
        Intent loggedIn = login("13900000011");
        SharedPreferencesUtils.commitBoolean("isIsMember", true);
        HomeActivity nonMember = home(loggedIn, null).get();
        await(() -> nonMember.findViewById(R.id.tab_mall).getVisibility() == View.GONE);
        assertEquals("", SharedPreferencesUtils.getString("trueName", null));

        loggedIn = login(AppServer.MEMBER_MOBILE);
        SharedPreferencesUtils.commitBoolean("isIsMember", false);
        HomeActivity member = home(loggedIn, null).get();
        await(() -> member.findViewById(R.id.tab_mall).getVisibility() == View.VISIBLE);
        assertEquals("张三", SharedPreferencesUtils.getString("trueName", null));
    }

    @Test
    public void tabsShowTheirPages() throws Exception {
        HomeActivity home = home(login(AppServer.MEMBER_MOBILE), "1").get();
        String[] pages = {"mall tab1", "mall tab1", "certify tab2", "mine tab3"};
        for (int i = TABS.length - 1; i >= 0; i--) {
            home.findViewById(TABS[i]).performClick();
            assertEquals(pages[i], shown(home));
        }
    }

    @Test
    public void minePageButtonShowsMallForMembersOnly() throws Exception {
        HomeActivity member = home(login(AppServer.MEMBER_MOBILE), "2").get();
        member.findViewById(R.id.page_button).performClick();
        assertEquals("mall tab1", shown(member));

        HomeActivity other = home(login("13900000012"), null).get();
        other.findViewById(R.id.tab_mine).performClick();
        shown(other);
        other.getSupportFragmentManager().findFragmentByTag("mine").getView().findViewById(R.id.page_button).performClick();
        assertEquals("mine tab3", shown(other));
    }

    @Test
    public void payAndApplyBroadcastsReloadUserInfo() throws Exception {
        home(login(AppServer.MEMBER_MOBILE), null);
        for (String action : new String[]{"com.broadcast.afterPay", "com.broadcast.afterApply"}) {
            await(() -> SharedPreferencesUtils.getString("trueName", null) != null);
            SharedPreferencesUtils.removeKey("trueName");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
            await(() -> "张三".equals(SharedPreferencesUtils.getString("trueName", null)));
        }
    }

    @Test
    public void recreateShowsThePageOnScreen() throws Exception {
        ActivityController<HomeActivity> controller = home(login(AppServer.MEMBER_MOBILE), "2");
        controller.get().findViewById(R.id.tab_mall).performClick();
        assertTrue(shown(controller.recreate().get()).matches("mall tab\\d"));
    }

    @Test
    public void codeOverlayClosesAndSavesWithPermission() throws Exception {
        HomeActivity home = home(login(AppServer.MEMBER_MOBILE), null).get();
        home.findViewById(R.id.wechat_code_save).performClick();
        assertEquals(PermissionUtils.READ_PHONE_CODE, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(List.of(PERMS), List.of(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pictures().isEmpty());
        home.onRequestPermissionsResult(PermissionUtils.READ_PHONE_CODE, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pictures().size());

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        home.findViewById(R.id.wechat_code_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pictures().size());
        ((ImageView) home.findViewById(R.id.wechat_code)).setImageDrawable(null);
        home.findViewById(R.id.wechat_code_save).performClick();
        assertEquals("加载二维码失败", ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.wechat_code_close).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.wechat_code_layout).getVisibility());
    }
}
