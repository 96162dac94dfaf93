/*
 * Holds the shared string constants: preference key names, the pieces of the keystore alias, the
 * app version, the patterns an old-style login must match, and the parts of the portal address.
 * The values are compile-time constants, so classes that copy them, such as res.PrefKeys, get the
 * same strings and read and write the same preference entries.
 */
package common;

/** Keys of the encrypted preferences, the keystore alias and the portal addresses. */
public final class PrefKeys {
    public static final String prefsFileSuffix = "_secure_prefs";
    public static final String keystoreAliasSuffix = ".credential_key";
    /**
     * Joined at compile time from a package-like prefix and keystoreAliasSuffix, so changing the
     * suffix also changes this alias.
     */
    public static final String keystoreAlias = "de.alrazo.stundenplan" + keystoreAliasSuffix;
    public static final String keystorePayload = "stundenplan";

    public static final String prefLoginType = "LOGIN_TYPE";
    public static final String prefOldUser = "MAIL_OLD";
    public static final String prefOldPassword = "SCHUELERCODE_OLD";
    public static final String prefUserName = "MAIL";
    public static final String prefPassword = "SCHUELERCODE";
    public static final String prefVersion = "VERSION";
    /**
     * Stored by Login under prefVersion with a leading v, and posted by the screens bare as
     * version=2.0.
     */
    public static final String appVersion = "2.0";

    /** Old user names, upper-cased: letters, then digits. */
    public static final String oldUserPattern = "[A-Z]+[0-9]*";
    /** Old passwords: six to twelve letters or digits. */
    public static final String oldPasswordPattern = "[A-Za-z0-9]{6,12}";

    /**
     * baseUrlHost, baseUrlPath and baseUrlPage joined in this order give the portal page that the
     * timetable screens post the stored login to.
     */
    public static final String baseUrlHost = "https://www.portal.example";
    public static final String baseUrlPath = "/";
    public static final String baseUrlPage = "index.php";
    public static final String emailDomain = "school.example";
    public static final String redirectHost = "stundenplan.school.example";
}
