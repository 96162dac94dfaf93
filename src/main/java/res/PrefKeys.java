/*
 * Gives the common.PrefKeys values upper-case names, so code that reads these names and Login,
 * which writes the common ones, both reach the same entries; only SAVED_PAGE_URL_KEY is defined
 * here alone.
 */
package res;

/** The keys that Login writes, under the names the older screens read. */
public final class PrefKeys {
    public static final String PREFS_FILE_SUFFIX = common.PrefKeys.prefsFileSuffix;
    public static final String MAIL_KEY = common.PrefKeys.prefUserName;
    public static final String SCHUELERCODE_KEY = common.PrefKeys.prefPassword;
    public static final String LEGACY_MAIL_KEY = common.PrefKeys.prefOldUser;
    public static final String LEGACY_SCHUELERCODE_KEY = common.PrefKeys.prefOldPassword;
    public static final String SAVED_PAGE_URL_KEY = "SAVED_PAGE_URL";

    public static final String URL_HOST = common.PrefKeys.baseUrlHost;
    public static final String URL_PATH = common.PrefKeys.baseUrlPath;
    public static final String URL_PAGE = common.PrefKeys.baseUrlPage;
    /**
     * This is the bare version; Login stores it under prefVersion with a leading v.
     */
    public static final String VERSION = common.PrefKeys.appVersion;
}
