/*
 * Drives the app under Robolectric from Splash onward, screen by screen, against the local HTTP
 * backend that one class-wide setup starts on port 8765. Helpers chain the flows: firstLaunch
 * takes Splash through the phone-state permission, dashboard goes on through PrivacyPolicy until
 * the topic list fills, and topicDetail taps the second row. next turns the intent a screen
 * started into the real activity, so a flow can only move on once the previous screen started one.
 * Replies come back on Volley's threads, so tests poll with idleUntil instead of idling the looper
 * once.
 */
package welvirex.theeasylearn.com.onlineearn;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** The app's flows, each run from Splash as the program joins them, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    /**
     * Static because the class-level start and stop methods are static; the failed-registration
     * test replaces it with a fresh server, so stopBackend stops whichever one is current.
     */
    private static HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences name as Dashboard uses, so assertions read exactly what the app wrote.
     */
    private final DataStorage storage = new DataStorage("welvirex", app);
    private final ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured before any test goes offline; setOnline puts this network back to go online again.
     */
    private final NetworkInfo connected = network.getActiveNetworkInfo();

    @BeforeClass
    public static void startBackend() throws Exception {
        // The port must match the one in CommonUtility.getServerURL, or every request fails.
        server = backend.Backend.start(8765);
    }

    @AfterClass
    public static void stopBackend() {
        server.stop(0);
    }

    @Test
    public void firstLaunchRegistersAndOpensPrivacyPolicy() {
        Splash splash = firstLaunch("355000000000001");
        next(splash, PrivacyPolicy.class);
        // c2vda holds the registered device id, regId the push token, and id the number the
        // backend assigned, which is digits only.
        assertEquals("355000000000001", storage.read("c2vda", 3));
        assertFalse(storage.read("regId", 3).toString().isEmpty());
        assertTrue(storage.read("id", 3).toString().matches("\\d+"));
        // The flag reads true only after the backend accepted the registration.
        assertEquals(true, storage.read("isFirstRun", 4));
    }

    @Test
    public void refusedRegistrationStoresNoIdAndNoFlag() {
        // An empty device id is refused at registration: no id and no flag are stored, yet Splash
        // still moves on to PrivacyPolicy.
        Splash splash = firstLaunch("");
        next(splash, PrivacyPolicy.class);
        assertEquals("", storage.read("id", 3));
        assertEquals(false, storage.read("isFirstRun", 4));
    }

    @Test
    public void failedRegistrationShowsNetworkErrorAndRetryRegisters() throws Exception {
        // With the server down, the registration request fails and Splash is expected to show the
        // Network Error dialog.
        server.stop(0);
        Splash splash;
        try {
            splash = firstLaunch("355000000000007");
        } finally {
            // Restarting in finally keeps a backend up for later tests even if firstLaunch fails
            // its checks; the new server starts with no registrations.
            server = backend.Backend.start(8765);
        }
        // Tapping Retry sends the registration again, this time to the running server.
        retry();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        next(splash, PrivacyPolicy.class);
        assertEquals(true, storage.read("isFirstRun", 4));
    }

    /** Android 10 and later refuse the device id to apps that are not part of the system. */
    @Implements(TelephonyManager.class)
    public static class RefusedDeviceId extends ShadowTelephonyManager {
        /**
         * Throwing instead of returning an id makes Splash fall back to the Android id, which the
         * test then expects under c2vda.
         */
        @Implementation
        protected String getDeviceId() {
            throw new SecurityException("getDeviceId: The user does not meet the requirements");
        }
    }

    @Test
    @Config(shadows = RefusedDeviceId.class)
    public void firstLaunchWhereTheDeviceIdIsRefusedRegistersTheAndroidId() {
        // Written before Splash starts, so the fallback reads this value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        next(firstLaunch(""), PrivacyPolicy.class);
        assertEquals("9774d56d682e549c", storage.read("c2vda", 3));
        assertEquals(true, storage.read("isFirstRun", 4));
    }

    @Test
    public void laterLaunchGoesStraightToDashboard() {
        storage.write("isFirstRun", true);
        // Both flags are set as an install that had already registered would have them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("privacy_policy", true).commit();
        Splash splash = Robolectric.setupActivity(Splash.class);
        // A later launch must not ask for the phone-state permission again.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        next(splash, Dashboard.class);
    }

    @Test
    public void offlineShowsNetworkErrorAndRetryGoesOnOnceOnline() {
        storage.write("isFirstRun", true);
        setOnline(false);
        Splash splash = Robolectric.setupActivity(Splash.class);
        AlertDialog offline = retry();
        // A different latest dialog proves that Retry while still offline checked the network
        // again and showed a new dialog rather than going on.
        assertNotSame(offline, ShadowDialog.getLatestDialog());
        setOnline(true);
        retry();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        next(splash, PrivacyPolicy.class);

        setOnline(false);
        // Built from topicIntent so TopicDetail opens offline without going through the earlier
        // screens.
        TopicDetail detail = Robolectric.buildActivity(TopicDetail.class, topicIntent()).setup().get();
        WebView web = detail.findViewById(R.id.webtopicdetail);
        // Nothing is loaded while offline; the page loads only after Retry once online.
        assertNull(shadowOf(web).getLastLoadedUrl());
        setOnline(true);
        retry();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("getpage.php?q="));
    }

    @Test
    public void privacyPolicyButtonOpensDashboard() {
        PrivacyPolicy policy = next(firstLaunch("355000000000002"), PrivacyPolicy.class);
        policy.findViewById(R.id.btnaccept).performClick();
        next(policy, Dashboard.class);
        // The policy screen must finish once Dashboard starts.
        assertTrue(policy.isFinishing());
    }

    @Test
    public void dashboardListsTopicsAndOpensTopicDetail() {
        Dashboard dashboard = dashboard("355000000000003");
        RecyclerView list = dashboard.findViewById(R.id.recycler_view);
        // Rows exist as child views only because dashboard() measured and laid out the list; the
        // backend lists three topics.
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("2", ((TextView) row.findViewById(R.id.lbltopicno)).getText().toString());
        assertEquals("Earning online", ((TextView) row.findViewById(R.id.lbltitle)).getText().toString());
        // The click goes to the row's lay_data view, which opens TopicDetail.
        row.findViewById(R.id.lay_data).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(TopicDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals("Earning online", intent.getStringExtra("title"));
        assertEquals("earning", intent.getStringExtra("pageurl"));
        // topicno arrives from the server as a number but travels in the intent as the String "2".
        assertEquals("2", intent.getStringExtra("topicno"));
    }

    @Test
    public void topicDetailShowsTheBackendsPage() throws Exception {
        TopicDetail detail = topicDetail("355000000000004");
        // The action bar title comes from the intent's title extra.
        assertEquals("Earning online", detail.getSupportActionBar().getTitle().toString());
        WebView web = detail.findViewById(R.id.webtopicdetail);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(CommonUtility.getServerURL + "getpage.php?q=" + storage.read("id", 3) + "&p=earning", url);
        // Fetches the same URL straight from the server to prove it serves that topic's HTML.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes()).contains("<h1>Earning online</h1>"));
        }
        String link = url.replace("earning", "saving");
        // A link to another topic page must load in the same WebView instead of leaving the app.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void addToFavouritesToastsTheBackendsMessage() {
        TopicDetail detail = topicDetail("355000000000005");
        shadowOf(detail).clickMenuItem(R.id.action_add_favourite);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Earning online added to favourites", ShadowToast.getTextOfLatestToast());
        // The same topic again: the backend keeps favourites per user id, so the second message
        // differs.
        shadowOf(detail).clickMenuItem(R.id.action_add_favourite);
        // Waiting for a count of two ensures the second toast, not the first, is read.
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Earning online is already in favourites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAndUpArrowCloseTopicDetail() {
        TopicDetail detail = topicDetail("355000000000006");
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // A fresh instance, because the first is already finishing.
        TopicDetail again = Robolectric.buildActivity(TopicDetail.class, topicIntent()).setup().get();
        // android.R.id.home is the up arrow in the action bar.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
    }

    /**
     * Splash on a new install: the user grants the permission and the phone has this device id. Runs
     * until a screen starts or a dialog shows.
     */
    private Splash firstLaunch(String deviceId) {
        // Set before Splash is created so that registration reads this device id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
        Splash splash = Robolectric.setupActivity(Splash.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_PHONE_STATE}, request.requestedPermissions);
        // Without clearing, the recorded prompt would satisfy the idle check at once and next
        // would receive the prompt's intent instead of Splash's.
        shadowOf(splash).clearNextStartedActivities(); // the permission prompt
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // No real prompt appears under Robolectric, so the result callback is called directly with
        // the permission granted.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Stops at whichever comes first: a started screen on success or a dialog on failure.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        return splash;
    }

    private Dashboard dashboard(String deviceId) {
        PrivacyPolicy policy = next(firstLaunch(deviceId), PrivacyPolicy.class);
        policy.findViewById(R.id.btnaccept).performClick();
        Dashboard dashboard = next(policy, Dashboard.class);
        RecyclerView list = dashboard.findViewById(R.id.recycler_view);
        // The adapter fills only after the topic reply arrives from the network.
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // Lays the list out at a fixed 480 by 800 pixels so its rows exist as child views that can
        // be read and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return dashboard;
    }

    private TopicDetail topicDetail(String deviceId) {
        Dashboard dashboard = dashboard(deviceId);
        ((RecyclerView) dashboard.findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        return next(dashboard, TopicDetail.class);
    }

    private Intent topicIntent() {
        // Same extras that a Dashboard row click sends, with topicno as a String.
        return new Intent(app, TopicDetail.class).putExtra("title", "Saving money")
                .putExtra("pageurl", "saving").putExtra("topicno", "1");
    }

    /** Opens the activity that {@code from} started last, checking that it is of that class. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once; if nothing was started, intent is null and the next line fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Checks that the Network Error dialog shows and taps its Retry. */
    private AlertDialog retry() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Error! No Internet Connection."));
        // The negative button is the dialog's Retry.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work that Retry posted to the main thread before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void setOnline(boolean online) {
        // A null active network makes isInternetOn return false.
        shadowOf(network).setActiveNetworkInfo(online ? connected : null);
    }

    /** Runs the main looper, with the backend's answers arriving from Volley's threads, until done. */
    private static void idleUntil(BooleanSupplier done) {
        // At most 300 rounds of 100 ms of looper time plus a 10 ms real sleep: about 3 s of real
        // wait and 30 s of simulated time. The sleep gives Volley's threads time to post their
        // replies.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop so that a timeout fails with its own message.
        assertTrue("timed out", done.getAsBoolean());
    }
}
