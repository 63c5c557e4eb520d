/*
 * Declares the callbacks that survey pages use to share the survey and to refresh, and maps a tab
 * position to a new page fragment.
 */
package au.com.garrolia.frogspotter.views;

import android.app.Fragment;

import au.com.garrolia.frogspotter.Survey;
import au.com.garrolia.frogspotter.views.location.EnvironmentFragment;
import au.com.garrolia.frogspotter.views.location.PhotoFragment;
import au.com.garrolia.frogspotter.views.location.SurveyLocationFragment;

public class TabbedFragment extends Fragment {
	public interface SurveyProvider {
		Survey getSurvey();
	}

	public interface Refreshable {
		void refresh();
	}

	public static Fragment createPage(int position) {
		// Positions 0 to 3 give new location, species list, photo and environment pages; any other
		// position gives null.
		if (position == 0)
			return new SurveyLocationFragment();
		else if (position == 1)
			return new SpeciesListFragment();
		else if (position == 2)
			return new PhotoFragment();
		else if (position == 3)
			return new EnvironmentFragment();
		else
			return null;
	}
}
