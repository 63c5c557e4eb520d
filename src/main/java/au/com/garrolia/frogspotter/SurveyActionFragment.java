package au.com.garrolia.frogspotter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SurveyActionFragment extends a.a.d.b.l implements View.OnClickListener {

    private SurveyActionListener listener;

    public interface SurveyActionListener {
        void onDelete();
        void onView();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_survey_action, container, false);
        X().setTitle("Actions");

        view.findViewById(R.id.button_delete).setOnClickListener(this);
        view.findViewById(R.id.button_view).setOnClickListener(this);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);

        return view;
    }

    public void setActionListener(SurveyActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        if (listener == null && view.getId() != R.id.button_cancel) return;

        if (view.getId() == R.id.button_delete) {
            listener.onDelete();
        } else if (view.getId() == R.id.button_view) {
            listener.onView();
        } else if (view.getId() == R.id.button_cancel) {
            W();
        }
    }



}
