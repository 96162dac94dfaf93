/*
 * Tests whether the whole value matches a regular expression; a null value throws
 * NullPointerException.
 */
package common;

/** Checks a credential against a stored pattern. */
public final class CredentialChecker {

    /** Whether the whole value matches the regular expression. */
    public static boolean matches(String value, String pattern) {
        return value.matches(pattern);
    }
}
