/*
 * Shows where a survey is taking place and lets the user tie it to a nearby recorded site or to a
 * new one. If the survey already holds coordinates, onCreateView fills in the position, the region
 * and the nearby-site spinner at once. Otherwise it registers with the hosting SurveyActivity for
 * location updates, and onLocationChanged does the same filling once a fix better than 200 m
 * arrives. The survey comes from the host activity, as a SurveyProvider, and spinner positions
 * index into nearbySites, which is how a choice becomes a place id on the survey. Adding a new
 * site launches NewSiteActivity, and its result stores a site name and a cached photo and switches
 * the view to the pending-site group.
 */
package au.com.garrolia.frogspotter.views.location;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.garrolia.frogspotter.NewSiteActivity;
import au.com.garrolia.frogspotter.R;
import au.com.garrolia.frogspotter.RegionLookup;
import au.com.garrolia.frogspotter.SiteDatabase;
import au.com.garrolia.frogspotter.SiteLocation;
import au.com.garrolia.frogspotter.Survey;
import au.com.garrolia.frogspotter.SurveyActivity;
import au.com.garrolia.frogspotter.Utils;
import au.com.garrolia.frogspotter.views.TabbedFragment.Refreshable;
import au.com.garrolia.frogspotter.views.TabbedFragment.SurveyProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SurveyLocationFragment extends Fragment implements SurveyActivity.LocationCallback, Refreshable {

    /**
     * Must stay in the same order as the spinner's adapter entries, because the listener and
     * refresh use the selected spinner position as an index into this list.
     */
    ArrayList<SiteLocation> nearbySites = new ArrayList<SiteLocation>();

    private Survey survey;
    private TextView positionStatus;
    private TextView positionAccuracy;
    private ImageView positionStatusImg;
    private LinearLayout positionInformation;
    private TextView positionCoordinates;
    private TextView textPendingMessage;
    private TextView textNewSite;
    private TextView textRegion;
    private LinearLayout siteSelectionGroup;
    private LinearLayout existingSiteGroup;
    private LinearLayout newSiteGroup;
    private LinearLayout pendingSiteGroup;
    private ProgressBar progressBar;

    private Spinner siteSpinner;

    /**
     * The host must be a SurveyActivity or the cast throws. Clearing the callback stops fixes
     * reaching this fragment while it is paused, and refresh then copies the current spinner
     * choice into the survey before the fragment leaves the screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        SurveyActivity sa = (SurveyActivity)getActivity();
        sa.setLocationCallback(null);

        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_survey_location, container, false);

        // Views are looked up once here and kept in fields; onLocationChanged and onActivityResult
        // use them and assume this method has already run.
        siteSpinner = (Spinner) view.findViewById(R.id.site_spinner);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        positionStatusImg = (ImageView) view.findViewById(R.id.position_status_img);
        positionStatus = (TextView) view.findViewById(R.id.position_status);

        siteSelectionGroup = (LinearLayout) view.findViewById(R.id.site_selection_group);
        existingSiteGroup = (LinearLayout) view.findViewById(R.id.group_existing_site);
        newSiteGroup = (LinearLayout) view.findViewById(R.id.group_new_site);
        pendingSiteGroup = (LinearLayout) view.findViewById(R.id.group_pending_site);

        positionInformation = (LinearLayout) view.findViewById(R.id.position_information);
        positionCoordinates = (TextView) view.findViewById(R.id.position_coordinates);
        positionAccuracy = (TextView) view.findViewById(R.id.position_accuracy);

        textRegion = (TextView) view.findViewById(R.id.text_region);
        textPendingMessage = (TextView) view.findViewById(R.id.text_pending_message);
        textNewSite = (TextView) view.findViewById(R.id.text_new_site);

        Button newSiteButton = (Button) view.findViewById(R.id.button_new_site);
        newSiteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewSiteActivity.class);
                // Request code 1 is the only code that onActivityResult acts on.
                startActivityForResult(intent, 1);
            }
        });

        // Only used below when the survey already has coordinates; onLocationChanged opens its own
        // handle.
        final SQLiteDatabase db = SiteDatabase.getInstance(getContext()).getReadableDatabase();

        if (savedInstanceState != null) {
            // After recreation the survey is fetched again from the host; otherwise it was already
            // set in onAttach.
            survey = ((SurveyProvider)getActivity()).getSurvey();
        }

        // No position stored in the survey yet: wait for a GPS fix
        if (Utils.isAlmostEqual(survey.getLatitude(), 0) || Utils.isAlmostEqual(survey.getLongitude(), 0)) {
            // Reached when either coordinate counts as zero by Utils.isAlmostEqual, so a survey at
            // latitude -33.8 and longitude 0.0 also waits for a fix.
            LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // With the GPS provider off no callback is registered, so nothing will ever fill
                // in the position; the spinner stays empty.
                progressBar.setVisibility(View.GONE);
                positionStatus.setText("GPS appears to be disabled on your device.\n\n"
                        + "You may still submit the survey without completing this section however the survey will need to be completed online.");
                positionStatus.setGravity(Gravity.CENTER_HORIZONTAL);
                positionStatus.setPadding(10, 5, 10, 5);

            } else {
                // Shows progress until the first fix that is accurate enough arrives in
                // onLocationChanged.
                progressBar.setVisibility(View.VISIBLE);
                ((SurveyActivity)getActivity()).setLocationCallback(this);

            }

        } else {
            // Stored coordinates: the section is built straight from the survey. The accuracy row
            // is hidden, as only the stored coordinates are shown.
            List<SiteLocation> sites = SiteDatabase.findNearby(db, survey.getLatitude(), survey.getLongitude());
            progressBar.setVisibility(View.GONE);
            positionInformation.setVisibility(View.VISIBLE);
            positionStatusImg.setVisibility(View.VISIBLE);
            positionStatus.setText("Position found!");
            positionAccuracy.setVisibility(View.GONE);
            positionCoordinates.setText("Latitude: " + survey.getLatitude() + "\nLongitude: " + survey.getLongitude());
            positionCoordinates.setVisibility(View.VISIBLE);

            siteSelectionGroup.setVisibility(View.VISIBLE);

            // A null region, meaning no match for these coordinates, shows "Unknown region".
            RegionLookup.Region region = RegionLookup.findRegion(survey.getLatitude(),survey.getLongitude());
            if (region != null) {
                textRegion.setText(region.getName());
            } else {
                textRegion.setText("Unknown region");
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // A pending new-site name takes priority: the existing-site and new-site groups are
            // hidden and the spinner is left without entries.
            if (survey.getPlaceName() != null) {
                textPendingMessage.setText("Using new site: " + survey.getPlaceName());

                existingSiteGroup.setVisibility(View.GONE);
                newSiteGroup.setVisibility(View.GONE);
                pendingSiteGroup.setVisibility(View.VISIBLE);

            } else {

                newSiteGroup.setVisibility(View.VISIBLE);
                pendingSiteGroup.setVisibility(View.GONE);

                // No nearby sites: the user is only offered a new site, and the spinner gets no
                // adapter here.
                if (sites.size() == 0) {
                    textNewSite.setText("There aren't any existing sites nearby, add a new one?");
                    existingSiteGroup.setVisibility(View.GONE);

                } else {
                    existingSiteGroup.setVisibility(View.VISIBLE);
                    textNewSite.setText("You can also create a new site");

                    // Finds the spinner position of the site the survey already points at. With
                    // site ids [7, 12, 30] and place id 12, cur ends as 1; if no id matches, cur
                    // stays 0.
                    int i = 0;
                    int cur = 0;
                    for (SiteLocation site : sites) {
                        adapter.add(site.getName());
                        nearbySites.add(site);

                        if (site.getId() == survey.getPlaceId()) {
                            cur = i;
                        }
                        i++;
                    }

                    siteSpinner.setAdapter(adapter);
                    // A place id of 0 or less means no site chosen yet, so the spinner keeps its
                    // default first entry.
                    if (survey.getPlaceId() > 0) {
                        siteSpinner.setSelection(cur);

                    }
                }
            }

            // Only local surveys may change site; the listener and refresh make the same isLocal
            // check, so a non-local survey keeps its place id.
            siteSpinner.setEnabled(survey.isLocal());

        }

        // Registered in both branches so that selections made after a later fix also update the
        // survey's place id.
        siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                if (position >= 0 && survey.isLocal()) {
                    survey.setPlaceId(nearbySites.get(position).getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        return view;
    }

    /**
     * Skipped while a new site name is pending, so the spinner cannot replace that choice.
     * getSelectedItemPosition returns -1 when nothing is selected, such as an empty spinner, hence
     * the guard before indexing nearbySites.
     */
    @Override
    public void refresh() {
        if (survey != null && survey.isLocal() && siteSpinner != null && survey.getPlaceName() == null) {
            int cur = siteSpinner.getSelectedItemPosition();
            if (cur >= 0) {
                survey.setPlaceId(nearbySites.get(cur).getId());
            }
        }
    }

    // Writes the bitmap to the given path as a JPEG
    public static void saveBitmap(Bitmap bmp, String filename) {
        // createNewFile leaves an existing file in place, and the stream then overwrites it. The
        // JPEG is written at quality 100 through an 8192-byte buffer. Both exceptions end here, so
        // callers cannot tell whether the file was written.
        try {
            File f = new File(filename);
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }
    }

    /**
     * Only a successful return from the new-site request is handled; other results leave the
     * survey unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();

            survey.setPlaceName(extras.getString("site_name"));
            Bitmap photo = extras.getParcelable("photo");

            // The cache subdirectory is made first because saveBitmap only creates the file, not
            // its parent; mkdir does nothing when the directory already exists.
            File f = new File(getActivity().getCacheDir() + "/site/");
            f.mkdir();
            if (photo != null) {
                // The photo is named after the survey id, so a later photo for the same survey
                // replaces the earlier one.
                saveBitmap(photo, getActivity().getCacheDir() + "/site/" + survey.getId() + ".jpeg");
            }

            // Switches to the same pending-site view that onCreateView and onLocationChanged show
            // when a place name is set.
            textPendingMessage.setText("Using new site: " + survey.getPlaceName());

            existingSiteGroup.setVisibility(View.GONE);
            newSiteGroup.setVisibility(View.GONE);
            pendingSiteGroup.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The host must implement SurveyProvider or the cast throws. This runs before onCreateView,
     * which reads survey right away.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        survey = ((SurveyProvider)activity).getSurvey();
    }

    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {
            // Only fixes with an accuracy radius under 200 m are used: 150 m is accepted, while
            // 250 m is ignored and the progress bar keeps showing. The callback stays registered,
            // so later good fixes update everything again.
            if (location.getAccuracy() < 200) {

                progressBar.setVisibility(View.GONE);

                if (positionInformation.getVisibility() == View.GONE) {
                    positionInformation.setVisibility(View.VISIBLE);
                }

                // Each accepted fix replaces the survey's stored coordinates.
                survey.setLocation(location.getLatitude(), location.getLongitude());
                positionStatusImg.setVisibility(View.VISIBLE);
                positionStatus.setText("Position found!");
                positionCoordinates.setText("Latitude: " + location.getLatitude() + "\nLongitude: " + location.getLongitude());
                // The cast truncates, so an accuracy of 37.8 m shows as "37m".
                positionAccuracy.setText("Accuracy: " + (int)location.getAccuracy() + "m");

                RegionLookup.Region region = RegionLookup.findRegion(location.getLatitude(),location.getLongitude());
                if (region != null) {
                    textRegion.setText(region.getName());
                } else {
                    textRegion.setText("Unknown region");
                }

                siteSelectionGroup.setVisibility(View.VISIBLE);

                SQLiteDatabase db = SiteDatabase.getInstance(getContext()).getReadableDatabase();

                List<SiteLocation> sites = SiteDatabase.findNearby(db, location.getLatitude(), location.getLongitude());

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // Cleared before refilling so that indices line up with the new adapter, whose
                // entries are added in the same loop.
                nearbySites.clear();

                if (survey.getPlaceName() != null) {
                    textPendingMessage.setText("Using new site: " + survey.getPlaceName());

                    existingSiteGroup.setVisibility(View.GONE);
                    newSiteGroup.setVisibility(View.GONE);
                    pendingSiteGroup.setVisibility(View.VISIBLE);

                } else {

                    newSiteGroup.setVisibility(View.VISIBLE);
                    pendingSiteGroup.setVisibility(View.GONE);

                    if (sites.size() == 0) {
                        textNewSite.setText("There aren't any existing sites nearby, add a new one?");
                        existingSiteGroup.setVisibility(View.GONE);
                        // Setting the empty adapter removes the spinner entries left from an
                        // earlier fix, matching the cleared nearbySites.
                        siteSpinner.setAdapter(adapter);

                    } else {
                        existingSiteGroup.setVisibility(View.VISIBLE);
                        textNewSite.setText("You can also create a new site");
                        int i = 0;
                        int cur = 0;
                        for (SiteLocation site : sites) {
                            adapter.add(site.getName());
                            nearbySites.add(site);

                            // Same search as in onCreateView: it keeps the earlier chosen site
                            // selected when it is still among the nearby results.
                            if (site.getId() == survey.getPlaceId()) {
                                cur = i;
                            }
                            i++;
                        }

                        siteSpinner.setAdapter(adapter);
                        if (survey.getPlaceId() > 0) {
                            siteSpinner.setSelection(cur);

                        }

                    }
                }
            }
        }

    }

}
