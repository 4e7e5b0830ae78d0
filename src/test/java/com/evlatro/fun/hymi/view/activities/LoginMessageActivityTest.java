/*
 * Drives the login screen against the test server. It covers prefilled saved input, the register
 * entry following the AppRegister dictionary value, and the code button's checks and countdown. It
 * also covers input and agreement checks before login, what login saves and which screen it opens,
 * the terms dialog links, the password and register links, back key handling, and login through
 * the address permission result.
 */
package com.evlatro.fun.hymi.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evlatro.fun.hymi.R;
import com.evlatro.fun.hymi.ServerTest;
import com.evlatro.fun.hymi.utils.PermissionUtils;
import com.evlatro.fun.hymi.utils.SharedPreferencesUtils;
import com.evlatro.fun.hymi.web.WebActivity;
import com.evlatro.fun.hymi.web.WebMallActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.AppServer;

public class LoginMessageActivityTest extends ServerTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String loadedUrl(Activity activity) {
        // Reads the address last passed to loadUrl on the screen's WebView.
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void openShowsSavedInputAndRegisterByDictionary() throws Exception {
        SharedPreferencesUtils.commitString("mobile", "13900000001");
        SharedPreferencesUtils.commitString("code", "123456");
        LoginMessageActivity activity = openLogin();
        assertEquals("13900000001", text(activity, R.id.phoneNum));
        assertEquals("123456", text(activity, R.id.edit_verify_code));
        // The layout only turns visible after a server reply, so the check has to wait.
        await(() -> activity.findViewById(R.id.appRegister_layout).getVisibility() == View.VISIBLE);

        server.dictionary.put("AppRegister", 0);
        LoginMessageActivity closed = openLogin();
        // Waits for the loading dialog to close, which marks the reply as handled, before checking
        // the layout.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, closed.findViewById(R.id.appRegister_layout).getVisibility());
    }

    @Test
    public void codeButtonCountsDownOnceServerSentCode() throws Exception {
        LoginMessageActivity activity = openLogin();
        View button = activity.findViewById(R.id.txt_get_verify_code);
        click(activity, R.id.txt_get_verify_code);
        // A second press with no clock advance falls inside the one-second throttle, so only one
        // empty-mobile toast is expected.
        button.performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.pls_input_phone_notice), ShadowToast.getTextOfLatestToast());

        setText(activity, R.id.phoneNum, "13900000002");
        click(activity, R.id.txt_get_verify_code);
        // The button only turns selected, starting the countdown, after the server has recorded a
        // code for the mobile.
        await(button::isSelected);
        assertTrue(server.codes.containsKey("13900000002"));
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(activity, R.id.txt_get_verify_code);
        // A click during the countdown must not open another dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Sixty seconds is the countdown length, after which the button must be unselected again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(button.isSelected());
    }

    @Test
    public void loginChecksInputAndAgreementThenOpensHome() throws Exception {
        LoginMessageActivity activity = openLogin();
        setText(activity, R.id.phoneNum, "13900000003");
        click(activity, R.id.btn_login);
        assertEquals(activity.getString(R.string.pls_input_message_code), ShadowToast.getTextOfLatestToast());
        setText(activity, R.id.edit_verify_code, "000000");
        click(activity, R.id.btn_login);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Declining the agreement is expected to close the dialog.
        dialog.findViewById(R.id.btn_NoAgree).performClick();
        assertFalse(dialog.isShowing());
        click(activity, R.id.btn_login);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_Agree).performClick();
        // A code the server did not send is expected to produce its error toast and close the
        // dialog.
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());

        assertEquals(HomeActivity.class.getName(), login("13900000003").getComponent().getClassName());
        // After a successful login the saved code is cleared, while the mobile, membership flag,
        // agreement name and token are kept.
        assertNull(SharedPreferencesUtils.getString("code", null));
        assertEquals("13900000003", SharedPreferencesUtils.getString("mobile", null));
        assertFalse(SharedPreferencesUtils.getBoolean("isIsMember", true));
        assertEquals("会员服务协议", SharedPreferencesUtils.getString("VIPServiceAgreement", null));
        assertEquals(36, SharedPreferencesUtils.getString("token", "").length());
    }

    @Test
    public void loginOpensH5MallWhenRunMyepeatsIsOne() throws Exception {
        // A RunMyepeats value of 1 in the dictionary sends login to the H5 mall instead of home.
        server.dictionary.put("RunMyepeats", 1);
        Intent next = login(AppServer.MEMBER_MOBILE);
        assertEquals(WebMallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppServer.MALL_URL, loadedUrl(Robolectric.buildActivity(WebMallActivity.class, next).setup().get()));
    }

    @Test
    public void termsDialogOnlyReadsAndOpensAgreements() {
        LoginMessageActivity activity = openLogin();
        click(activity, R.id.register_terms_detail);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each agreement link starts a WebActivity carrying a url extra; the first is checked
        // directly, and the second is launched below.
        dialog.findViewById(R.id.user_info).performClick();
        assertEquals("http://app.example:12005/privateAgreement/", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        dialog.findViewById(R.id.user_privacy).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        dialog.findViewById(R.id.btn_Agree).performClick();
        assertFalse(dialog.isShowing());
        // Agreeing closes the terms dialog without opening a new one.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        // Title and page come from the intent's title and url extras.
        assertEquals("查看协议", text(page, R.id.title_text));
        assertEquals("http://app.example:12005/registerAgreement/", loadedUrl(page));
    }

    @Test
    public void passwordAndRegisterLinksOpenTheirScreens() {
        int[] links = {R.id.login_pwd, R.id.register_register};
        Class<?>[] screens = {LoginPwdActivity.class, LoginRegisterActivity.class};
        String[] titles = {"密码登录", "注册"};
        for (int i = 0; i < links.length; i++) {
            LoginMessageActivity activity = openLogin();
            click(activity, links[i]);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Following either link finishes the login screen.
            assertTrue(activity.isFinishing());
            // The title text reaches the bar through MainActivity.onTitleChanged.
            assertEquals(titles[i], text(Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get(), R.id.title_text));
        }
    }

    @Test
    public void backMovesTaskAndAddressPermissionLogsIn() throws Exception {
        LoginMessageActivity activity = openLogin();
        // Back is consumed and moves the task to the background.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // A granted READ_ADDRESS_CODE result after a valid code is expected to perform the login
        // and open home.
        enterCode(activity, "13900000004").onRequestPermissionsResult(PermissionUtils.READ_ADDRESS_CODE, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{0});
        assertEquals(HomeActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
    }
}
