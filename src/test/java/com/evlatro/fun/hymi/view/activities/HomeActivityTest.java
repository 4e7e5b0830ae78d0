/*
 * Checks the home screen after a real login. It covers which page and tab show first, given
 * membership and the vipMatch extra, and the mall tab's visibility following the server's user
 * info. It also covers tab clicks, the mine page button, reloads on pay and apply broadcasts,
 * state across recreation, and saving the code image under permissions.
 */
package com.evlatro.fun.hymi.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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
import java.util.Arrays;
import java.util.List;

import stubs.AppServer;

public class HomeActivityTest extends ServerTest {

    private static final int[] TABS = {R.id.tab_take_cash, R.id.tab_mall, R.id.tab_supermarket, R.id.tab_mine};
    private static final String[] PERMS = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static ActivityController<HomeActivity> home(Intent loggedIn, String vipMatch) {
        // Copies the login intent so each launch adds its own vipMatch without changing the shared
        // one.
        return Robolectric.buildActivity(HomeActivity.class, new Intent(loggedIn).putExtra("vipMatch", vipMatch)).setup();
    }

    /** The tags of the pages on screen, then the selected tab. */
    private static String shown(HomeActivity home) {
        // Runs pending fragment transactions first, so visibility reflects the last click.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder shown = new StringBuilder();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Each visible fragment adds its tag and a space, and each selected tab adds tab plus
            // its index. The mall page with tab_mall selected therefore reads mall tab1.
            shown.append(fragment.isVisible() ? fragment.getTag() + " " : "");
        }
        for (int i = 0; i < TABS.length; i++) {
            shown.append(home.findViewById(TABS[i]).isSelected() ? "tab" + i : "");
        }
        return shown.toString();
    }

    private static int mallTab(HomeActivity home) {
        return home.findViewById(R.id.tab_mall).getVisibility();
    }

    private static int pictures() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // listFiles returns null when the directory does not exist yet; that case counts as no
        // pictures.
        return files == null ? 0 : files.length;
    }

    @Test
    public void startPageFollowsMembershipAndVipMatch() throws Exception {
        Intent loggedIn = login(AppServer.MEMBER_MOBILE);
        String[] vipMatch = {null, "1", "2", "3"};
        // Pairs with vipMatch by index: a member opens on mall for null or 3, on certify for 1 and
        // on mine for 2.
        String[] pages = {"mall tab1", "certify tab2", "mine tab3", "mall tab1"};
        for (int i = 0; i < vipMatch.length; i++) {
            HomeActivity member = home(loggedIn, vipMatch[i]).get();
            assertEquals(pages[i], shown(member));
            assertEquals(View.VISIBLE, mallTab(member));
        }
        // A non-member with vipMatch 2 gets certify rather than mine, and no mall tab.
        HomeActivity other = home(login("13900000010"), "2").get();
        assertEquals("certify tab2", shown(other));
        assertEquals(View.GONE, mallTab(other));
    }

    @Test
    public void userInfoSavesNameAndShowsMallTabByServer() throws Exception {
        Intent loggedIn = login("13900000011");
        // Seeds the opposite of the server's answer, so the awaited visibility can only come from
        // the fetched user info.
        SharedPreferencesUtils.commitBoolean("isIsMember", true);
        HomeActivity nonMember = home(loggedIn, null).get();
        await(() -> mallTab(nonMember) == View.GONE);

        loggedIn = login(AppServer.MEMBER_MOBILE);
        SharedPreferencesUtils.commitBoolean("isIsMember", false);
        HomeActivity member = home(loggedIn, null).get();
        await(() -> mallTab(member) == View.VISIBLE);
        assertEquals("张三", SharedPreferencesUtils.getString("trueName", null));
    }

    @Test
    public void tabsShowTheirPages() throws Exception {
        HomeActivity home = home(login(AppServer.MEMBER_MOBILE), "1").get();
        String[] pages = {"mall tab1", "mall tab1", "certify tab2", "mine tab3"};
        // Clicks from the last tab back to the first, starting from certify, so each click moves
        // away from the page already shown; the take-cash tab also leads to mall.
        for (int i = TABS.length - 1; i >= 0; i--) {
            home.findViewById(TABS[i]).performClick();
            assertEquals(pages[i], shown(home));
        }
    }

    @Test
    public void minePageButtonShowsMall() throws Exception {
        HomeActivity member = home(login(AppServer.MEMBER_MOBILE), "2").get();
        // With vipMatch 2 the mine page is on screen, and pressing the page button is expected to
        // switch to mall.
        member.findViewById(R.id.page_button).performClick();
        assertEquals("mall tab1", shown(member));
    }

    @Test
    public void payAndApplyBroadcastsReloadUserInfo() throws Exception {
        ActivityController<HomeActivity> home = home(login(AppServer.MEMBER_MOBILE), null);
        for (String action : new String[]{"com.broadcast.afterPay", "com.broadcast.afterApply"}) {
            // Each round waits for a loaded name and removes it; the broadcast must then trigger a
            // fresh fetch that saves the name again.
            await(() -> SharedPreferencesUtils.getString("trueName", null) != null);
            SharedPreferencesUtils.removeKey("trueName");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
            await(() -> "张三".equals(SharedPreferencesUtils.getString("trueName", null)));
        }
        home.destroy();
        // Destroying the screen must leave no receivers registered.
        assertEquals(List.of(), shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers());
    }

    @Test
    public void recreateShowsThePageOnScreen() throws Exception {
        ActivityController<HomeActivity> controller = home(login(AppServer.MEMBER_MOBILE), "2");
        assertEquals("mine tab3", shown(controller.recreate().get()));
        controller.get().findViewById(R.id.tab_mall).performClick();
        // Only the tag is fixed here; the tab index may be any digit after recreation.
        assertTrue(shown(controller.recreate().get()).matches("mall tab\\d"));
    }

    @Test
    public void codeOverlayClosesAndSavesWithPermission() throws Exception {
        HomeActivity home = home(login(AppServer.MEMBER_MOBILE), null).get();
        home.findViewById(R.id.wechat_code_save).performClick();
        assertEquals(PermissionUtils.READ_PHONE_CODE, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(List.of(PERMS), Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        assertEquals(0, pictures());
        // Grant results of 0 mean granted, so delivering them under READ_PHONE_CODE should run the
        // save.
        home.onRequestPermissionsResult(PermissionUtils.READ_PHONE_CODE, PERMS, new int[]{0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pictures());

        // With the permissions already held, the save runs at once without a request.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        home.findViewById(R.id.wechat_code_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pictures());
        ((ImageView) home.findViewById(R.id.wechat_code)).setImageDrawable(null);
        // With the image cleared, the save is expected to show a load-failure toast instead.
        home.findViewById(R.id.wechat_code_save).performClick();
        assertEquals("加载二维码失败", ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.wechat_code_close).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.wechat_code_layout).getVisibility());
    }
}
