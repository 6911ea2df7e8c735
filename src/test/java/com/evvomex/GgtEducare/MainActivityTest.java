/*
 * Drives the app through Robolectric, playing the portal's part. Each test starts MainActivity
 * with or without stored URLs and finds the two fragments by id. It then calls their
 * WebViewClients and JavaScript bridges directly, as pages would. Results are checked through
 * shadows: started intents, view visibility, prefs, alarms, dialogs and notifications. The helpers
 * read the shared fields main, attendance and notice, so startMain or startLoggedIn must run
 * before any other helper. The polling test serves the portal's answers from a local HTTP server.
 */
package com.evvomex.GgtEducare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the app does, started from MainActivity; the tests play the portal's pages. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ATTENDANCE = "https://portal.example/classes/attendance.php?id=7";
    static final String NOTICE = "https://portal.example/classes/notice.php?id=7";
    /**
     * Must equal the login URL MainActivity hard-codes, because assertOpensLogin compares against
     * it.
     */
    static final String LOGIN = "https://portal.example/classes/prta.php";

    /**
     * The activities read "MyPrefs" through this same application, so prefs written here are what
     * they see.
     */
    Context context = RuntimeEnvironment.getApplication();
    MainActivity main;
    AttendanceFragment attendance;
    NoticeFragment notice;

    @Before
    public void setUp() {
        // On a device WebView's own start-up makes the CookieSyncManager that onPageFinished syncs.
        CookieSyncManager.createInstance(context);
    }

    void startMain(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Both lookups give null when MainActivity redirected to login before setting its layout.
        attendance = (AttendanceFragment) main.getSupportFragmentManager().findFragmentById(R.id.attendance);
        notice = (NoticeFragment) main.getSupportFragmentManager().findFragmentById(R.id.notice);
    }

    void startLoggedIn() {
        // commit, not apply, so the URLs are stored before MainActivity's onCreate reads
        // "nameKey".
        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("nameKey", ATTENDANCE).putString("notice", NOTICE).commit();
        startMain(new Intent(context, MainActivity.class));
    }

    static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Takes the listener the fragment registered from SwipeRefreshLayout's private mListener field
     * and calls it, as a pull-down gesture would.
     */
    static void refresh(View sw) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(sw, "mListener")).onRefresh();
    }

    /**
     * A null active network is how the offline cases are produced.
     */
    void goOffline() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static String alertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null means no dialog has been shown since the last reset.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    Intent assertOpensLogin() {
        Intent login = nextStarted();
        assertEquals(SupportActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(LOGIN, login.getStringExtra("url"));
        assertEquals("true", login.getStringExtra("FA"));
        return login;
    }

    /**
     * Each call takes the next queued intent, and gives null once the queue is empty, so a null
     * proves nothing more was started.
     */
    Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void newUserLogsInAndSeesBothScreens() {
        // No prefs are stored yet, so MainActivity opens login and attendance and notice stay
        // null.
        startMain(new Intent(context, MainActivity.class));
        Intent login = assertOpensLogin();
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, login).setup().get();
        assertEquals(LOGIN, shadowOf(support.webView).getLastLoadedUrl());
        ((SupportActivity.javascriptInterface) shadowOf(support.webView).getJavascriptInterface("Android"))
                .login(ATTENDANCE, NOTICE);
        Intent back = shadowOf(support).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(support.isFinishing());

        // The prefs are set now, so the layout loads and each fragment shows its stored URL.
        startMain(back);
        assertEquals(ATTENDANCE, shadowOf(attendance.webView).getLastLoadedUrl());
        assertEquals(NOTICE, shadowOf(notice.webView).getLastLoadedUrl());
    }

    @Test
    public void pageViewShowsItsUrlWithoutBridge() {
        Intent page = new Intent(context, SupportActivity.class).putExtra("url", NOTICE);
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, page).setup().get();
        assertEquals(NOTICE, shadowOf(support.webView).getLastLoadedUrl());
        assertTrue(support.webView.getSettings().getJavaScriptEnabled());
        assertNull(shadowOf(support.webView).getJavascriptInterface("Android"));
    }

    @Test
    public void attendanceShowsPageWhenFinished() {
        startLoggedIn();
        assertTrue(CookieManager.getInstance().acceptCookie());
        // An ordinary page, not LOGIN, so finishing it only swaps the progress bar and cover for
        // the page; nothing is started.
        client(attendance.webView).onPageStarted(attendance.webView, ATTENDANCE, null);
        client(attendance.webView).onPageFinished(attendance.webView, ATTENDANCE);
        assertEquals(View.GONE, attendance.progressBar.getVisibility());
        assertEquals(View.GONE, attendance.cover.getVisibility());
        assertEquals(View.VISIBLE, attendance.webView.getVisibility());
        assertNull(nextStarted());
    }

    @Test
    public void loadErrorAndRefreshOnBothScreens() {
        startLoggedIn();
        WebView[] views = {attendance.webView, notice.webView};
        View[] errs = {attendance.err, notice.err};
        View[] sws = {attendance.swipeRefreshLayout, notice.swipeRefreshLayout};
        // Runs the same steps on both fragments; index 0 is attendance and index 1 is notice.
        for (int i = 0; i < 2; i++) {
            // Error code -2 is reported before the finish, and the finish must still leave the
            // page hidden and the error view shown.
            client(views[i]).onReceivedError(views[i], -2, "offline", ATTENDANCE);
            client(views[i]).onPageFinished(views[i], ATTENDANCE);
            assertEquals(View.GONE, views[i].getVisibility());
            assertEquals(View.VISIBLE, errs[i].getVisibility());

            // Online, a refresh reloads exactly once and hides the error view, and the next finish
            // shows the page again.
            refresh(sws[i]);
            assertEquals(1, shadowOf(views[i]).getReloadInvocations());
            assertEquals(View.GONE, errs[i].getVisibility());
            client(views[i]).onPageFinished(views[i], ATTENDANCE);
            assertEquals(View.VISIBLE, views[i].getVisibility());
        }
        goOffline();
        for (View sw : sws) {
            // Cleared on each pass, so the title checked comes from this refresh alone.
            ShadowAlertDialog.reset();
            refresh(sw);
            assertEquals("No Internet Connection !", alertTitle());
        }
        // Still 1: the offline refresh shows the dialog instead of reloading.
        assertEquals(1, shadowOf(views[0]).getReloadInvocations());
    }

    @Test
    public void attendanceLinksAreRouted() {
        startLoggedIn();
        WebViewClient client = client(attendance.webView);
        // A host other than the portal opens in an external viewer, and true stops the WebView
        // from loading it.
        assertTrue(client.shouldOverrideUrlLoading(attendance.webView, "https://example.org/a"));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/a", browser.getDataString());

        // The notice URL opens in SupportActivity rather than inside the attendance view.
        assertTrue(client.shouldOverrideUrlLoading(attendance.webView, NOTICE));
        assertEquals(NOTICE, nextStarted().getStringExtra("url"));

        // The fragment's own URL returns false, so the WebView loads it itself and nothing is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(attendance.webView, ATTENDANCE));
        assertNull(nextStarted());

        goOffline();
        // Offline, the link is still consumed, but only the dialog appears.
        assertTrue(client.shouldOverrideUrlLoading(attendance.webView, NOTICE));
        assertEquals("No Internet Connection !", alertTitle());
        assertNull(nextStarted());
    }

    @Test
    public void sessionLossClearsPrefsAndOpensLogin() {
        startLoggedIn();
        // Reaching LOGIN mid-session means the portal dropped the session: every pref is cleared
        // and login opens.
        client(attendance.webView).onPageStarted(attendance.webView, LOGIN, null);
        assertTrue(context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertOpensLogin();
    }

    @Test
    public void noticePollingPostsPortalText() throws Exception {
        final String[] answer = {""};
        // Port 0 binds a free port, which is read back for nurl; answer[0] lets the test change
        // the reply between calls.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes("UTF-8");
            // For an empty answer, -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String nurl = "http://127.0.0.1:" + server.getAddress().getPort() + "/n.php";

        startLoggedIn();
        ((AttendanceFragment.javascriptInterface) shadowOf(attendance.webView).getJavascriptInterface("Android"))
                .notificationUrl(nurl);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(notificationService.class.getName(), intent.getComponent().getClassName());
        assertEquals(nurl, intent.getStringExtra("nurl"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationService service = Robolectric.buildIntentService(notificationService.class, intent).create().get();
        // The empty answer trims to "", so nothing is posted.
        service.onHandleIntent(intent);
        assertEquals(0, shadowOf(manager).size());
        answer[0] = "Holiday on Monday";
        service.onHandleIntent(intent);
        server.stop(0);
        // With the server stopped, the fetch throws IOException and the service returns quietly.
        // The count stays 1, and the service itself uses the fixed id 1, so later posts would
        // replace it.
        service.onHandleIntent(intent);
        assertEquals(1, shadowOf(manager).size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        // The title comes from the app_name string resource.
        assertEquals("GgtEducare", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Holiday on Monday", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void newerVersionAsksForUpdate() {
        startLoggedIn();
        AttendanceFragment.javascriptInterface bridge = (AttendanceFragment.javascriptInterface)
                shadowOf(attendance.webView).getJavascriptInterface("Android");
        assertEquals("1", bridge.getVersion());
        // Only a version above "1" should prompt; equal posts no dialog.
        bridge.checkVersion(1);
        assertNull(alertTitle());

        bridge.checkVersion(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version Out of Date", alertTitle());
        // Not cancelable, so the user must pick a button.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // AlertDialog delivers button clicks as a message on the main looper, so idling runs the
        // handler before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.evvomex.GgtEducare", nextStarted().getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void noticeLinksAreRouted() {
        startLoggedIn();
        WebViewClient client = client(notice.webView);
        // A single-notice page opens in SupportActivity; the notice list's own URL stays in the
        // view, and other hosts go to an external viewer.
        String single = "https://portal.example/classes/viewnotice.php?n=3";
        assertTrue(client.shouldOverrideUrlLoading(notice.webView, single));
        Intent page = nextStarted();
        assertEquals(SupportActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(single, page.getStringExtra("url"));

        assertFalse(client.shouldOverrideUrlLoading(notice.webView, NOTICE));
        assertNull(nextStarted());
        assertTrue(client.shouldOverrideUrlLoading(notice.webView, "https://example.org/b"));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        goOffline();
        assertTrue(client.shouldOverrideUrlLoading(notice.webView, single));
        assertEquals("No Internet Connection !", alertTitle());
        assertNull(nextStarted());
    }
}
