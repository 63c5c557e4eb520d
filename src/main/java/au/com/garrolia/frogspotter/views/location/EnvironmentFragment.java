/*
 * Shows and edits the environmental details of a survey: habitat, frog call type, rain, wind,
 * cloud and temperature in spinners, plus checkboxes for moon visibility, rain in the last two
 * days and water conditions. The survey comes from the host activity in onAttach, and again in
 * onCreateView when state is restored. onCreateView fills each spinner from a string-array
 * resource and preselects the stored values. refresh copies the widget state back into the survey,
 * and onPause calls it so edits are written whenever the fragment is paused. Surveys that are not
 * local are shown with every widget disabled, and refresh writes nothing for them.
 */
package au.com.garrolia.frogspotter.views.location;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import au.com.garrolia.frogspotter.R;
import au.com.garrolia.frogspotter.Survey;
import au.com.garrolia.frogspotter.views.TabbedFragment.Refreshable;
import au.com.garrolia.frogspotter.views.TabbedFragment.SurveyProvider;

import java.util.ArrayList;
import java.util.List;

public class EnvironmentFragment extends Fragment implements Refreshable {

    /**
     * Set in onAttach from the host activity, which must implement SurveyProvider or the cast
     * throws ClassCastException; onCreateView reads it without a null check.
     */
    private Survey survey;
    private Spinner habitatSpinner;
    private Spinner rainSpinner;
    private CheckBox rain2DaysCheck;
    private CheckBox moonVisibleCheck;
    private CheckBox clearCheck;
    private CheckBox pollutedCheck;
    private CheckBox foamyCheck;
    private CheckBox oilyCheck;
    private CheckBox stainedCheck;
    private CheckBox muddyCheck;
    private Spinner windSpinner;
    private Spinner cloudSpinner;
    private Spinner temperatureSpinner;
    private Spinner callTypeSpinner;


