package au.com.garrolia.frogspotter;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import au.com.garrolia.frogspotter.views.RecordFragment;
import au.com.garrolia.frogspotter.views.TabbedFragment;

import java.io.File;

/**
 * One survey: a menu of its four sections, each opened as a page, with the recording and the
 * Submit button below. The survey is kept on the device until it is submitted.
 */
public class SurveyActivity extends Activity implements TabbedFragment.SurveyProvider,
		SurveyAddFragment.SectionListener, RecordFragment.RecordingListener, LocationListener {

	/**
	 * Lets a page receive GPS fixes without registering with the LocationManager itself. The
	 * activity is the one listener and forwards each fix.
	 */
	public interface LocationCallback {
		void onLocationChanged(Location location);
	}

	private Survey survey;

	private LocationCallback locationCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before takeNextId and getApiKey below read the preferences.
		AppPrefs.init(this);

		// The survey comes first, because the fragments in the layout ask for it as they attach.
		if (this.getIntent().hasExtra("edit")) {
			SQLiteDatabase db = SurveyDatabase.getInstance(this).getReadableDatabase();
			this.survey = SurveyDatabase.loadSurvey(db, this.getIntent().getIntExtra("edit", 0));
		} else {
			// A new survey takes the next local id from the preferences. It keeps that id until a
			// submission swaps in the service's id.
			this.survey = new Survey(AppPrefs.takeNextId());
		}

		this.setContentView(R.layout.activity_survey);

		// The recording fragment was created with the layout, so its audio folder is known here.
		((RecordFragment) this.getFragmentManager().findFragmentById(R.id.record_fragment)).setSurvey(this.survey);

		View submitButton = this.findViewById(R.id.button_submit);
		// A submitted survey (isLocal false) gets no Submit button.
		submitButton.setVisibility(this.survey.isLocal() ? View.VISIBLE : View.GONE);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});

		this.showMenu();

		// Both permissions are asked for together if either is missing. setLocationCallback checks
		// the location permission again, so without it no fixes arrive.
		if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			this.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.RECORD_AUDIO }, 1);
		}
	}

	@Override
	public Survey getSurvey() {
		return this.survey;
	}

	private void showMenu() {
		this.getFragmentManager().beginTransaction().replace(R.id.survey_container, new SurveyAddFragment()).commit();
	}

	// A section button of the menu opens its page
	@Override
	public void onClick(View view) {
		int page;

		// Any view that is not one of the first three buttons opens page 3.
		if (view.getId() == R.id.buttonLocation) {
			page = 0;
		} else if (view.getId() == R.id.buttonFrogs) {
			page = 1;
		} else if (view.getId() == R.id.buttonPhotos) {
			page = 2;
		} else {
			page = 3;
		}

		// The page is not put on the back stack, so onBackPressed below decides where Back goes.
		this.getFragmentManager().beginTransaction().replace(R.id.survey_container, TabbedFragment.createPage(page)).commit();
	}

	@Override
	public void onBackPressed() {
		// Back on a page returns to the menu, which redraws its ticks; Back on the menu leaves.
		if (this.getFragmentManager().findFragmentById(R.id.survey_container) instanceof SurveyAddFragment) {
			super.onBackPressed();
		} else {
			// The page must write its values before it is replaced, or the menu would draw its
			// ticks from stale data.
			this.refreshPage();
			this.showMenu();
		}
	}

	@Override
	protected void onPause() {
		// The pages write their values into the survey as they pause, before this.
		super.onPause();

		this.saveSurvey();
	}

	@Override
	public void onRecordingChanged() {
		// Each recording change is written at once, not only when the activity pauses.
		this.saveSurvey();
	}

	private void saveSurvey() {
		// Only a survey still on the device is written here. A submitted one is not overwritten by
		// a pause or a recording change.
		if (this.survey.isLocal()) {
			SurveyDatabase.saveSurvey(SurveyDatabase.getInstance(this).getWritableDatabase(), this.survey);
		}
	}

	/**
	 * While a callback is set, GPS fixes reach it.
	 */
	public void setLocationCallback(LocationCallback callback) {
		this.locationCallback = callback;

		LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		if (callback == null) {
			// A null callback stops GPS updates.
			lm.removeUpdates(this);
		} else if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Asks for a GPS fix every 1000 ms, with no minimum distance between fixes. If the
			// permission is missing, the callback is kept but never called.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (this.locationCallback != null) {
			this.locationCallback.onLocationChanged(location);
		}
	}

	// The page on show writes its values into the survey, as it does when it pauses.
	private void refreshPage() {
		Fragment page = this.getFragmentManager().findFragmentById(R.id.survey_container);
		if (page instanceof TabbedFragment.Refreshable) {
			((TabbedFragment.Refreshable) page).refresh();
		}
	}

	private void submit() {
		// The readiness check must see the values on the open page, which has not paused yet.
		this.refreshPage();

		// A recording of at least 3 minutes means an audio length of 180 seconds or more:
		// RulesTest finds 179 not ready and 180 ready.
		if (!this.survey.isReadyForSubmission()) {
			Toast.makeText(this, "This survey is not complete yet. It needs a recording of at least 3 minutes, "
					+ "whether frogs are calling, and the environment details.", Toast.LENGTH_LONG).show();
			return;
		}

		// Read on the main thread before the task starts, and final so the task can use them.
		final String apiKey = AppPrefs.getApiKey();
		final String deviceId = Utils.getAndroidId(this);

		new AsyncTask<Void, Void, String>() {
			private int serverId;

			// Returns the error message, or null once the survey and its photos are sent.
			@Override
			protected String doInBackground(Void... params) {
				try {
					// If the assessment fails, no photo is sent. If a photo fails after it, the
					// error is shown and the survey stays local.
					this.serverId = ApiClient.addAssessment(apiKey, deviceId, survey);

					for (String photo : survey.getPhotoPaths()) {
						// A null entry is an empty photo slot; slot numbers match file names, such
						// as 2.jpeg in slot 2.
						if (photo != null) {
							File file = new File(photo);
							ApiClient.uploadPhoto(apiKey, this.serverId, file.getName(), file);
						}
					}

					return null;
				} catch (Exception e) {
					// addAssessment throws ApiException without declaring it.
					if (e instanceof ApiClient.ApiException) {
						// The service's own message is shown as it stands.
						return e.getMessage();
					}

					return "There was an error while submitting the survey, please try again.";
				}
			}

			@Override
			protected void onPostExecute(String error) {
				if (error != null) {
					Toast.makeText(SurveyActivity.this, error, Toast.LENGTH_LONG).show();
					return;
				}

				// The survey takes the service's id and is kept as submitted.
				SQLiteDatabase db = SurveyDatabase.getInstance(SurveyActivity.this).getWritableDatabase();
				// Saving under the local id first puts the latest values in the rows that
				// changeSurveyId moves. changeSurveyId also moves the files to the new id's
				// folders.
				SurveyDatabase.saveSurvey(db, survey);
				SurveyDatabase.changeSurveyId(db, survey.getId(), this.serverId);
				// The survey is reloaded because its photo and audio paths still name the old id's
				// files, which have been moved.
				survey = SurveyDatabase.loadSurvey(db, this.serverId);
				survey.setLocal(false);
				// This save writes the submitted flag directly, since saveSurvey() above skips
				// surveys that are not local.
				SurveyDatabase.saveSurvey(db, survey);

				Toast.makeText(SurveyActivity.this, "Survey submitted.", Toast.LENGTH_LONG).show();
				finish();
			}
		}.execute();
	}
}
