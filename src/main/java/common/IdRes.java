package common;

import de.alrazo.stundenplan.R;

/** View ids of the login and main layouts. */
public final class IdRes {
    public static final int userField = R.id.userField;
    public static final int passwordField = R.id.passwordField;
    public static final int loginButton = R.id.loginButton;
    public static final int statusText = R.id.statusText;
    public static final int webView = R.id.webView;
    public static final int progressBar = R.id.progressBar;
    public static final int swipeRefresh = R.id.swipeRefresh;
}
