/*
 * Routes each launch and hosts the navigation drawer. It goes to FirstSyncActivity when a full
 * update is needed, and to LoginActivity when the user is not logged in and skip_login is absent.
 * On each resume over Wi-Fi, it refreshes species media, surveys and sites on three independent
 * AsyncTasks, at most once every 86400 seconds. Drawer choices swap the content fragment, open the
 * privacy page, or log out. selectedPosition records the last choice so that Back returns to the
 * survey list before it leaves.
 */
package au.com.garrolia.frogspotter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.widget.Toast;

import au.com.garrolia.frogspotter.views.AboutUsFragment;
import au.com.garrolia.frogspotter.views.SpeciesListFragment;
import au.com.garrolia.frogspotter.views.SurveyListFragment;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MainActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	private NavigationDrawerFragment drawerFragment;

	private int selectedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppPrefs.init(this);

		Intent intent = this.getIntent();

		// The full-update check comes first, so the first sync runs even before the user has
		// logged in.
		if (AppPrefs.needsFullUpdate()) {
			Intent firstSync = new Intent(this, FirstSyncActivity.class);
			firstSync.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(firstSync);
			this.finish();
			return;
		} else if (!AppPrefs.isLoggedIn() && !intent.getBooleanExtra("skip_login", false)) {
			Intent login = new Intent(this, LoginActivity.class);
			login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(login);
			this.finish();
			return;
		}

		SiteDatabase.getInstance(this);
		SurveyDatabase.getInstance(this);

		this.setContentView(R.layout.activity_main);

		this.drawerFragment = (NavigationDrawerFragment) this
				.getFragmentManager().findFragmentById(R.id.navigation_drawer);

		// Drawer setup happens only after the redirect checks, since the redirect paths return
		// before any layout is set.
		this.drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) this.findViewById(R.id.drawer_layout));
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Utils.isWifiConnected(this)) {
			this.refreshDataIfStale();
		}

	}

	// Refreshes the local data at most once a day
	private void refreshDataIfStale() {
		long lastUpdate = AppPrefs.getLastUpdate();

		// For example, with lastUpdate at 1,000,000 and the current time at 1,086,399, the
		// threshold is 999,999 and the method returns. At 1,086,400 the threshold is 1,000,000, so
		// the refresh runs.
		if (lastUpdate > Utils.currentTimeSeconds() - 86400L) {
			return;
		}

		// Marked before the tasks start, so a failed refresh still waits a full day, and later
		// resumes do not start duplicate tasks.
		AppPrefs.markLastUpdated();

		this.syncMediaFiles();

		// Surveys are fetched only for a logged-in user, because the request uses the stored API
		// key.
		if (AppPrefs.isLoggedIn()) {
			this.fetchSurveys();
		}

		this.syncSites();
	}

	private void fetchSurveys() {
		// The fetched list is used only to decide whether to mark the survey update, and is not
		// stored by this method.
		new AsyncTask<Void, Void, List<SurveySummary>>() {
			@Override
			protected List<SurveySummary> doInBackground(Void... params) {
				try {
					return ApiClient.fetchAssessments(AppPrefs.getApiKey());
				} catch (ApiClient.ApiException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<SurveySummary> surveys) {
				if (surveys == null) {
					return;
				}

				AppPrefs.markSurveyUpdated();
			}
		}.execute();
	}

	private void syncSites() {
		new AsyncTask<Void, Void, List<SiteLocation>>() {
					@Override
					protected List<SiteLocation> doInBackground(Void... params) {
						try {
							// Passes the stored site-update value and adds the results to the
							// existing table, unlike the first sync, which rebuilds the table.
							List<SiteLocation> sites = ApiClient
									.fetchPlaces(AppPrefs.getSiteUpdate());

							SiteDatabase database = SiteDatabase
									.getInstance(MainActivity.this);
							SQLiteDatabase db = database.getWritableDatabase();

							for (SiteLocation site : sites) {
								SiteDatabase
										.insertSite(db, site);
							}

							return sites;
						} catch (ApiClient.ApiException e) {
							return null;
						}
					}

					// Sites are marked updated only when the fetch succeeded.
					@Override
					protected void onPostExecute(List<SiteLocation> sites) {
						if (sites != null) {
							AppPrefs.markSiteUpdated();
						}
					}
				}.execute();
	}

	private void syncMediaFiles() {
		new AsyncTask<Void, Void, List<Species>>() {
			@Override
			protected List<Species> doInBackground(Void... params) {
				try {
					// Fetches with the stored species-update value and inserts into the existing
					// table without recreating it.
					List<Species> species = ApiClient.fetchSpecies(AppPrefs.getSpeciesUpdate());

					SpeciesDatabase database = SpeciesDatabase.getInstance(MainActivity.this);
					SQLiteDatabase db = database.getWritableDatabase();

					for (Species s : species) {
						SpeciesDatabase.insertSpecies(db, s);
					}

					String pathA = MainActivity.this.getFilesDir()
							.getAbsolutePath() + "/audio/";

					File fileDirA = new File(pathA);
					fileDirA.mkdirs();

					// Audio for a species is skipped when its file exists or its URL is empty, and
					// a failed download is ignored.
					for (Species thisSpecies : species) {
						File audioFile = new File(pathA
								+ thisSpecies.getId() + ".mp3");

						if (audioFile.exists() || thisSpecies.getAudioUrl().equals("")) {
							continue;
						}

						try {
							Utils.downloadFile(thisSpecies.getAudioUrl(), pathA
									+ thisSpecies.getId() + ".mp3");
						} catch (Exception e) {
							continue;
						}
					}

					String pathI = MainActivity.this.getFilesDir()
							.getAbsolutePath() + "/images/";

					File fileDirI = new File(pathI);
					fileDirI.mkdirs();

					for (Species thisSpecies : species) {
						for (String url : thisSpecies.getImageUrls()) {
							File imageFile = new File(pathI
									+ thisSpecies.getId() + ".jpeg");

							// An image that already exists makes every URL for that species skip,
							// so it is never fetched again.
							if (imageFile.exists()) {
								continue;
							}

							try {
								Utils.downloadFile(url, pathI
										+ thisSpecies.getId() + ".jpeg");
								break;
							} catch (IOException e) {
								// A download IOException moves on to the next URL for that species.
								// Other exceptions propagate out of doInBackground.
								continue;
							}
						}
					}

					return species;
				} catch (ApiClient.ApiException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Species> species) {
				if (species == null) {
					return;
				}

				AppPrefs.markSpeciesUpdated();
			}
		}.execute();
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		FragmentManager fragmentManager = this
				.getFragmentManager();

		ActionBar actionBar = this.getActionBar();

		// Drawer positions: 0 shows surveys, 1 shows frogs, 2 shows About Us, 3 opens the privacy
		// page in a browser, and 4 logs out and returns to login. Any other position only shows a
		// toast.
		switch (position) {
			case 0:
				actionBar.setTitle("Surveys");
				fragmentManager
						.beginTransaction()
						.replace(R.id.container,
								new SurveyListFragment()).commit();
				break;
			case 1:
				actionBar.setTitle("Frogs");
				fragmentManager
						.beginTransaction()
						.replace(R.id.container,
								new SpeciesListFragment())
						.commit();
				break;
			case 2:
				actionBar.setTitle("About Us");
				fragmentManager
						.beginTransaction()
						.replace(R.id.container,
								new AboutUsFragment()).commit();
				break;
			case 3:
				Intent privacyIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://survey-app.example/privacy-policy"));
				this.startActivity(privacyIntent);
				break;
			case 4:
				// Reaching login when not logged in still works, because only the logout call
				// depends on this check.
				if (AppPrefs.isLoggedIn()) {
					AppPrefs.logout();
				}

				Intent login = new Intent(this, LoginActivity.class);
				login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(login);
				this.finish();

				break;
			default:
				Toast.makeText(this, "TODO", Toast.LENGTH_SHORT).show();
		}

		// Recorded for every position, including the privacy link and logout, and read by
		// onBackPressed.
		this.selectedPosition = position;
	}

	@Override
	public void onBackPressed() {
		// Back from any drawer item other than surveys switches to surveys first. Only from
		// surveys does Back leave the activity.
		if (this.selectedPosition != 0) {
			this.drawerFragment.selectItem(0);
		} else {
			super.onBackPressed();
		}
	}
}
