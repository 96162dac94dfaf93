/*
 * Runs the three WebView timetable screens against stored credentials. Before each test, Login is
 * driven twice, so that both an email-style and an old-style login are stored, and the intents it
 * started are cleared. Each test then builds a screen and calls the WebViewClient it installed
 * directly, to stand for page loads, link taps and errors. PostRecordingWebView records the login
 * posts, and ShadowWebView's own records show loads, reloads, clears and destroy. Dialogs are read
 * through ShadowAlertDialog and started screens through the application's queue of started
 * activities.
 */
package de.alrazo.stundenplan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import common.PrefKeys;
import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimetableScreensTest.PostRecordingWebView.class)
public class TimetableScreensTest {

    /** Robolectric's WebView does not record postUrl; this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * These fields hold only the last post; posts counts all of them, so a repeated login post
         * can be told apart from the first.
         */
        String postedUrl;
        String postedData;
        int posts;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // The form body is URL-encoded and therefore ASCII, so decoding it as UTF-8 gives the
            // exact form string to compare.
            postedData = new String(postData, UTF_8);
            posts++;
        }
    }

    /**
     * The same address that baseUrlHost, baseUrlPath and baseUrlPage give when joined.
     */
    private static final String PORTAL = "https://www.portal.example/index.php";
    private static final String SHEET = "stylesheet";
    /**
     * The arrays posted, links and startPages are indexed in step with this list, so its order
     * must not change.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            List.of(MainActivity.class, MainActivityNewOLD.class, MainActivityOLD.class);

    private Activity screen;
    private WebView webView;
    private PostRecordingWebView shadow;
    private WebViewClient client;

    @Before
    public void storeCredentialsAsLoginDoes() {
        AndroidKeyStoreProvider.install();
        LoginTest.login(LoginTest.start(), "max.muster", "abc-123-XYZ");
        // The old-style keys are separate from the email-style ones, so the second login does not
        // overwrite the first.
        LoginTest.login(LoginTest.start(), "max12", "geheim12");
        // Both logins started a screen; clearing those intents lets nextStarted and assertOpened
        // see only what the screen under test starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private void open(Class<? extends Activity> screenClass) {
        screen = Robolectric.buildActivity(screenClass).setup().get();
        webView = screen.findViewById(R.id.webView);
        // This is a PostRecordingWebView because the class-level @Config registers it for every
        // WebView.
        shadow = Shadow.extract(webView);
        client = shadow.getWebViewClient();
    }

    /**
     * true means the screen dealt with the URL itself and the WebView does not load it.
     */
    private boolean tap(String url) {
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private static AlertDialog dialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the button click posted to the main thread, such as starting a screen or
        // posting the login again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startPostsStoredLoginAndShowsPageOnceLoaded() {
        // Indexed like SCREENS: MainActivity adds @ and the email domain to the stored user name,
        // MainActivityNewOLD posts the email-style login bare, and MainActivityOLD posts the
        // old-style one.
        String[] posted = {
                "MAIL=max.muster@school.example&SCHUELERCODE=abc-123-XYZ&state=app&version=2.0",
                "MAIL=max.muster&SCHUELERCODE=abc-123-XYZ&state=app&version=2.0",
                "MAIL=max12&SCHUELERCODE=geheim12&state=app&version=2.0"};
        for (int i = 0; i < SCREENS.size(); i++) {
            open(SCREENS.get(i));
            assertEquals(PORTAL, shadow.postedUrl);
            assertEquals(posted[i], shadow.postedData);

            View progressBar = screen.findViewById(R.id.progressBar);
            // A page load hides the WebView behind the progress bar, and when it finishes the bar
            // is removed and the page is shown.
            client.onPageStarted(webView, PORTAL, null);
            assertEquals(View.VISIBLE, progressBar.getVisibility());
            assertEquals(View.INVISIBLE, webView.getVisibility());
            client.onPageFinished(webView, PORTAL);
            assertEquals(View.GONE, progressBar.getVisibility());
            assertEquals(View.VISIBLE, webView.getVisibility());
        }
    }

    @Test
    public void outsideLinksOpenOutside() {
        // Each screen gets a different kind of outside link; all of them go out through
        // ACTION_VIEW with the URL as data, while a plain portal page stays in the WebView.
        String[] links = {"tel:0123456", "https://www.portal.example/plan.pdf", "mailto:info@school.example"};
        for (int i = 0; i < SCREENS.size(); i++) {
            open(SCREENS.get(i));
            assertTrue(tap(links[i]));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
            assertEquals(View.VISIBLE, webView.getVisibility());
            assertFalse(tap("https://www.portal.example/page-5/"));
        }
    }

    @Test
    public void outsideLinkThatNoAppOpensKeepsThePage() {
        // With this set, starting an intent that nothing resolves throws
        // ActivityNotFoundException, which the screens must catch while keeping the page visible.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Class<? extends Activity> screenClass : SCREENS) {
            open(screenClass);
            assertTrue(tap("mailto:info@school.example"));
            assertEquals(View.VISIBLE, webView.getVisibility());
        }
    }

    @Test
    public void storedValuesArePostedFormEncoded() {
        // The preferences are written through Login's encryptedPrefs, and this shows that the
        // screens read the same file.
        LoginTest.start().encryptedPrefs.edit().putString(PrefKeys.prefPassword, "ab+c&d")
                .putString(PrefKeys.prefOldPassword, "ab+c&d").commit();
        for (Class<? extends Activity> screenClass : SCREENS) {
            open(screenClass);
            // + becomes %2B and & becomes %26, so the stored & cannot split the form; the posted
            // data is given as the message for a failure.
            assertTrue(shadow.postedData, shadow.postedData.contains("&SCHUELERCODE=ab%2Bc%26d&"));
        }
    }

    @Test
    public void screensStartAnewWhenTheStoredKeysCantBeOpened() {
        for (Class<? extends Activity> screenClass : SCREENS) {
            LoginTest.login(LoginTest.start(), "max12", "geheim12");
            AndroidKeyStoreProvider.install(); // the keys are gone, as after a restore onto a new device
            open(screenClass);
            // When the key is lost, the screen posts an empty password instead of failing; the &
            // after it shows that state still follows.
            assertTrue(shadow.postedData, shadow.postedData.contains("SCHUELERCODE=&"));
        }
    }

    @Test
    public void mainActivityLinks() {
        open(MainActivity.class);
        assertTrue(tap("https://www.portal.example/code-7/?id=42"));
        // The code link first shows a Hinweis dialog, and only its positive button opens the
        // portal page outside the app.
        click(dialog("Hinweis"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(PORTAL, nextStarted().getDataString());

        assertTrue(tap("https://support.app-vendor.example/ticket.php?track=A1"));
        assertEquals("https://www.portal.example/page2/", shadow.getLastLoadedUrl());
        assertTrue(tap("https://www.portal.example/page-21/"));
        assertEquals("https://stundenplan.school.example", shadow.getLastLoadedUrl());
    }

    @Test
    public void expiredSessionDialogPostsLoginAgain() {
        // Indexed like SCREENS: tapping a screen's start page is treated as an expired session,
        // and the Fehler dialog's positive button posts the first login again unchanged, which
        // makes two posts.
        String[] startPages = {"https://www.portal.example/", "https://www.virtueller-stundenplan.org/",
                "https://bbs-betriebe.de/"};
        for (int i = 0; i < SCREENS.size(); i++) {
            open(SCREENS.get(i));
            String firstPost = shadow.postedData;
            tap(startPages[i]);
            click(dialog("Fehler"), AlertDialog.BUTTON_POSITIVE);
            assertEquals(2, shadow.posts);
            assertEquals(PORTAL, shadow.postedUrl);
            assertEquals(firstPost, shadow.postedData);
        }
    }

    @Test
    public void logoutClearsEverythingAndReturnsToLogin() {
        // CookieManager is process-wide, so the cookie set here is the one that logging out must
        // remove.
        CookieManager cookies = CookieManager.getInstance();

        open(MainActivity.class);
        cookies.setCookie("https://www.portal.example", "session=1");
        // Each screen logs out in its own way: MainActivity through page0, MainActivityNewOLD
        // through the Fehler dialog's neutral button, and MainActivityOLD through a
        // formAction=logout link.
        assertTrue(tap("https://www.portal.example/page0/"));
        assertLoggedOut(((MainActivity) screen).encryptedPrefs);
        assertNull(cookies.getCookie("https://www.portal.example"));

        LoginTest.login(LoginTest.start(), "max.muster", "abc-123-XYZ");
        // Removes the intent that the new login started, so assertLoggedOut sees the Login intent
        // started by logging out.
        nextStarted();
        open(MainActivityNewOLD.class);
        tap("https://www.virtueller-stundenplan.org/");
        click(dialog("Fehler"), AlertDialog.BUTTON_NEUTRAL);
        assertLoggedOut(((MainActivityNewOLD) screen).prefs);

        LoginTest.login(LoginTest.start(), "max12", "geheim12");
        nextStarted();
        open(MainActivityOLD.class);
        assertTrue(tap("https://bbs-betriebe.de/index.php?formAction=logout"));
        assertLoggedOut(((MainActivityOLD) screen).prefs);
    }

    /**
     * Logging out must empty the whole preferences file, clear and destroy the WebView, start
     * Login and finish the screen.
     */
    private void assertLoggedOut(SharedPreferences prefs) {
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(shadow.wasClearCacheCalled());
        assertTrue(shadow.wasClearFormDataCalled());
        assertTrue(shadow.wasClearHistoryCalled());
        assertTrue(shadow.wasDestroyCalled());
        LoginTest.assertOpened(screen, Login.class);
    }

    @Test
    public void reloadPagesPullToRefreshAndBack() {
        for (Class<? extends Activity> screenClass : SCREENS) {
            open(screenClass);
            SwipeRefreshLayout refresh = screen.findViewById(R.id.swipeRefresh);
            refresh.setRefreshing(true);
            // SwipeRefreshLayout has no public way to fire its listener, so it is read from the
            // private field mListener by reflection.
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
            assertEquals(1, shadow.getReloadInvocations());
            assertTrue(shadow.wasClearCacheCalled());
            // A refresh turns off the spinner, clears the cache, reloads the page and shows the
            // progress bar.
            assertFalse(refresh.isRefreshing());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBar).getVisibility());

            // Back first goes back in the WebView's history, and only when there is none does it
            // finish the screen.
            shadow.setCanGoBack(true);
            screen.onBackPressed();
            assertEquals(1, shadow.getGoBackInvocations());
            shadow.setCanGoBack(false);
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }
        open(MainActivityNewOLD.class);
        // Each open gives a new WebView, so one reload here comes only from these in-app reload
        // links.
        assertTrue(tap("https://www.virtueller-stundenplan.org/page-2/"));
        assertEquals(1, shadow.getReloadInvocations());
        open(MainActivityOLD.class);
        assertTrue(tap("https://bbs-betriebe.de/page-3/"));
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void loadErrorOffersRestartAndResourcesGetTheStylesheet() {
        // The two requests differ only in isForMainFrame, which decides whether an error is
        // treated as a failed page.
        WebResourceRequest subResource = request(false);
        WebResourceRequest page = request(true);
        for (Class<? extends Activity> screenClass : SCREENS) {
            open(screenClass);
            client.onLoadResource(webView, "https://www.portal.example/plan.js");
            // Every loaded resource is answered by a javascript: load that injects the stylesheet.
            assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:"));
            assertTrue(shadow.getLastLoadedUrl().contains(SHEET));

            // An error on a sub-resource does not replace the page; the last load is still the
            // stylesheet injection.
            client.onReceivedError(webView, subResource, null);
            assertTrue(shadow.getLastLoadedUrl().contains(SHEET));
            client.onReceivedError(webView, page, new WebResourceError() {
                @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                @Override public CharSequence getDescription() { return "offline"; }
            });
            // An error on the main frame blanks the page, and the dialog's message for a host
            // lookup failure includes (503); its positive button starts the same screen again.
            assertEquals("about:blank", shadow.getLastLoadedUrl());
            AlertDialog dialog = dialog("Fehler");
            assertTrue(shadowOf(dialog).getMessage().toString().contains("(503)"));
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            LoginTest.assertOpened(screen, screenClass);
        }
    }

    /**
     * The proxy answers getUrl with PORTAL and every other call with the boolean, so only getUrl
     * and the boolean-returning methods can be called on it.
     */
    private WebResourceRequest request(boolean forMainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(PORTAL) : forMainFrame);
    }

    @Test
    public void oldScreenRestoresTheLastPageUntilPage20() {
        open(MainActivityOLD.class);
        String dayPage = "https://bbs-betriebe.de/plan.php?Klasse=10a&Datum=2026-12-16";
        String noClass = "https://bbs-betriebe.de/plan.php?Klasse=&Datum=2026-12-16";
        // A finished day page with a class is remembered, and a login page does not replace it.
        // When a plan page with an empty Klasse then finishes, the remembered page is loaded again
        // with Datum renamed DatumAlt, and the WebView stays hidden.
        client.onPageFinished(webView, dayPage);
        client.onPageFinished(webView, "https://bbs-betriebe.de/login.php");
        client.onPageFinished(webView, noClass);
        assertEquals("https://bbs-betriebe.de/plan.php?Klasse=10a&DatumAlt=2026-12-16", shadow.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // After page-20, which posts the login again, the restore stops: a finished page with an
        // empty Klasse no longer loads anything, since about:blank stays the last load, and the
        // WebView is shown.
        assertTrue(tap("https://bbs-betriebe.de/page-20/"));
        assertEquals(2, shadow.posts);
        webView.loadUrl("about:blank");
        client.onPageFinished(webView, noClass);
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
