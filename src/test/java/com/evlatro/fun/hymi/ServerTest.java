/*
 * Base for the screen tests. Before each test it makes the test server's certificate store the
 * default SSL factory, which RequestSever picks up, and routes HTTPS through a local proxy on the
 * port the server returns. Helpers then drive screens: await pumps the main looper until a
 * condition holds, and click moves the clock past the click throttle. enterCode and login walk
 * through the login screen using the code the server recorded for the mobile.
 */
package com.evlatro.fun.hymi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evlatro.fun.hymi.view.activities.LoginMessageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubs.AppServer;

/** Runs the app against the API stand-in, reached through the HTTPS proxy, its certificate trusted. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected AppServer server = new AppServer();

    @Before
    public void startServer() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(KeyStore.getInstance(new File("stubs/app.p12"), "changeit".toCharArray()));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // This must be set before any request is built, because RequestSever reads the default
        // factory when it creates each request's parameters.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.start(0)));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Runs the main looper, where xUtils answers, until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of 20 ms, about ten seconds, each followed by running queued
        // main-thread work. The final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static Intent awaitStarted(Activity activity) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // peek waits without consuming the intent; get then removes it, so a later call sees the
        // next started screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks once the fast-click interval has passed. */
    protected static void click(Activity activity, int id) {
        // Advancing the clock one second makes now - lastClickTime at least 1000 in
        // MainActivity.isFastClick, so the click is not dropped as fast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
    }

    protected static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static LoginMessageActivity openLogin() {
        return Robolectric.buildActivity(LoginMessageActivity.class).setup().get();
    }

    /** Enters the mobile and the code the stand-in sent for it. */
    protected LoginMessageActivity enterCode(LoginMessageActivity activity, String mobile) throws InterruptedException {
        setText(activity, R.id.phoneNum, mobile);
        click(activity, R.id.txt_get_verify_code);
        await(() -> server.codes.containsKey(mobile));
        setText(activity, R.id.edit_verify_code, server.codes.get(mobile));
        return activity;
    }

    /** Logs in on the login screen; returns the screen it opens. */
    protected Intent login(String mobile) throws InterruptedException {
        LoginMessageActivity activity = enterCode(openLogin(), mobile);
        click(activity, R.id.btn_login);
        // Accepts the agreement dialog that the login click opens; without this no screen is
        // started.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_Agree).performClick();
        return awaitStarted(activity);
    }
}
