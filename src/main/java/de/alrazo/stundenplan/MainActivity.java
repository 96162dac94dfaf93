/*
 * Main screen that logs the stored email-style user into the web portal by posting form data into
 * a WebView and then steers navigation inside it. onCreate reads the credentials from the
 * encrypted preferences and builds the URL-encoded form body once, reusing it for the first load
 * and for the reload offered after an expired session. The WebViewClient switches between a
 * progress bar and the page through showLoading and showWebView, which share the loadState flag;
 * it hands file and contact links to other apps and maps certain portal URLs to a session dialog,
 * a logout or a redirect. logout wipes preferences, cookies and WebView data and returns to Login.
 */
package de.alrazo.stundenplan;

import common.PrefKeys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

public class MainActivity extends Activity {

    SharedPreferences.Editor prefsEditor;
    SharedPreferences encryptedPrefs;

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Holds "show" or "hide": showLoading sets "show" and showWebView sets "hide", and
     * onPageStarted only hides the WebView in state "show", so a load that starts without
     * showLoading keeps the current page visible.
     */
    String loadState = "show";

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; it only needs the context, not the layout.
        initEncryptedPrefs();
        String username = encryptedPrefs.getString(PrefKeys.prefUserName,"");
        String password = encryptedPrefs.getString(PrefKeys.prefPassword,"");
        final String baseUrl = PrefKeys.baseUrlHost + PrefKeys.baseUrlPath + PrefKeys.baseUrlPage;
        // E.g. user "ab.cd" and password "abc-123-XYZ" give MAIL=ab.cd@ followed by emailDomain,
        // then &SCHUELERCODE=abc-123-XYZ&state=app&version= and appVersion; Uri.encode escapes
        // only the two stored values, and missing values become empty strings.
        final String loginData = "MAIL=" + Uri.encode(username) + "@" + PrefKeys.emailDomain + "&" + "SCHUELERCODE=" + Uri.encode(password) + "&" + "state=app&version=" + PrefKeys.appVersion;
        final byte[] postData = loginData.getBytes(StandardCharsets.UTF_8);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        WebSettings settings = webView.getSettings();

        // File access is blocked and caching is off; JavaScript must stay on for the javascript:
        // URL in injectStylesheet to run.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);

        final CookieManager cm = CookieManager.getInstance();
        // Cookies, including third-party ones, are accepted so that cookies set by the login
        // response go along with later requests.
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        final SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeColors(getColor(R.color.colorPrimary));
        // The refresh spinner starts 100 px and rests 200 px from the top, with a scale animation.
        swipeRefresh.setProgressViewOffset(true, 100, 200);
        swipeRefresh.setOnRefreshListener(() -> reloadPage(swipeRefresh));

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (loadState.equals("show")) {
                    webView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished load, including about:blank after an error, swaps the progress
                // bar back for the page.
                showWebView();
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // re-inject the app stylesheet for every loaded resource
                injectStylesheet();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // a failed image or script leaves the page as it is
                if (!request.isForMainFrame()) {
                    return;
                }
                try {
                    // Any exception from stopLoading is ignored so the error dialog is still
                    // shown.
                    view.stopLoading();
                } catch (Exception ignored) {}

                if (view.canGoBack()){
                    view.goBack();
                }

                // Loaded after goBack so the built-in error page is not left behind the dialog.
                view.loadUrl("about:blank");
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                dialog.setTitle("Fehler");
                dialog.setMessage("Kein Internetzugriff und/oder Datenbankserver derzeit nicht erreichbar (503).");
                // Retrying restarts the activity, which reads the credentials again and posts the
                // login anew.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,"Erneut versuchen", this::restartActivity);
                dialog.show();

                super.onReceivedError(view, request, error);
            }

