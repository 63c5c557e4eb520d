/*
 * Collects an email and password, checks them locally, and signs in on a background LoginTask. On
 * success the returned key and user id are saved through AppPrefs and MainActivity opens. On
 * failure the password field shows an error. The loginTask field guards against a second request:
 * attemptLogin sets it, and the task's onPostExecute and onCancelled clear it. showProgress swaps
 * between the form and the spinner while the request runs. Users can also open a registration page
 * in the browser, or skip login through skipLogin, which passes a skip_login extra so MainActivity
 * does not send them back here.
 */
package au.com.garrolia.frogspotter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

public class LoginActivity extends Activity {

	/**
	 * Non-null only while a login request is in flight, and attemptLogin returns at once while it
	 * is set.
	 */
	private LoginTask loginTask = null;

	// UI references.
	private EditText emailField;
	private EditText passwordField;
	private View loginFieldsView;
	private View progressView;
	private View formView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_login);

		// Initialised here so that LoginTask's saveLogin call has preferences ready.
		AppPrefs.init(this);

		// Setup
		this.loginFieldsView = this.findViewById(R.id.login_field_elements);

		this.emailField = (EditText) findViewById(R.id.email);

		this.passwordField = (EditText) findViewById(R.id.password);
		this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
						// Handles both the custom login IME action and IME_NULL, which the Enter
						// key sends. Returning true consumes the event.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attemptLogin();

							return true;
						}

						return false;
					}
				});

		Button mEmailSignInButton = (Button) findViewById(R.id.login_sign_in_button);

		mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If the field group is hidden, the first press only reveals it, and a later press
				// submits.
				if (loginFieldsView.getVisibility() != View.GONE) {
					attemptLogin();
				} else {
					loginFieldsView.setVisibility(View.VISIBLE);
				}
			}
		});

		View registerButton = findViewById(R.id.button_register);

		registerButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the registration page in the device's browser instead of
						// registering inside the app.
						Intent registerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://survey-app.example/user/app_register"));
						startActivity(registerIntent);
					}
				});

		this.formView = this.findViewById(R.id.login_form);
		this.progressView = this.findViewById(R.id.login_progress);
	}

	private boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private boolean isPasswordValid(String password) {
		// A password needs more than four characters. For example, "abcd" (4) is rejected and
		// "abcde" (5) is accepted.
		return password.length() > 4;
	}

	public void attemptLogin() {
		if (this.loginTask != null) {
			return;
		}

		this.emailField.setError(null);
		this.passwordField.setError(null);

		// Connectivity is checked before any field validation, so with no network only the dialog
		// appears and no field errors are set.
		if (!Utils.isNetworkConnected(this)) {
			AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
			alertDialog.setTitle("No internet connection");
			alertDialog.setMessage("This application requires an active internet connection to login.\n\nPlease connect to a network or continue as a guest user.");
			alertDialog.setIcon(android.R.drawable.stat_sys_warning);
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();

			return;
		}

		String email = this.emailField.getText().toString();
		String password = this.passwordField.getText().toString();

		// Both fields are checked before deciding, so both errors can show at once. When both
		// fail, focusView ends on the password field because it is checked last.
		boolean cancel = false;
		View focusView = null;

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			this.emailField.setError(getString(R.string.error_field_required));
			focusView = this.emailField;
			cancel = true;
		} else if (!this.isEmailValid(email)) {
			this.emailField.setError(getString(R.string.error_invalid_email));
			focusView = this.emailField;
			cancel = true;
		}

		// Check for a valid password, if the user entered one.
		if (!TextUtils.isEmpty(password) && !this.isPasswordValid(password)) {
			this.passwordField
					.setError(getString(R.string.error_invalid_password));
			focusView = this.passwordField;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login. In landscape hide the
			// keyboard, otherwise focus the field with the error.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				View view = this.getCurrentFocus();

				if (view != null) {
					view.clearFocus();
					InputMethodManager imm = (InputMethodManager) this.getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			} else {
				// Every path that sets cancel also sets focusView, so it is non-null here.
				focusView.requestFocus();
			}
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			this.showProgress(true);
			this.loginTask = new LoginTask(email, password);
			this.loginTask.execute((Void) null);
		}
	}

	/**
	 * Switches between the progress UI and the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		// Visibility is set at once and again when the fade ends, so the final state holds even
		// though alpha animates over the short system duration.
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		this.formView.setVisibility(show ? View.GONE : View.VISIBLE);
		this.formView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						formView.setVisibility(show ? View.GONE : View.VISIBLE);
					}
				});

		this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
		this.progressView.animate().setDuration(shortAnimTime)
				.alpha(show ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						progressView.setVisibility(show ? View.VISIBLE
								: View.GONE);
					}
				});
	}

	public void skipLogin(View view) {
		Intent mainActivity = new Intent(this, MainActivity.class);
		// MainActivity.onCreate reads this extra and skips its redirect back to login for users
		// who are not logged in.
		mainActivity.putExtra("skip_login", true);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(mainActivity);
		this.finish();
	}

	/**
	 * Represents an asynchronous login task used to authenticate the user.
	 */
	public class LoginTask extends
			AsyncTask<Void, Void, Boolean> {

		private final String username;
		private final String password;

		LoginTask(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Saves the API key, user id and the typed email only after the server accepts the
				// credentials.
				LoginResult result = ApiClient.login(this.username, this.password);

				AppPrefs.saveLogin(result.getApiKey(), result.getUserId(), this.username);
			} catch (ApiClient.ApiException e) {
				return false;
			} catch (IOException e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared before the UI is updated, so the user can submit again after a failure.
			loginTask = null;
			showProgress(false);

			if (success) {
				Intent mainActivity = new Intent(LoginActivity.this, MainActivity.class);
				mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainActivity);

				finish();
			} else {
				passwordField
						.setError(getString(R.string.error_incorrect_password));
				passwordField.requestFocus();
			}
		}

		@Override
		protected void onCancelled() {
			// Clearing the field here also lets a new attempt start after a cancelled one.
			loginTask = null;
			showProgress(false);
		}
	}
}
