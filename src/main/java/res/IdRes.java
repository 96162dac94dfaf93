package res;

/** View ids of the main layout. */
public final class IdRes {
    public static final int webView = common.IdRes.webView;
    public static final int progressBar = common.IdRes.progressBar;
    public static final int refreshLayout = common.IdRes.swipeRefresh;
}