            private void restartActivity(DialogInterface dialogInterface, int i) {
                MainActivity.this.finish();

                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                MainActivity.this.startActivity(intent);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation shows the progress bar first; branches that keep the current
                // page call showWebView to undo it, while loading branches leave it until
                // onPageFinished.
                showLoading();
                String lowerUrl = url.toLowerCase();

                // Matched on the lower-cased URL, so e.g. a path containing "/Code-12/?ID=5" also
                // counts as an unsupported download.
                if (lowerUrl.contains("/code-") && lowerUrl.contains("/?id=")) {

                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                    dialog.setTitle("Hinweis");
                    dialog.setMessage("Diese Art von Downloads wird von der App nicht unterstützt, bitte nutzen Sie dafür Ihren Web-Browser.");
                    // The positive button opens the portal login page in an external browser
                    // instead of logging in here.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Direkt im Browser anmelden", (dialog1, which) -> openInBrowser(view, baseUrl, dialog1, which));
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Abbrechen", (dialog12, which) -> cancelDialog(dialog, dialog12, which));
                    dialog.show();

                    showWebView();
                    return true;
                } else if (lowerUrl.contains(".pdf") || lowerUrl.contains(".doc") || lowerUrl.contains(".xls") || lowerUrl.contains(".ppt") || lowerUrl.contains(".mp") || lowerUrl.contains("mailto:") || lowerUrl.contains("tel:") || lowerUrl.contains("fax:") || lowerUrl.contains("extern")) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ignored) {}
                    showWebView();
                    return true;
                } else if (url.contains("https://support.app-vendor.example/ticket.php?track=")) {
                    view.loadUrl("https://www.portal.example/page2/");
                    return true;
                } else {
                    // Exact, case-sensitive match on the original URL, so a trailing slash or
                    // query string falls through to the default branch.
                    switch (url) {
                        // A navigation back to the portal root is treated as an expired session or
                        // rejected credentials.
                        case "https://www.portal.example/":
                            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                            dialog.setTitle("Fehler");
                            dialog.setMessage("Ihre Sitzung ist abgelaufen oder die Zugangsdaten sind ungültig (Tippfehler?). Neu laden oder Anmeldung erneut versuchen.");
                            // Reloading posts the same form body built in onCreate, i.e. the
                            // stored credentials again.
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Neu laden", (dialog1, which) -> postFormData(view, baseUrl, postData, dialog1, which));
                            dialog.setButton(DialogInterface.BUTTON_NEUTRAL,"Neu anmelden", this::logoutFromDialog);
                            dialog.show();
                            return true;
                        case "https://www.portal.example/page0/":
                            // This page acts as the logout target.
                            logout();
                            return true;
                        case "https://www.portal.example/page-21/":
                            view.loadUrl("https://" + PrefKeys.redirectHost);
                            return true;
                        default:
                            // Returning false lets the WebView load the URL itself.
                            return false;
                    }
                }

            }

            private static void openInBrowser(WebView v, String baseUrl, DialogInterface dialog1, int which) {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl)));
            }

            private static void cancelDialog(AlertDialog dialog, DialogInterface dialog12, int which) {
                dialog.cancel();
            }

            private static void postFormData(WebView v, String baseUrl, byte[] postData, DialogInterface dialog1, int which) {
                v.postUrl(baseUrl, postData);
            }

            private void logoutFromDialog(DialogInterface dialog1, int which) {
                logout();
            }
        });
        // The first request is a POST of the login form body to baseUrl, sent after the client is
        // in place so its callbacks see this load.
        webView.postUrl(baseUrl, postData);
    }

    private void initEncryptedPrefs() {
        try {
            MasterKey masterKey = buildMasterKey(this, buildMasterKeySpec());

            // Opens the same file with the same master key spec as Login, so both activities read
            // and write the same credentials.
            encryptedPrefs = EncryptedSharedPreferences.create(
                    this,
                    this.getPackageName() + PrefKeys.prefsFileSuffix,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            e.printStackTrace(System.out);
            // a file that the master key can't open (e.g. restored onto a new device) is cleared and made anew
            SharedPreferences storedPrefs = getSharedPreferences(this.getPackageName() + PrefKeys.prefsFileSuffix, MODE_PRIVATE);
            // Retries only after a non-empty file was cleared with commit, so the second attempt
            // finds an empty file and cannot recurse further.
            if (!storedPrefs.getAll().isEmpty() && storedPrefs.edit().clear().commit()) {
                initEncryptedPrefs();
            }
        }
    }

    private KeyGenParameterSpec buildMasterKeySpec() {
        return new KeyGenParameterSpec.Builder(
                MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
    }

    private MasterKey buildMasterKey(Context context,
                                     KeyGenParameterSpec spec) throws IOException, GeneralSecurityException {
        return new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyGenParameterSpec(spec)
                .build();
    }

    private void logout() {
        // Clears every stored key, including the login type, so Login's autoLogin finds neither a
        // type nor an old user and shows the form.
        initEncryptedPrefs();
        prefsEditor = encryptedPrefs.edit();
        prefsEditor.clear();
        prefsEditor.apply();

        // A null callback means the asynchronous cookie removal finishes without notification.
        CookieManager.getInstance().removeAllCookies(null);
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        // After destroy the field is nulled, so no method that uses webView may run on this
        // instance afterwards.
        webView.destroy();
        webView = null;

        startActivity(new Intent(this, Login.class));
        finish();
    }

    /**
     * clearCache(true) also drops the disk cache before reloading; the pull indicator is stopped
     * at once and the progress bar shows the load instead.
     */
    private void reloadPage(SwipeRefreshLayout refresh) {
        showLoading();
        webView.clearCache(true);
        webView.reload();
        refresh.setRefreshing(false);
    }

    private void showLoading() {
        loadState = "show";
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }

    private void showWebView() {
        loadState = "hide";
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Appends a stylesheet link to the current document's head through a javascript: URL; since
     * onLoadResource calls this for every resource, one page can receive the link element several
     * times.
     */
    private void injectStylesheet() {
        try {
            webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var link = document.createElement('link');" +
                    "link.rel = 'stylesheet';" +
                    "link.type = 'text/css';" +
                    "link.href = 'https://appdata.app-vendor.example/extern/school/stundenplan/style.css';" +
                    "link.media = 'all';" +
                    "parent.appendChild(link)" +
                    "})()");
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
}
