/*
 * Shows a small titled dialog that offers delete, view or cancel for a survey, and hands the first
 * two choices to a listener the caller sets.
 */
package au.com.garrolia.frogspotter;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SurveyActionFragment extends DialogFragment implements View.OnClickListener {

    private SurveyActionListener listener;

    public interface SurveyActionListener {
        void onDelete();
        void onView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_survey_action, container, false);
        getDialog().setTitle("Actions");

        view.findViewById(R.id.button_delete).setOnClickListener(this);
        view.findViewById(R.id.button_view).setOnClickListener(this);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);

        return view;
    }

    /**
     * Must be called before the buttons are used; without a listener, delete and view clicks are
     * ignored.
     */
    public void setActionListener(SurveyActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        // Cancel still works with no listener because it only dismisses the dialog. Delete and
        // view do not dismiss it here, which leaves that to the listener.
        if (listener == null && view.getId() != R.id.button_cancel) return;

        if (view.getId() == R.id.button_delete) {
            listener.onDelete();
        } else if (view.getId() == R.id.button_view) {
            listener.onView();
        } else if (view.getId() == R.id.button_cancel) {
            dismiss();
        }
    }



}
