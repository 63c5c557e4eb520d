package au.com.garrolia.frogspotter.views;

import a.a.d.b.m;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.garrolia.frogspotter.R;

/**
 * A simple {@link m} subclass.
 */
public class AboutUsFragment extends m {

    /**
     * Arguments are read in c but their values are not kept.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public AboutUsFragment() {
        // Required empty public constructor
    }

    @Override
    public void c(Bundle savedInstanceState) {
        // Reads both arguments when present; the results are discarded.
        super.c(savedInstanceState);
        if (f() != null) {
            f().getString(ARG_PARAM1);
            f().getString(ARG_PARAM2);
        }
    }

    /**
     * The view is inflated without attaching it to container.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
    }

    @Override
    public void H() {
        super.H();
    }
}
