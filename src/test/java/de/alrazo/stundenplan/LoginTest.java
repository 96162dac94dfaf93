/*
 * Drives the Login screen through its own views under Robolectric and checks its message text,
 * what it writes to its encrypted preferences and which screen it starts next. Before each test,
 * the in-memory keystore provider is installed again with no keys. start, login and assertOpened
 * are package-visible, so TimetableScreensTest reuses them to store credentials the same way Login
 * does. A stored email-style login asks for the device credential before the screen opens, and a
 * stored old-style login opens its screen at once.
 */
package de.alrazo.stundenplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import common.PrefKeys;
import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The same refusal is shown whichever field is wrong.
     */
    private static final String WRONG = "Benutzername und/oder Passwort falsch!";

    @Before
    public void installKeystore() {
        AndroidKeyStoreProvider.install();
    }

    static Login start() {
        // Because setup() runs through resume, the stored-login checks that Login makes at
        // start-up have already run when this returns.
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    /**
     * Each call overwrites both fields, so calling it again on the same Login is a second attempt.
     */
    static void login(Login login, String user, String password) {
        ((EditText) login.findViewById(R.id.userField)).setText(user);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    private static String status(Login login) {
        return ((TextView) login.findViewById(R.id.statusText)).getText().toString();
    }

    /**
     * getNextStartedActivity takes the intent out of Robolectric's queue of started activities, so
     * each call checks the next one; the screen that started it must also be finishing.
     */
    static void assertOpened(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    private static void setDeviceSecure() {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        // Robolectric's KeyguardManager reports an insecure device until this is set.
        shadowOf(keyguard).setIsDeviceSecure(true);
    }

    @Test
    public void launcherOpensLoginWithEmptyFields() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());

        Login login = Robolectric.buildActivity(Login.class, launch).setup().get();
        assertEquals("", ((EditText) login.findViewById(R.id.userField)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.passwordField)).getText().toString());
        assertNotNull((Button) login.findViewById(R.id.loginButton));
        assertEquals("", status(login));
    }

    @Test
    public void emptyFieldAsksForBoth() {
        Login login = start();
        login(login, "max.muster", "");
        // Leaving either field empty gives the message that asks for both.
        assertEquals("Bitte Benutzername und Passwort eingeben!", status(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void emailLoginStoresEncryptedAndOpensMainActivity() {
        Login login = start();
        login(login, "max.muster", "abc-123-XYZ");

        SharedPreferences prefs = login.encryptedPrefs;
        assertEquals("max.muster", prefs.getString(PrefKeys.prefUserName, ""));
        assertEquals("abc-123-XYZ", prefs.getString(PrefKeys.prefPassword, ""));
        // The version is stored with a v in front of appVersion, for example v2.0.
        assertEquals("v" + PrefKeys.appVersion, prefs.getString(PrefKeys.prefVersion, ""));
        // true_2 is the login type that later sends a stored login to MainActivity.
        assertEquals("true_2", prefs.getString(PrefKeys.prefLoginType, ""));
        assertOpened(login, MainActivity.class);
    }

    @Test
    public void wrongEmailOrCodeIsRefused() {
        Login login = start();
        // Only the case of the code differs from the accepted login, so the comparison is
        // case-sensitive; the second try changes only the user name.
        login(login, "max.muster", "abc-123-xyz");
        assertEquals(WRONG, status(login));
        login(login, "max.muster1", "abc-123-XYZ");
        assertEquals(WRONG, status(login));
        assertFalse(login.isFinishing());
        // After a refusal, no login type is written.
        assertEquals("", login.encryptedPrefs.getString(PrefKeys.prefLoginType, ""));
    }

    @Test
    public void oldUserLoginStoresAndOpensMainActivityOld_thenAutoLoginOpensItAtOnce() {
        Login login = start();
        // The password has eight letters and digits, which is within the six to twelve that
        // oldPasswordPattern allows.
        login(login, "max12", "geheim12");
        assertEquals("max12", login.encryptedPrefs.getString(PrefKeys.prefOldUser, ""));
        assertEquals("geheim12", login.encryptedPrefs.getString(PrefKeys.prefOldPassword, ""));
        assertOpened(login, MainActivityOLD.class);

        // A second start with the old login stored goes straight to MainActivityOLD, even though
        // no screen lock is set here.
        assertOpened(start(), MainActivityOLD.class);
    }

    @Test
    public void wrongOldUserOrPasswordIsRefused() {
        Login login = start();
        // The underscore breaks oldUserPattern's letters-then-digits form, and the five characters
        // of gehe1 are below its minimum of six.
        login(login, "max_12", "geheim12");
        assertEquals(WRONG, status(login));
        login(login, "max12", "gehe1");
        assertEquals(WRONG, status(login));
        assertFalse(login.isFinishing());
        assertEquals("", login.encryptedPrefs.getString(PrefKeys.prefOldUser, ""));
    }

    @Test
    public void storedLoginWhoseKeyIsGoneIsDroppedAndLoginWorksAgain() {
        login(start(), "max12", "geheim12");
        AndroidKeyStoreProvider.install(); // the keys are gone, as after a restore onto a new device
        Login login = start();
        // With the key gone, Login has to stay open instead of finishing or failing, so the user
        // can log in again.
        assertFalse(login.isFinishing());
        login(login, "max12", "geheim12");
        assertOpened(login, MainActivityOLD.class);
    }

    @Test
    public void storedLoginWithoutScreenLockAsksForOne() {
        login(start(), "max.muster", "abc-123-XYZ");
        // Clears the dialogs recorded so far, so getLatestDialog can only return one shown by the
        // next start.
        ShadowDialog.reset();

        Login login = start();
        // The device is not secure here, so a stored email-style login leads to this dialog
        // instead of the credential prompt.
        assertEquals("Bildschirmsperre erforderlich!", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertFalse(login.isFinishing());
    }

    @Test
    public void storedLoginWithScreenLockOpensScreenOfItsTypeAfterTheCredential() {
        setDeviceSecure();
        login(start(), "max.muster", "abc-123-XYZ");
        Login login = start();
        promptAnswers(login, Activity.RESULT_OK);
        assertOpened(login, MainActivity.class);

        // Replacing true_2 with true sends the same stored login to MainActivityNewOLD.
        login.encryptedPrefs.edit().putString(PrefKeys.prefLoginType, "true").commit();
        login = start();
        promptAnswers(login, Activity.RESULT_OK);
        assertOpened(login, MainActivityNewOLD.class);

        login = start();
        promptAnswers(login, Activity.RESULT_CANCELED);
        // If the prompt is cancelled, Login stays open and shows this message, and no screen is
        // started.
        assertEquals("Sie haben den Anmeldevorgang abgebrochen!", status(login));
        assertFalse(login.isFinishing());
    }

    /**
     * Takes the intent Login started for a result, checks that it is the confirm-device-credential
     * action, and returns the given result code to Login as if the user had answered.
     */
    private static void promptAnswers(Login login, int resultCode) {
        ShadowActivity shadow = shadowOf(login);
        Intent prompt = shadow.getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.getAction());
        shadow.receiveResult(prompt, resultCode, null);
    }
}
