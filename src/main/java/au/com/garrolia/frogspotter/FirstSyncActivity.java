/*
 * Runs the first full download of species, their images and audio, and sites, and opens
 * MainActivity when it succeeds. The work runs on one AsyncTask and is started and stopped by a
 * connectivity receiver that follows Wi-Fi state. The receiver is registered in onResume and
 * unregistered in onPause. The receiver, the Continue button and the task callbacks share the
 * syncing flag and the syncTask field. Once Continue is pressed, continuePressed stops the
 * receiver from being registered again and stops stopSync from touching the UI, so the sync then
 * goes ahead on whatever network is present.
 */
package au.com.garrolia.frogspotter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class FirstSyncActivity extends Activity implements View.OnClickListener {

	/**
	 * Created lazily in startSync, and set back to null after a failure or a Wi-Fi loss, so that
	 * the next start builds a fresh task.
	 */
	private AsyncTask<Void, Void, Boolean> syncTask;

	/**
	 * True from startSync until stopSync or a failed run, and read by the receiver so that
	 * repeated Wi-Fi broadcasts do not restart a sync that is already going.
	 */
	private boolean syncing;

	private TextView statusText;
	private ImageView statusImage;
	private ProgressBar progressBar;
	private Button continueButton;

	/**
	 * Set by the first Continue press and never cleared, so receiver registration and the no-Wi-Fi
	 * handling stay off for the rest of this activity's life.
	 */
	private boolean continuePressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_first_sync);

		this.statusText = (TextView) this.findViewById(R.id.text_status);
		this.statusImage = (ImageView) this.findViewById(R.id.image_status);
		this.progressBar = (ProgressBar) this.findViewById(R.id.progress_sync);
		this.continueButton = (Button) this.findViewById(R.id.button_continue);
		this.continueButton.setOnClickListener(this);

		// Wi-Fi state at creation picks the first screen: either the spinner with a running sync,
		// or the no-Wi-Fi message with a Continue button.
		if (Utils.isWifiConnected(this)) {
			this.startSync();
		} else {
			this.stopSync();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (!continuePressed) {
			// Matches the registration in onResume, and is skipped after Continue because onClick
			// has already unregistered the receiver.
			super.unregisterReceiver(this.connectivityReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!continuePressed) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			super.registerReceiver(this.connectivityReceiver, filter);
		}
	}

	private void startSync() {
		this.syncing = true;

		this.statusImage.setVisibility(View.GONE);
		this.progressBar.setVisibility(View.VISIBLE);
		this.continueButton.setVisibility(View.GONE);

		this.statusText.setText(this.getResources().getText(R.string.sync_active));

		// A new execution begins only when no task is running, so a second start request while
		// downloading does nothing.
		if (this.syncTask == null || this.syncTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (this.syncTask == null) {
				this.syncTask = new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						// Species and media come before sites. If either step fails, last-updated
						// is not marked.
						if (!downloadMedia()) {
							return false;
						}
						else if (!saveSites()) {
							return false;
						}

						AppPrefs.markLastUpdated();

						return true;
					}

					@Override
					protected void onPostExecute(Boolean success) {
						// On failure the task is dropped and Continue is shown again, so the user can
						// press it to retry or wait for Wi-Fi.
						if (success) {
							Intent mainActivity = new Intent(FirstSyncActivity.this, MainActivity.class);
							mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainActivity);
							// Finishing removes this screen, so Back from MainActivity does not
							// return to it.
							finish();
						} else {
							syncing = false;
							syncTask = null;
							progressBar.setVisibility(View.GONE);
							statusImage.setVisibility(View.VISIBLE);
							continueButton.setVisibility(View.VISIBLE);
							statusText.setText(getResources().getText(R.string.sync_failed));
						}
					}
				};
			}

			this.syncTask.execute((Void) null);
		}
	}

	private void stopSync() {
		this.syncing = false;

		// After Continue, only the syncing flag is cleared, and the UI and any running task are
		// left alone.
		if (!this.continuePressed) {
			this.statusImage.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.GONE);
			this.continueButton.setVisibility(View.VISIBLE);

			this.statusText.setText(this.getResources().getText(
					R.string.sync_no_wifi));

			if (this.syncTask != null
					&& this.syncTask.getStatus() == AsyncTask.Status.RUNNING) {
				// A task cancelled with interruption does not reach onPostExecute, which is why
				// the no-Wi-Fi UI is set here instead.
				this.syncTask.cancel(true);
			}

			this.syncTask = null;
		}
	}

	private boolean saveSites() {
		try {
			// Passes the stored site-update value to the fetch. Only ApiException from this method
			// turns into a false result.
			List<SiteLocation> sites = ApiClient.fetchPlaces(AppPrefs.getSiteUpdate());

			SiteDatabase database = SiteDatabase.getInstance(this);
			SQLiteDatabase db = database.getWritableDatabase();

			// The table is rebuilt, so after a successful run it holds only this fetch's sites,
			// all inserted inside one explicit transaction.
			SiteDatabase.recreateTable(db);

			db.execSQL("BEGIN TRANSACTION");

			for (SiteLocation site : sites) {
				SiteDatabase.insertSite(db, site);
			}

			db.execSQL("COMMIT TRANSACTION");
		} catch (ApiClient.ApiException e) {
			return false;
		}

		// Reached only after the commit, so a failed fetch leaves the site-update mark unchanged.
		AppPrefs.markSiteUpdated();

		return true;
	}

	private boolean downloadMedia() {
		try {
			// Passes 0 rather than the stored species-update value that MainActivity uses, and the
			// table below is rebuilt from the result.
			List<Species> species = ApiClient.fetchSpecies(0L);

			SpeciesDatabase database = SpeciesDatabase.getInstance(this);
			SQLiteDatabase db = database.getWritableDatabase();

			SpeciesDatabase.recreateTable(db);

			for (Species s : species) {
				SpeciesDatabase.insertSpecies(db, s);
			}

			// Each image is saved as <id>.jpeg in an images folder under the app's files
			// directory. For example, species id 12 becomes images/12.jpeg. mkdirs does nothing
			// when the folder already exists.
			String pathI = this.getFilesDir().getAbsolutePath() + "/images/";

			File fileDirI = new File(pathI);
			fileDirI.mkdirs();

			// One image per species: try the URLs in turn until one downloads
			for (Species thisSpecies : species) {
				for (String url : thisSpecies.getImageUrls()) {
					// An image that already exists makes every URL for that species skip, so
					// images are never downloaded a second time.
					if (new File(pathI + thisSpecies.getId() + ".jpeg").exists()) {
						continue;
					}

					try {
						Utils.downloadFile(url, pathI + thisSpecies.getId()
								+ ".jpeg");
						break;
					} catch (Exception e1) {
						// If every URL fails, the species simply has no image and the sync still
						// counts as successful.
						continue;
					}
				}
			}

			String pathA = this.getFilesDir().getAbsolutePath() + "/audio/";

			File fileDirA = new File(pathA);
			fileDirA.mkdirs();

			for (Species thisSpecies : species) {
				// Audio is skipped when the file is already present or the species' audio URL is
				// empty, and a failed download is ignored.
				if (new File(pathA + thisSpecies.getId() + ".mp3").exists()
						|| thisSpecies.getAudioUrl().equals("")) {
					continue;
				}

				try {
					Utils.downloadFile(thisSpecies.getAudioUrl(), pathA
							+ thisSpecies.getId() + ".mp3");
				} catch (Exception e) {
					continue;
				}
			}

			// Marked even when some image or audio downloads failed. Only an API error from
			// fetchSpecies makes this step fail.
			AppPrefs.markSpeciesUpdated();
		} catch (ApiClient.ApiException e) {
			return false;
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		// The receiver is unregistered on the first press only; a later press retries a failed sync.
		if (!this.continuePressed) {
			super.unregisterReceiver(this.connectivityReceiver);
		}

		// Set so the receiver teardown in onPause is skipped and stopSync becomes a no-op.
		this.continuePressed = true;

		// Cancels any running task before startSync, so the Continue press restarts the work.
		if (this.syncTask != null
				&& this.syncTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.syncTask.cancel(true);
		}

		this.startSync();
	}

	// Starts the sync when Wi-Fi comes up and stops it when Wi-Fi goes away
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the Wi-Fi network is checked, so mobile data alone never starts the sync.
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// A connecting state counts as up, so the sync can start before Wi-Fi has fully
			// connected.
			if (mWifi != null && mWifi.isConnectedOrConnecting()) {
				if (!syncing) {
					startSync();
				}
			} else if (syncing) {
				stopSync();
			}
		}
	};

}
