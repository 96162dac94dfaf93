/*
 * Login screen that keeps portal credentials in encrypted shared preferences and routes the user
 * to one of three main activities. On start, autoLogin opens the store and reads the stored login
 * type; any type containing "true" requires a secure lock screen and a key bound to user
 * authentication, which leads through the device-credential prompt to handleCredentialResult.
 * Otherwise a stored old-style user name opens MainActivityOLD directly. Manual login picks the
 * email form when the user name contains a dot, checks both inputs against patterns only, stores
 * them and opens the matching activity.
 */
package de.alrazo.stundenplan;

import common.CredentialChecker;
import common.PrefKeys;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Login extends AppCompatActivity {

    SharedPreferences.Editor prefsEditor;
    /**
     * Opened lazily by initEncryptedPrefs; autoLogin and both login methods check for null first,
     * and handleCredentialResult is only reached after autoLogin has opened it.
     */
    SharedPreferences encryptedPrefs;

    KeyguardManager keyguardManager;

    EditText userField;
    EditText passwordField;
    Button loginButton;
    TextView statusText;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started; the outcome of the confirm-credential screen arrives in
     * handleCredentialResult.
     */
    ActivityResultLauncher<Intent> credentialLauncher = registerForActivityResult(new StartActivityForResult(),
            result -> handleCredentialResult(result)
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userField = findViewById(R.id.userField);
        passwordField = findViewById(R.id.passwordField);

        userField.setText("");
        passwordField.setText("");

        loginButton = findViewById(R.id.loginButton);
        statusText = findViewById(R.id.statusText);

        // autoLogin runs before the click listener is set and may finish this activity at once for
        // a stored old-style user, or show the lock-screen dialog or the credential prompt.
        autoLogin();
        loginButton.setOnClickListener(this::onLoginClicked);
    }

    private void handleCredentialResult(ActivityResult result) {
        // RESULT_OK means the user confirmed their device credential.
        if (result != null && result.getResultCode() == RESULT_OK) {
            Intent intent;
            String versionFlag = encryptedPrefs.getString(PrefKeys.prefLoginType, "");
            // the stored login type picks the activity to open
            if (versionFlag.equals("true_2")) {
                intent = new Intent(this, MainActivity.class);
            } else if (versionFlag.equals("true")) {
                intent = new Intent(this, MainActivityNewOLD.class);
            } else return;
            startActivity(intent);
            finish();
        } else if (result != null && result.getResultCode() == RESULT_CANCELED) {
            statusText.setText("Sie haben den Anmeldevorgang abgebrochen!");
        } else {
            finish();
            System.exit(0);
        }
    }

    private void initEncryptedPrefs() {
        try {
            MasterKey masterKey = buildMasterKey(this, buildMasterKeySpec());

            // Key names are encrypted with AES256_SIV, which is deterministic, so a given
            // preference name always maps to the same stored entry; values use AES256_GCM.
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
            // The retry runs only when the file held entries and was cleared with commit, so the
            // second attempt sees an empty file and cannot recurse further; if the file was
            // already empty, encryptedPrefs keeps its previous value.
            if (!storedPrefs.getAll().isEmpty() && storedPrefs.edit().clear().commit()) {
                initEncryptedPrefs();
            }
        }
    }

    private void checkScreenLock() {
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // isDeviceSecure is true when a PIN, pattern, password or SIM lock is set; without one the
        // app only offers the dialog below, whose button exits.
        if (!keyguardManager.isDeviceSecure()) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            AlertDialog dialog = dialogBuilder.create();
            dialog.setTitle("Bildschirmsperre erforderlich!");
            dialog.setMessage("Für die Nutzung dieser App ist eine Bildschirmsperre (Passwort, Pin, Muster oder Biometrie) erforderlich.");
            // onScreenLockCancel finishes the activity and ends the process.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", this::onScreenLockCancel);
            dialog.show();
        } else {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null);
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
                // A 256-bit AES key for GCM without padding that requires user authentication,
                // generated under an alias derived from the package name.
                KeyGenParameterSpec keyGenParameterSpec =
                        new KeyGenParameterSpec.Builder(
                                this.getPackageName() + PrefKeys.keystoreAliasSuffix,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                        )
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setUserAuthenticationRequired(true)
                                .setUserAuthenticationValidityDurationSeconds(0)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setKeySize(256)
                                .build();

                keyGenerator.init(keyGenParameterSpec);
                keyGenerator.generateKey();

                // Only this step can open the credential prompt; if key generation throws, it is
                // never reached and nothing further happens on this screen.
                verifyKeystoreKey();
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    private void verifyKeystoreKey() {
        // The fixed payload is encrypted only to test whether the key can be used; the ciphertext
        // is discarded.
        byte[] canary = PrefKeys.keystorePayload.getBytes(StandardCharsets.UTF_8);
        Cipher cipher;
        SecretKey key = null;

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            key = (SecretKey) keyStore.getKey(PrefKeys.keystoreAlias, null);
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Cipher.init throws when the key requires authentication the user has not given yet,
            // or when no key was found and key is null; both cases land in the catch.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.doFinal(canary);
        } catch (Exception e) {
            // encrypting with the stored key failed, so ask for the device credential
            launchDeviceCredentialPrompt();
        }
    }

    private void launchDeviceCredentialPrompt() {
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        Intent confirmIntent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set, in
        // which case nothing is launched.
        if (confirmIntent != null) {
            credentialLauncher.launch(confirmIntent);
        }
    }

    /**
     * Spec for the master key that encrypts the preferences file: AES-256 GCM under the library's
     * default alias and without a user-authentication requirement, so the file opens without a
     * prompt. MainActivity builds the same spec, so both activities open the same file with the
     * same key.
     */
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

    /**
     * The dialog's only button ends the process, so the app cannot be used without a lock screen.
     */
    private void onScreenLockCancel(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
        System.exit(0);
    }

    private void onLoginClicked(View view) {
        // Empty fields are rejected first; then a dot in the user name selects the email-style
        // login, e.g. "ab.cd" goes to loginWithEmail and "ABCD" to loginWithUsername.
        if (userField.getText().toString().isEmpty() || passwordField.getText().toString().isEmpty()) {
            statusText.setText("Bitte Benutzername und Passwort eingeben!");
        } else if (userField.getText().toString().contains(".")) {
            loginWithEmail(userField.getText().toString(), passwordField.getText().toString());
        } else {
            loginWithUsername(userField.getText().toString(), passwordField.getText().toString());
        }
    }

    public void autoLogin() {
        String versionFlag;
        String username;
        if (encryptedPrefs == null) {
            initEncryptedPrefs();
        }
        username = encryptedPrefs.getString(PrefKeys.prefOldUser, "");
        versionFlag = encryptedPrefs.getString(PrefKeys.prefLoginType, "");
        // contains matches both "true" and "true_2", so either stored type goes through the
        // lock-screen check; only without one of them does a stored old-style user skip straight
        // to MainActivityOLD.
        if (versionFlag.contains("true")) {
            checkScreenLock();
        } else if (!username.isEmpty()) {
            startActivity(new Intent(this, MainActivityOLD.class));
            finish();
        }
    }

    public void loginWithEmail(String username, String password) {
        try {
            // Only the shape is checked, with no server call: e.g. user "Ab.Cd" with password
            // "abc-123-XYZ" passes, while "ab.cd.ef" or "abc-123-xyz" is rejected.
            String userPattern = "[A-Za-z]+[.][A-Za-z]+";
            String passwordPattern = "[a-z]{3}-[0-9]{3}-[A-Z]{3}";
            if (!username.matches(userPattern) || !password.matches(passwordPattern)) {
                statusText.setText("Benutzername und/oder Passwort falsch!");
            } else {
                if (encryptedPrefs == null) {
                    initEncryptedPrefs();
                }

                prefsEditor = encryptedPrefs.edit();
                prefsEditor.putString(PrefKeys.prefVersion, ("v" + PrefKeys.appVersion));
                prefsEditor.putString(PrefKeys.prefUserName, username);
                prefsEditor.putString(PrefKeys.prefPassword, password);
                // "true_2" is the type that handleCredentialResult maps to MainActivity.
                prefsEditor.putString(PrefKeys.prefLoginType, "true_2");
                prefsEditor.apply();

                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    public void loginWithUsername(String username, String password) {
        try {
            String passwordPattern = PrefKeys.oldPasswordPattern;
            String userPattern = PrefKeys.oldUserPattern;
            // The user name is upper-cased before matching, so its case does not matter, while the
            // password is matched exactly as typed.
            if (!CredentialChecker.matches(password, passwordPattern) || !CredentialChecker.matches(username.toUpperCase(), userPattern)) {
                statusText.setText("Benutzername und/oder Passwort falsch!");
            } else {
                if (encryptedPrefs == null) {
                    initEncryptedPrefs();
                }

                prefsEditor = encryptedPrefs.edit();
                prefsEditor.putString(PrefKeys.prefVersion, ("v" + PrefKeys.appVersion));
                // The login type is left untouched, so autoLogin routes this user by the old-user
                // key alone unless a type was stored earlier.
                prefsEditor.putString(PrefKeys.prefOldUser, username);
                prefsEditor.putString(PrefKeys.prefOldPassword, password);
                prefsEditor.apply();

                startActivity(new Intent(this, MainActivityOLD.class));
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
}
