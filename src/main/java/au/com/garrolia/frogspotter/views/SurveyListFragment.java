/*
 * Lists saved surveys from SurveyDatabase in a RecyclerView and hides the intro layout once any
 * exist. A tap opens a SurveyActionFragment menu to delete or view the survey, a long press opens
 * it directly, and the floating button starts a new survey. Viewing, opening or adding a survey
 * sends the user to LoginActivity instead when not logged in. The list is rebuilt from the
 * database in onResume, so changes made in SurveyActivity show up on return.
 */
package au.com.garrolia.frogspotter.views;

import android.app.Fragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.garrolia.frogspotter.AppPrefs;
import au.com.garrolia.frogspotter.LoginActivity;
import au.com.garrolia.frogspotter.R;
import au.com.garrolia.frogspotter.RecyclerTouchListener;
import au.com.garrolia.frogspotter.SurveyActionFragment;
import au.com.garrolia.frogspotter.SurveyActivity;
import au.com.garrolia.frogspotter.SurveyAdapter;
import au.com.garrolia.frogspotter.SurveyDatabase;
import au.com.garrolia.frogspotter.Survey;

import java.util.ArrayList;

public class SurveyListFragment extends Fragment implements View.OnClickListener, SurveyAdapter.AdapterListener {
	private RecyclerView surveyList;
	private LinearLayout introLayout;

	/**
	 * Reads all surveys fresh on each call; the click handlers index this result by list position,
	 * so its order must match the adapter's.
	 */
	private ArrayList<Survey> loadSurveys() {
		SurveyDatabase database = SurveyDatabase.getInstance(getActivity());
		SQLiteDatabase db = database.getReadableDatabase();

		return SurveyDatabase.loadSurveys(db);
	}

	@Override
	public void onResume() {
		super.onResume();
		// surveyList is null until onViewCreated runs; after that, each resume replaces the
		// adapter with a fresh database read, and an empty result leaves the intro as it was.
		if (surveyList != null) {
			ArrayList<Survey> surveys = loadSurveys();

			if (surveys.size() > 0)
				introLayout.setVisibility(View.GONE);

			surveyList.setHasFixedSize(true);
			LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
			surveyList.setLayoutManager(layoutManager);

			SurveyAdapter adapter = new SurveyAdapter(this, surveys);
			surveyList.setAdapter(adapter);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = getView();

		if (view != null)
			view.invalidate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_survey_list, container,
				false);

		FloatingActionButton button = (FloatingActionButton) view
				.findViewById(R.id.button_add_survey);

		button.setOnClickListener(this);

		// With no saved surveys the intro stays visible and the list gets no adapter here;
		// onResume supplies one.
		ArrayList<Survey> surveys = loadSurveys();
		if (surveys.size() > 0) {
			introLayout = (LinearLayout) view.findViewById(R.id.survey_list_intro);
			introLayout.setVisibility(View.GONE);

			TextView surveyText = (TextView) view.findViewById(R.id.new_survey_text);
			surveyText.setVisibility(View.GONE);

			surveyList = (RecyclerView) view.findViewById(R.id.survey_list);
			surveyList.setHasFixedSize(true);
			LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
			surveyList.setLayoutManager(layoutManager);

			SurveyAdapter adapter = new SurveyAdapter(this, surveys);
			surveyList.setAdapter(adapter);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Looked up again whatever the survey count, so the touch listener and onResume work even
		// when the list started empty.
		surveyList = (RecyclerView) view.findViewById(R.id.survey_list);
		introLayout = (LinearLayout) view.findViewById(R.id.survey_list_intro);

		surveyList.addOnItemTouchListener(new RecyclerTouchListener(getContext(),
					new RecyclerTouchListener.ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The survey is reloaded from the database by position rather than taken from the
				// adapter.
				final Survey mySurvey = loadSurveys().get(position);
				final SurveyActionFragment actionMenu = new SurveyActionFragment();
				actionMenu.setActionListener(new SurveyActionFragment.SurveyActionListener() {
					@Override
					public void onDelete() {
						SurveyDatabase database = SurveyDatabase.getInstance(SurveyListFragment.this.getActivity());
						SQLiteDatabase db = database.getReadableDatabase();

						// The row is deleted first, then removed from the adapter at the same
						// position, so the list keeps the database order.
						SurveyDatabase.deleteSurvey(db, mySurvey.getId());

						SurveyAdapter adapter = (SurveyAdapter) surveyList.getAdapter();
						adapter.removeSurvey(position);

						actionMenu.dismiss();
					}

					@Override
					public void onView() {
						actionMenu.dismiss();
						editSurvey(mySurvey);
					}
				});
				actionMenu.show(getFragmentManager(), "survey_action");
			}

			@Override
			public void onItemLongPress(View view, int position) {
				final Survey mySurvey = loadSurveys().get(position);
				openSurvey(mySurvey);
			}
		}));
	}

	@Override
	public void onClick(View view) {
		Intent surveyIntent;
		// Logged-out users go to the login screen; FLAG_ACTIVITY_CLEAR_TOP closes any activities
		// above an existing LoginActivity in the task.
		if (!AppPrefs.isLoggedIn()) {
			Toast.makeText(getContext(), "You need to be logged in to perform " +
					"surveys.", Toast.LENGTH_LONG).show();

			surveyIntent = new Intent(getActivity(), LoginActivity.class);
			surveyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else
			surveyIntent = new Intent(getActivity(), SurveyActivity.class);

		startActivity(surveyIntent);
	}

	public void openSurvey(Survey mySurvey) {
		editSurvey(mySurvey);
	}

	/**
	 * Opens SurveyActivity with the survey's id in the "edit" extra, or the login screen when not
	 * logged in.
	 */
	public void editSurvey(final Survey mySurvey) {
		if (!AppPrefs.isLoggedIn()) {
			Toast.makeText(getContext(), "You need to be logged in to complete surveys.", Toast.LENGTH_LONG).show();
			Intent surveyIntent = new Intent(getActivity(), LoginActivity.class);
			surveyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(surveyIntent);
		}
		else {
			Intent surveyIntent = new Intent(getActivity(), SurveyActivity.class);
			surveyIntent.putExtra("edit", mySurvey.getId());
			startActivity(surveyIntent);
		}
	}

}
