/*
 * Drives LoginActivity as a user would, through the TestSupport helpers and the local survey
 * service. The first test follows the form from its hidden state through field validation, which
 * never reaches the service, then a rejected password and a successful login that stores the
 * account in AppPrefs and opens MainActivity. The second takes the network away and checks the
 * offline dialog, the register link and carrying on as a guest.
 */
package au.com.garrolia.frogspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: logging in, registering, or going on as a guest. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {
    /**
     * Set by open(), which each test calls first, so every test works on a freshly started
     * activity.
     */
    private LoginActivity login;
    private EditText email;
    private EditText password;

    private void signIn(String emailText, String passwordText) {
        email.setText(emailText);
        password.setText(passwordText);
        // Fills both fields and taps sign in, the same button that first reveals the fields.
        click(login.findViewById(R.id.login_sign_in_button));
    }

    private void open() {
        login = start(LoginActivity.class, new Intent());
        email = login.findViewById(R.id.email);
        password = login.findViewById(R.id.password);
    }

    @Test
    public void formChecksThenWrongPasswordThenSuccess() throws Exception {
        open();
        View fields = login.findViewById(R.id.login_field_elements);
        assertEquals(View.GONE, fields.getVisibility());
        // While the fields are hidden, the first tap only reveals them and reports no error.
        click(login.findViewById(R.id.login_sign_in_button));
        assertEquals(View.VISIBLE, fields.getVisibility());
        assertNull(email.getError());

        // With both fields empty only the email is flagged as required; the password field carries
        // no error.
        signIn("", "");
        assertEquals(login.getString(R.string.error_field_required), email.getError().toString());
        assertNull(password.getError());
        // Both fields are judged at once: "not-an-email" fails the email check and "abcd" fails
        // the password check, and since the form is rejected the service has received no call.
        signIn("not-an-email", "abcd");
        assertEquals(login.getString(R.string.error_invalid_email), email.getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password), password.getError().toString());
        assertTrue(service.calls().isEmpty());

        signIn(EMAIL, "wrongpassword");
        // The login request runs off the main thread, so the test waits until its answer sets an
        // error on the password field.
        await(() -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        assertFalse(AppPrefs.isLoggedIn());

        signIn(EMAIL, PASSWORD);
        // Success finishes the login screen once the service answers, so the test waits for that
        // before reading the stored account.
        await(login::isFinishing);
        started(login, MainActivity.class);
        assertTrue(AppPrefs.getApiKey().length() > 0);
        assertEquals("Sam Surveyor", AppPrefs.getUser());
        assertEquals(EMAIL, AppPrefs.getEmail());
    }

    @Test
    public void offlineDialogRegisterAndGuest() {
        open();
        // With no active network, signing in must stop at the dialog before any request is made.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(login.findViewById(R.id.login_sign_in_button));
        signIn(EMAIL, PASSWORD);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No internet connection", shadowOf(dialog).getTitle().toString());
        // The offline dialog comes before field validation runs, so no field error is set.
        assertNull(email.getError());

        click(login.findViewById(R.id.button_register));
        // Register opens the registration page in a browser through an ACTION_VIEW intent.
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://survey-app.example/user/app_register", browser.getDataString());

        // The guest button is found by its label inside the login form.
        click(labelled(login.findViewById(R.id.login_form), "Continue as guest"));
        // Going on as a guest starts MainActivity with skip_login set to true and closes the login
        // screen.
        assertTrue(started(login, MainActivity.class).getBooleanExtra("skip_login", false));
        assertTrue(login.isFinishing());
    }
}
