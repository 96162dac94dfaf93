/*
 * Shows a timetable site in a WebView after posting stored legacy credentials, with a spinner
 * swapped against the page, pull-to-refresh, cookie setup and an error dialog. Taps on mailto,
 * google or extern links open another app, a few exact URLs log out, reload, forget the saved page
 * or show a session dialog, and the rest load in place. It also remembers the last viewed page:
 * onPageFinished stores each ordinary page's URL in the encrypted preferences, and when a finished
 * page carries an empty class parameter it loads that stored URL instead. Every read or write of
 * prefs calls initEncryptedPrefs first to get a fresh handle.
 */
package de.alrazo.stundenplan;

import res.PrefKeys;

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

public class MainActivityOLD extends Activity {

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Starts as "show" so the first POST stays hidden; showWebView switches it to "hide", and
     * onPageStarted only hides the WebView again while it reads "show".
     */
    String contentState = "show";
    /**
     * Replaced on each initEncryptedPrefs call; the saved-page code reopens it before every use.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;


    // Encrypt preferences
    private void initEncryptedPrefs() {
        // Any exception from building the key or opening the file is caught below.
        try {
            // Both activities open this same file; this one reads the legacy keys. If creation
            // throws, a file that the master key can't open (e.g. restored onto a new device) is
            // cleared and made anew.
            prefs = EncryptedSharedPreferences.create(this, getPackageName() + PrefKeys.PREFS_FILE_SUFFIX,
                    createMasterKey(this, createMasterKeySpec()),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

        } catch (Exception e) {
            e.printStackTrace(System.out);
            // The same file name opened without encryption, so its raw entries can be checked and
            // wiped.
            SharedPreferences storedPrefs = getSharedPreferences(getPackageName() + PrefKeys.PREFS_FILE_SUFFIX, MODE_PRIVATE);
            // Retries only if there was data and the synchronous commit cleared it; the emptied
            // file can't trigger a further retry, so recursion stops after one extra attempt.
            if (!storedPrefs.getAll().isEmpty() && storedPrefs.edit().clear().commit()) {
                initEncryptedPrefs();
            }
        }
    }

    /**
     * Describes a 256-bit AES key for GCM without padding under the default alias, usable for
     * encryption and decryption.
     */
    private KeyGenParameterSpec createMasterKeySpec() {
        return new KeyGenParameterSpec.Builder(
                MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
    }

    // Clear cache etc.
    private void logout() {
        // Fresh handle, so clearing removes the saved page URL along with the credentials.
        initEncryptedPrefs();
        prefsEditor = prefs.edit();
        prefsEditor.clear();
        prefsEditor.apply();

        // Null means no completion callback is run.
        CookieManager.getInstance().removeAllCookies(null);
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        // Called only after the clear calls, since the destroyed WebView can't be used afterwards.
        webView.destroy();
        webView = null;

        Intent goToLoginActivity = new Intent(MainActivityOLD.this, Login.class);
        MainActivityOLD.this.startActivity(goToLoginActivity);
        // Finishing drops this activity, so back from Login doesn't come here.
        finish();
    }


    // Switch to WebView if content finished loading
    private void showWebView() {
        // Later page starts leave the WebView visible until showProgress runs again.
        contentState = "hide";

        // Swap views
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }


    /**
     * Returns the keystore key under the default alias, generating it from the spec when it
     * doesn't exist yet.
     */
    private MasterKey createMasterKey(Context context, KeyGenParameterSpec keyGenParameterSpec) throws IOException, GeneralSecurityException {
        return new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyGenParameterSpec(keyGenParameterSpec)
                .build();
    }


    // Handle pull-to-refresh
    private void refreshPage(SwipeRefreshLayout refreshLayout) {
        // Swap views, clear cache and load data
        showProgress();
        // Disk files are dropped too; with LOAD_NO_CACHE the reload goes to the network.
        webView.clearCache(true);
        webView.reload();

        // Stop refresh animation
        refreshLayout.setRefreshing(false);
    }


    // Switch to ProgressBar if content starts loading
    private void showProgress() {
        contentState = "show";

        // Swap views
        progressBar.setVisibility(View.VISIBLE);
        // The WebView keeps its layout while hidden, unlike the progress bar, which goes GONE.
        webView.setVisibility(View.INVISIBLE);
    }


    // Inject stylesheet
    private void injectStylesheet() {
        try {
            // Each call appends one more link to the head of the current page; a script error
            // stays inside the page, so the catch only covers exceptions from loadUrl.
            webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var link = document.createElement('link');" +
                    "link.rel = 'stylesheet';" +
                    "link.type = 'text/css';" +
                    "link.href = 'https://stundenplan.school.example/app/style_old.css';" +
                    "link.media = 'all';" +
                    "parent.appendChild(link)" +
                    "})()");
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }


    // Handle hardware back for WebView
    @Override
    public void onBackPressed() {
        // Back moves through WebView history before leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Acquire preferences
        initEncryptedPrefs();
        // Reads the legacy keys; absent values come back empty and are posted as empty fields.
        String mailString = prefs.getString(PrefKeys.LEGACY_MAIL_KEY, "");
        String scString = prefs.getString(PrefKeys.LEGACY_SCHUELERCODE_KEY, "");
        String urlString = PrefKeys.URL_HOST + PrefKeys.URL_PATH + PrefKeys.URL_PAGE;
        // Values are percent-encoded, e.g. "a&b" becomes "a%26b", so they can't add or split form
        // fields.
        String postString = "MAIL=" + Uri.encode(mailString) + "&SCHUELERCODE=" + Uri.encode(scString) + "&state=app&version=" + PrefKeys.VERSION;
        byte[] postData = postString.getBytes(StandardCharsets.UTF_8);

        // The preference read above needs only the context, which exists before super.onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);

        // Allow JS, disable WebView cache
        WebSettings webSettings = webView.getSettings();
        // No cached copies are used; every load is fetched anew.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);

        // Allow third party cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are allowed for this WebView only; setAcceptCookie applies to the
        // whole process.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Get refresh layout
        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipeRefresh);
        refreshLayout.setColorSchemeColors(getColor(R.color.colorAccent));
        // The spinner scales in and moves from 50 to 150 pixels down.
        refreshLayout.setProgressViewOffset(true, 50, 150);
        refreshLayout.setOnRefreshListener(() -> MainActivityOLD.this.refreshPage(refreshLayout));

        // Set WebView client
        webView.setWebViewClient(new WebViewClient() {

            // Show error and offer to restart this activity
            @Override
            public void onReceivedError (final WebView view, WebResourceRequest req, WebResourceError e) {
                // A failed image or script leaves the page as it is
                if (!req.isForMainFrame()) {
                    // Failures of images, scripts or frames leave the page and skip the dialog.
                    return;
                }

                try {
                    // Exceptions while stopping are ignored so the dialog still shows.
                    view.stopLoading();
                } catch (Exception ignored) {

                }

                if (view.canGoBack()) {
                    view.goBack();
                }

                // Loaded last so the blank page covers the WebView's own error page.
                view.loadUrl("about:blank");

                // Show error dialog
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivityOLD.this).create();
                alertDialog.setTitle("Fehler");
                alertDialog.setMessage("Kein Internetzugriff und/oder Datenbankserver derzeit nicht erreichbar (503).");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Erneut versuchen", (dialog, which) -> restartActivity(dialog, which));
                alertDialog.show();

                super.onReceivedError(view, req, e);
            }

            // Restart this activity
            private void restartActivity(final DialogInterface dialog, int which) {
                // The new instance runs onCreate again and posts the credentials anew.
                MainActivityOLD.this.finish();
                Intent goToMainActivityOLD = new Intent(MainActivityOLD.this, MainActivityOLD.class);
                MainActivityOLD.this.startActivity(goToMainActivityOLD);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // While "show" holds, each page start, such as a redirect, keeps the WebView
                // hidden.
                if (contentState.equals("show")) {
                    webView.setVisibility(View.INVISIBLE);
                }
            }

            // Open intern links in WebView
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //Show ProgressBar
                showProgress();

                // Open extern links in external browser
                if (url.contains("mailto") || url.contains("google") || url.contains("extern")) {
                    // Try to open link in external browser
                    Intent goToBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // These are substring tests, so "extern" anywhere in the URL, even in a query,
                    // sends it to another app.
                    try {
                        // A missing handler throws ActivityNotFoundException, which is ignored and
                        // leaves the page as it was.
                        view.getContext().startActivity(goToBrowser);
                    } catch (ActivityNotFoundException ignored) {

                    }
                    // Undoes the showProgress above because the WebView loads nothing.
                    showWebView();
                    return true;
                }

                // Switch URL handling based on URL string
                switch (url) {
                    // Logout user
                    case "https://bbs-betriebe.de/index.php?formAction=logout":
                    // Exact string matching: any other query or trailing slash falls through to a
                    // normal load.
                    case "https://bbs-betriebe.de/page/":
                        // true stops the destroyed WebView from loading the logout URL.
                        logout();
                        return true;

                    // Clear cache and reload
                    case "https://bbs-betriebe.de/page-3/":
                        // onPageFinished of the reload hides the spinner again.
                        webView.clearCache(true);
                        webView.reload();
                        // Returning true keeps the tapped URL from replacing the reload.
                        return true;

                    // Delete the saved page URL and post the login data again
                    case "https://bbs-betriebe.de/page-20/":
                        // With the saved URL removed, the next page with an empty class parameter
                        // isn't redirected in onPageFinished and is shown as is.
                        initEncryptedPrefs();
                        prefsEditor = prefs.edit();
                        prefsEditor.remove(PrefKeys.SAVED_PAGE_URL_KEY);
                        prefsEditor.apply();

                        // Posts the same body as onCreate, captured from its locals.
                        webView.postUrl(urlString, postData);
                        // Returning true keeps the tapped URL from replacing the new POST.
                        return true;

                    // Show session expired dialog
                    case "https://bbs-betriebe.de/":
                        // Show error dialog
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivityOLD.this).create();
                        alertDialog.setTitle("Fehler");
                        alertDialog.setMessage("Ihre Sitzung ist abgelaufen oder die Zugangsdaten sind ungültig.");
                        // Repeats the onCreate POST with the captured URL and body.
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Neu laden", (dialog, which) -> retryPost(urlString, postData, dialog, which));
                        // Only closes the dialog; the page loading behind it stays.
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Abbrechen", (dialog, which) -> cancelDialog(dialog, which));
                        alertDialog.show();
                        // false lets the tapped URL load, so the page shows behind the dialog once
                        // onPageFinished runs.
                        return false;
                }

                // Other URLs load in the WebView itself.
                return false;
            }

