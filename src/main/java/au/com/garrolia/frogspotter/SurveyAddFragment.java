/*
 * Shows the main page of a survey being added, with one button per section (location, frogs,
 * photos, environment) and a tick beside each section already filled in. Button clicks go straight
 * to the host activity, which must implement SectionListener. The survey comes from the host when
 * the host is a TabbedFragment.SurveyProvider. Because onAttach runs before onCreateView, the
 * survey is already set when the ticks are drawn, each from the matching Survey check.
 */
package au.com.garrolia.frogspotter;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import au.com.garrolia.frogspotter.views.TabbedFragment;

public class SurveyAddFragment extends Fragment implements View.OnClickListener {

    private SectionListener listener;
    private Survey survey;

    private ImageButton locationButton, frogsButton, photosButton, environmentButton;

    public interface SectionListener {
        void onClick(View view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_add_main, container, false);

        locationButton = (ImageButton) view.findViewById(R.id.buttonLocation);
        frogsButton = (ImageButton) view.findViewById(R.id.buttonFrogs);
        photosButton = (ImageButton) view.findViewById(R.id.buttonPhotos);
        environmentButton = (ImageButton) view.findViewById(R.id.buttonEnvironment);

        locationButton.setOnClickListener(this);
        frogsButton.setOnClickListener(this);
        photosButton.setOnClickListener(this);
        environmentButton.setOnClickListener(this);

        // After recreation the survey is fetched again from the host. Either way, survey must be
        // set by this point, because the tick checks below read it directly.
        if (savedInstanceState != null) {
            survey = ((TabbedFragment.SurveyProvider) getActivity()).getSurvey();
        }
        view.findViewById(R.id.tick_place).setVisibility(survey.hasPlace() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tick_frogs).setVisibility(survey.hasFrogsCalling() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tick_photos).setVisibility(survey.hasPhotos() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tick_environment).setVisibility(survey.isComplete() ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not a SectionListener fails here with a ClassCastException that
            // carries the host's name.
            listener = (SectionListener) activity;
            if (activity instanceof TabbedFragment.SurveyProvider) {
                survey = ((TabbedFragment.SurveyProvider) activity).getSurvey();
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnActionInterface");
        }
    }

    public void onClick(View view) {
        listener.onClick(view);
    }

}