    // Fragment paused: store the entered values in the survey
    @Override
    public void onPause() {

        super.onPause();
        // Runs after the superclass pause so the current widget values reach the survey every time
        // this tab loses the foreground.
        refresh();
    }


    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_environment, container, false);
        habitatSpinner = (Spinner) view.findViewById(R.id.habitat_type);
        // refresh treats position 0 of each spinner as "nothing chosen", so the first entry of
        // each string array acts as a placeholder and is never saved.
        ArrayAdapter<CharSequence> adapterHabitat = ArrayAdapter.createFromResource(inflater.getContext(), R.array.survey_environment_habitat, android.R.layout.simple_spinner_item);
        adapterHabitat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        habitatSpinner.setAdapter(adapterHabitat);
        habitatSpinner.setPrompt("Habitat");

        // Reload survey data if necessary
        if (savedInstanceState != null) {
            // On recreation the survey is fetched again from the host, so it is non-null for the
            // reads below.
            survey = ((SurveyProvider) getActivity()).getSurvey();
        }
        // Display any existing values
        if (survey.getHabitatType() != null) {
            // getPosition matches the stored string exactly against the resource entries, so a
            // saved value must equal one of the array items to be found.
            habitatSpinner.setSelection(adapterHabitat.getPosition(survey.getHabitatType()));
        }
        callTypeSpinner = (Spinner) view.findViewById(R.id.spinner_call_type);
        ArrayAdapter<CharSequence> adapterCall = ArrayAdapter.createFromResource(inflater.getContext(), R.array.survey_call_types, android.R.layout.simple_spinner_item);
        adapterCall.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        callTypeSpinner.setAdapter(adapterCall);
        View callLayout = view.findViewById(R.id.group_call_type);
        // The call-type group is shown only when the survey's frogs-calling value is non-zero, for
        // example 0 hides it and 3 shows it.
        callLayout.setVisibility(survey.getFrogsCalling() != 0 ? View.VISIBLE : View.GONE);
        if (survey.getCallType() != null) {
            callTypeSpinner.setSelection(adapterCall.getPosition(survey.getCallType()));
        }
        moonVisibleCheck = (CheckBox) view.findViewById(R.id.check_moon_visible);
        moonVisibleCheck.setChecked(survey.isMoonVisible());
        rainSpinner = (Spinner) view.findViewById(R.id.rain_today);
        ArrayAdapter<CharSequence> adapterRainfall = ArrayAdapter.createFromResource(inflater.getContext(), R.array.survey_environment_rain, android.R.layout.simple_spinner_item);
        adapterRainfall.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rainSpinner.setAdapter(adapterRainfall);
        if (survey.getRain() != null) {
            rainSpinner.setSelection(adapterRainfall.getPosition(survey.getRain()));
        }
        rain2DaysCheck = (CheckBox) view.findViewById(R.id.rain_2days);
        rain2DaysCheck.setChecked(survey.isRainLast2Days());

        clearCheck = (CheckBox) view.findViewById(R.id.cond_clear);
        pollutedCheck = (CheckBox) view.findViewById(R.id.cond_polluted);
        foamyCheck = (CheckBox) view.findViewById(R.id.cond_foamy);
        oilyCheck = (CheckBox) view.findViewById(R.id.cond_oily);
        stainedCheck = (CheckBox) view.findViewById(R.id.cond_stained);
        muddyCheck = (CheckBox) view.findViewById(R.id.cond_muddy);
        // Conditions are stored as a list of label strings; a null list leaves every checkbox in
        // its layout default state.
        List<String> conditions = survey.getHabitatConditions();
        if (conditions != null) {

            // Each box is checked when its label appears in the list, for example ["Clear",
            // "Muddy"] checks Clear and Muddy and unchecks the other four.
            clearCheck.setChecked(conditions.indexOf("Clear") != -1);
            pollutedCheck.setChecked(conditions.indexOf("Polluted") != -1);
            foamyCheck.setChecked(conditions.indexOf("Foamy") != -1);
            oilyCheck.setChecked(conditions.indexOf("Oily") != -1);
            stainedCheck.setChecked(conditions.indexOf("Stained") != -1);
            muddyCheck.setChecked(conditions.indexOf("Muddy") != -1);
        }

        windSpinner = (Spinner) view.findViewById(R.id.wind_level);
        ArrayAdapter<CharSequence> adapterWind = ArrayAdapter.createFromResource(inflater.getContext(), R.array.survey_environment_wind, android.R.layout.simple_spinner_item);
        adapterWind.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        windSpinner.setAdapter(adapterWind);
        windSpinner.setPrompt("Wind Strength");

        if (survey.getWind() != null) {
            windSpinner.setSelection(adapterWind.getPosition(survey.getWind()));
        }
        cloudSpinner = (Spinner) view.findViewById(R.id.cloud_cover);
        ArrayAdapter<CharSequence> adapterCloud = ArrayAdapter.createFromResource(inflater.getContext(), R.array.survey_environment_cloud, android.R.layout.simple_spinner_item);
        adapterCloud.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cloudSpinner.setAdapter(adapterCloud);
        cloudSpinner.setPrompt("Cloud Cover");
        if (survey.getCloudCover() != null) {
            cloudSpinner.setSelection(adapterCloud.getPosition(survey.getCloudCover()));
        }
        temperatureSpinner = (Spinner) view.findViewById(R.id.temperature);
        ArrayAdapter<CharSequence> adapterTemperature = ArrayAdapter.createFromResource(inflater.getContext(), R.array.survey_environment_temp, android.R.layout.simple_spinner_item);
        adapterTemperature.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        temperatureSpinner.setAdapter(adapterTemperature);
        temperatureSpinner.setPrompt("Temperature");
        if (survey.getTemperature() != null) {
            temperatureSpinner.setSelection(adapterTemperature.getPosition(survey.getTemperature()));
        }

        // A survey that is not local is display-only: disabling every input here matches refresh,
        // which also returns early for such surveys.
        if (!survey.isLocal()) {
            habitatSpinner.setEnabled(false);
            clearCheck.setEnabled(false);
            pollutedCheck.setEnabled(false);
            foamyCheck.setEnabled(false);
            oilyCheck.setEnabled(false);
            stainedCheck.setEnabled(false);
            muddyCheck.setEnabled(false);
            callTypeSpinner.setEnabled(false);
            moonVisibleCheck.setEnabled(false);
            rainSpinner.setEnabled(false);
            rain2DaysCheck.setEnabled(false);
            windSpinner.setEnabled(false);
            cloudSpinner.setEnabled(false);
            temperatureSpinner.setEnabled(false);
        }

        return view;
    }


    @Override
    public void refresh() {

        // The survey is null before onAttach. Past this guard the widget fields are read without
        // null checks, so this must only run after onCreateView has bound them.
        if (survey == null || !survey.isLocal()) {

            return;
        }
        // Writes only when a real entry is picked; going back to the placeholder at position 0
        // keeps whatever value the survey already holds.
        if (habitatSpinner.getSelectedItemPosition() != 0) {
            survey.setHabitatType((String) habitatSpinner.getSelectedItem());
        }
        // Unlike the spinners, checkbox states are always written, so unchecking clears the stored
        // flag.
        survey.setRainLast2Days(rain2DaysCheck.isChecked());
        if (callTypeSpinner.getSelectedItemPosition() != 0) {
            survey.setCallType((String) callTypeSpinner.getSelectedItem());
        }
        survey.setMoonVisible(moonVisibleCheck.isChecked());
        if (rainSpinner.getSelectedItemPosition() != 0) {
            survey.setRain((String) rainSpinner.getSelectedItem());
        }
        if (windSpinner.getSelectedItemPosition() != 0) {
            survey.setWind((String) windSpinner.getSelectedItem());
        }
        if (cloudSpinner.getSelectedItemPosition() != 0) {
            survey.setCloudCover((String) cloudSpinner.getSelectedItem());
        }
        if (temperatureSpinner.getSelectedItemPosition() != 0) {
            survey.setTemperature((String) temperatureSpinner.getSelectedItem());
        }
        // The list is rebuilt from scratch in the fixed order Clear, Polluted, Foamy, Oily,
        // Stained, Muddy, for example only Oily and Muddy checked gives ["Oily", "Muddy"].
        ArrayList<String> conditions = new ArrayList<String>();
        if (clearCheck.isChecked()) {
            conditions.add("Clear");
        }
        if (pollutedCheck.isChecked()) {
            conditions.add("Polluted");
        }
        if (foamyCheck.isChecked()) {
            conditions.add("Foamy");
        }
        if (oilyCheck.isChecked()) {
            conditions.add("Oily");
        }
        if (stainedCheck.isChecked()) {
            conditions.add("Stained");
        }
        if (muddyCheck.isChecked()) {
            conditions.add("Muddy");
        }
        // Replaces the survey's previous conditions entirely; nothing checked stores an empty list
        // rather than null.
        survey.setHabitatConditions(conditions);
    }


    @Override
    public void onAttach(Activity activity) {

        // onAttach runs before onCreate and onCreateView, so the survey is in place before the
        // view reads it.
        super.onAttach(activity);
        // Hook up with parent to access survey
        survey = ((SurveyProvider) activity).getSurvey();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Only delegates; the survey is taken from the host rather than from the saved state
        // bundle.
        super.onCreate(savedInstanceState);
    }
}
