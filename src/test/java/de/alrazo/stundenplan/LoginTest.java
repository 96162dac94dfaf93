package de.alrazo.stundenplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void installKeystore() {
        AndroidKeyStoreProvider.install();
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
        assertEquals("", ((TextView) login.findViewById(R.id.statusText)).getText().toString());
    }
}