            // Retry post
            private void retryPost(String url, byte[] postData, final DialogInterface dialog, int which) {
                MainActivityOLD.this.webView.postUrl(url, postData);
            }

            // Cancel dialog
            private void cancelDialog(final DialogInterface dialog, int which) {
                // cancel dismisses the dialog, as the negative-less dialog has no other close
                // action here.
                dialog.cancel();
            }

            // Inject stylesheet to loaded content
            @Override
            public void onLoadResource(WebView view, String url) {
                // Fires for every resource, so the link is appended repeatedly per page.
                injectStylesheet();
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                // On a page without class selection, restore the saved page
                if (url.contains("Klasse=&")) {
                    // Hide WebView
                    showProgress();

                    // Get saved URL
                    initEncryptedPrefs();
                    // This local urlString shadows the login URL from onCreate and holds the saved
                    // page; it is empty when nothing is stored.
                    String urlString = prefs.getString(PrefKeys.SAVED_PAGE_URL_KEY,"");

                    // Load the saved page if there is one, else show WebView
                    if (!urlString.isEmpty()) {
                        // The spinner stays; this load ends in onPageFinished again, and since
                        // only URLs without "Klasse=&" are ever stored, the stored URL itself
                        // doesn't match the check above.
                        webView.loadUrl(urlString);
                    } else {
                        MainActivityOLD.this.showWebView();
                        // No saved page, so the page without a class selection is shown.
                        super.onPageFinished(view, url);
                    }
                } else {
                    // Display loaded content
                    MainActivityOLD.this.showWebView();
                    // The page is shown before its URL is stored.
                    super.onPageFinished(view, url);

                    // Check for empty URLs and main page
                    if (!url.isEmpty() && !url.equals("about:blank") && !url.contains("login.php") && !url.contains("update.php") && !url.contains("wartung.php")) {
                        // Save current page URL with the date parameter renamed once
                        String safeUrl = url.replaceAll("Datum(?!Alt)", "DatumAlt");
                        // Blank, login, update and maintenance pages are never stored. The pattern
                        // "Datum(?!Alt)" turns "&Datum=x" into "&DatumAlt=x" but leaves an
                        // existing "DatumAlt=x" unchanged.
                        initEncryptedPrefs();
                        prefsEditor = prefs.edit();
                        // Overwrites the previous value, so only the last ordinary page is
                        // remembered.
                        prefsEditor.putString(PrefKeys.SAVED_PAGE_URL_KEY, safeUrl);
                        prefsEditor.apply();
                    }
                }
            }
        });

        // Make initial POST request
        webView.postUrl(urlString, postData);
    }
}
