/*
 * Shows frog species from the species database in a RecyclerView through FrogListAdapter. A region
 * spinner rebuilds the list with only the species found in the chosen region. Inside the survey
 * activity the spinner is hidden, the survey's region goes to the adapter, and abundance choices
 * made in the list are written into the survey's species map. The adapter calls back into this
 * fragment for image, details, abundance and play events. Play events drive a single MediaPlayer
 * tracked by playingSpeciesId, which onPause stops.
 */
package au.com.garrolia.frogspotter.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import au.com.garrolia.frogspotter.FrogListAdapter;
import au.com.garrolia.frogspotter.FrogListAdapter.FrogListener;
import au.com.garrolia.frogspotter.R;
import au.com.garrolia.frogspotter.RegionLookup;
import au.com.garrolia.frogspotter.RegionLookup.Region;
import au.com.garrolia.frogspotter.SpecieActivity;
import au.com.garrolia.frogspotter.Species;
import au.com.garrolia.frogspotter.SpeciesDatabase;
import au.com.garrolia.frogspotter.Survey;
import au.com.garrolia.frogspotter.Survey.SpeciesAbundance;
import au.com.garrolia.frogspotter.SurveyActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpeciesListFragment extends Fragment implements FrogListener,
		TabbedFragment.Refreshable {
	/**
	 * Added to the front of the spinner label for the region that contains the survey's location.
	 */
	private static final String OWN_REGION_PREFIX = "Your Region - ";

	private RecyclerView recyclerView;
	/**
	 * Loaded in onCreate, before onCreateView builds adapters from it.
	 */
	private List<Species> species;

	private MediaPlayer player;
	/**
	 * Id of the species whose call is playing, or 0 when none is playing.
	 */
	private int playingSpeciesId = 0;
	private Survey survey;

	/**
	 * Parallel to regionIds: spinner position i shows regionNames[i] and filters by regionIds[i],
	 * and position 0 lists every species; the array belongs to this instance, so the prefix added
	 * below stays with it.
	 */
	private String[] regionNames = { "All Regions", "North West",
			"North East", "Nullarbor Plain", "Eyre Peninsula",
			"Flinders Ranges",
			"Central Districts, Mt Lofty Ranges & Adelaide Plains",
			"Yorke Peninsula", "Murray Valley", "South East", "Kangaroo Island" };
	private static int[] regionIds = new int[] { 0, 1, 2, 3, 4, 5, 7, 8, 9,
			10, 11 };

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen stops any species call and clears the playing id.
		if (player != null) {
			player.stop();
			player.release();
			player = null;
			playingSpeciesId = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
									  Bundle savedInstanceState) {
		// onAttach sets the survey only for SurveyActivity; here any SurveyProvider activity can
		// supply it.
		if (survey == null && getActivity() instanceof TabbedFragment.SurveyProvider)
			survey = ((TabbedFragment.SurveyProvider) getActivity()).getSurvey();

		View view = inflater.inflate(R.layout.fragment_species_list, container,
				false);

		recyclerView = (RecyclerView) view
				.findViewById(R.id.species_recycler_view);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);

		final String dataDir = getActivity().getFilesDir().getAbsolutePath();
		// True only when the hosting activity's class name ends with SurveyActivity; in that case
		// the spinner is hidden.
		final boolean isSurvey = getActivity().getLocalClassName().endsWith("SurveyActivity");

		// Stays -1 for the adapter when there is no survey or its coordinates match no region.
		int region = -1;

		int defaultSelection = 0;
		if (survey != null) {
			final Region surveyRegion = RegionLookup.findRegion(
					survey.getLatitude(), survey.getLongitude());

			if (surveyRegion != null) {
				region = surveyRegion.getId();
				// Finds the spinner index whose id equals the survey's region, e.g. region id 7 is
				// index 6, which becomes the initial selection.
				for (int i = 0; i < regionNames.length; i++)
					if (regionIds[i] == surveyRegion.getId()) {
						defaultSelection = i;
						// The view may be created again for the same fragment
						if (!regionNames[i].startsWith(OWN_REGION_PREFIX))
							regionNames[i] = OWN_REGION_PREFIX + regionNames[i];
						break;
					}
			}
		}

		// The last argument is true only for a survey that exists and is not local.
		FrogListAdapter adapter = new FrogListAdapter(this, species, region,
				dataDir, isSurvey, survey != null && !survey.isLocal());

		final Spinner spinner = ((Spinner) view
				.findViewById(R.id.spinner_region));

		if (!isSurvey) {
			ArrayAdapter<String> regionsAdapter = new ArrayAdapter<String>(
					getContext(), android.R.layout.simple_spinner_item, regionNames);
			regionsAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(regionsAdapter);
			spinner.setPrompt("Select a region");
			spinner.setSelection(defaultSelection);
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView,
										   View view, int position, long rowId) {
					FrogListAdapter adapter;
					// Each selection builds a new adapter with region -1 and copies the survey's
					// abundance choices into it when there are any.
					if (position == 0) {
						adapter = new FrogListAdapter(SpeciesListFragment.this,
								species, -1, dataDir, isSurvey, survey != null
										&& !survey.isLocal());
						if (survey != null && survey.getSpecies() != null)
							adapter.setAbundanceSelections(survey.getSpecies());

					} else {
						// Keeps the species whose region ids include the selected one, e.g.
						// position 4 keeps frogs that list region 4, in the order of the full
						// list.
						final List<Species> reducedList = new ArrayList<Species>();

						for (Species frog : species) {
							int[] regions = frog.getRegionIds();
							boolean found = false;
							for (int i = 0; i < regions.length; i++) {
								if (regions[i] == regionIds[position]) {
									found = true;
									break;
								}
							}
							if (found)
								reducedList.add(frog);
						}

						adapter = new FrogListAdapter(SpeciesListFragment.this,
								reducedList, -1, dataDir, isSurvey, survey != null
										&& !survey.isLocal());
						if (survey != null && survey.getSpecies() != null)
							adapter.setAbundanceSelections(survey.getSpecies());
					}

					recyclerView.setAdapter(adapter);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
		} else {
			spinner.setVisibility(View.GONE);
		}

		if (survey != null) {
			adapter.setAbundanceSelections(survey.getSpecies());
			// A negative frogs-calling value means the question has no answer yet; the dialog
			// records 1 for yes or 0 for no, and it appears each time the view is created until it
			// is answered.
			if (survey.getFrogsCalling() < 0) {
				final AlertDialog alert = new AlertDialog.Builder(getActivity())
						.create();
				alert.setTitle("Are Frogs Calling?");
				alert.setMessage("Can you hear any frogs calling?\n\nEven if you"
						+ " cannot it is still important to make a recording as an"
						+ " expert may still be able to identify frogs.");
				alert.setIcon(android.R.drawable.ic_menu_help);
				alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
												int i) {
								survey.setFrogsCalling(1);
								alert.dismiss();
							}
						});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
												int i) {
								survey.setFrogsCalling(0);
								alert.dismiss();
							}
						});

				alert.show();
			}
		}
		recyclerView.setAdapter(adapter);

		return view;
	}

	@Override
	public void refresh() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SurveyActivity)
			survey = ((TabbedFragment.SurveyProvider) activity).getSurvey();
	}

	/**
	 * Opens the species screen with the species id in the "specie" extra; onDetailsClick does the
	 * same.
	 */
	@Override
	public void onImageClick(Species mySpecies) {
		Intent specieIntent = new Intent(getActivity(), SpecieActivity.class);
		specieIntent.putExtra("specie", mySpecies.getId());
		startActivity(specieIntent);
	}

	@Override
	public void onAbundanceChanged(Species mySpecies,
                                   SpeciesAbundance speciesAbundance) {
		// Only local surveys are changed: a non-null abundance is stored under its species id, and
		// null removes that species' entry.
		if (survey != null && survey.isLocal()) {
			if (speciesAbundance != null)
				survey.getSpecies().put(speciesAbundance.specieId,
						speciesAbundance);
			else
				survey.getSpecies().remove(mySpecies.getId());
		}
	}

	@Override
	public void onPlayClick(Species mySpecies) {
		// Toggles playback: with species 12 playing, pressing 12 releases the player and returns
		// with playingSpeciesId 0, while pressing 15 releases it and goes on to play 15.
		if (player != null) {
			player.stop();
			player.release();
			player = null;

			if (playingSpeciesId == mySpecies.getId()) {
				playingSpeciesId = 0;
				return;
			}
		}

		// Skips a species still named as playing with no player; playback that ends or fails
		// clears both.
		if (playingSpeciesId == mySpecies.getId())
			return;

		// The audio URL only decides whether a call exists; playback reads
		// filesDir/audio/<id>.mp3.
		if (mySpecies.getAudioUrl().isEmpty()) {
			Toast.makeText(getActivity(),
					mySpecies.getCommonName() + " doesn't have an audio file",
					Toast.LENGTH_SHORT).show();
			return;
		}

		playingSpeciesId = mySpecies.getId();

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		String filePath = getActivity().getFilesDir().getAbsolutePath()
				+ "/audio/" + mySpecies.getId() + ".mp3";
		try {
			player.setDataSource(filePath);
			player.prepare();
			player.start();

			// At the natural end the adapter is told to stop playback and the player state is
			// cleared, as in the failure path below.
			player.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					FrogListAdapter adapter = (FrogListAdapter) recyclerView
							.getAdapter();
					adapter.stopPlayback();
					mediaPlayer.release();
					player = null;
					playingSpeciesId = 0;
				}
			});
		} catch (IOException e) {
			Toast.makeText(getActivity(), "Error playing audio", Toast.LENGTH_SHORT)
					.show();
			((FrogListAdapter) recyclerView.getAdapter()).stopPlayback();
			player.release();
			player = null;
			playingSpeciesId = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loads every species once per fragment instance from the readable database.
		species = SpeciesDatabase.loadAllSpecies(SpeciesDatabase.getInstance(getContext()).getReadableDatabase());
	}

	@Override
	public void onDetailsClick(Species mySpecies) {
		Intent specieIntent = new Intent(getActivity(), SpecieActivity.class);
		specieIntent.putExtra("specie", mySpecies.getId());
		startActivity(specieIntent);
	}
}
