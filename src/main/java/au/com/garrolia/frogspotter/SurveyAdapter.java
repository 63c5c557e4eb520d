/*
 * Feeds a list of surveys to a RecyclerView and shows each as a card with its site name and a
 * status line. The adapter holds the caller's list itself, so removeSurvey changes that list as
 * well as the display.
 */
package au.com.garrolia.frogspotter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class SurveyAdapter extends RecyclerView.Adapter<SurveyAdapter.SurveyViewHolder> {

    private ArrayList<Survey> surveys;

    public interface AdapterListener {

    }

    public SurveyAdapter(AdapterListener listener, ArrayList<Survey> surveys) {
        this.surveys = surveys;
    }

    @Override
    public int getItemCount() {
        return surveys.size();
    }

    @Override
    public void onBindViewHolder(SurveyViewHolder holder, int position) {
        Survey survey = surveys.get(position);
        holder.bind(survey);
    }

    @Override
    public SurveyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_survey, parent, false);
        return new SurveyViewHolder(view);
    }

    /**
     * Removes the item from the backing list first and then reports the single removed position,
     * so only that row changes on screen; position must be a valid index.
     */
    public void removeSurvey(int position) {
        surveys.remove(position);
        notifyItemRemoved(position);
    }

    public static class SurveyViewHolder extends RecyclerView.ViewHolder {

        private TextView siteNameView;
        private TextView statusView;

        public SurveyViewHolder(View view) {
            super(view);

            siteNameView = (TextView) view.findViewById(R.id.text_site_name);
            statusView = (TextView) view.findViewById(R.id.text_status);
        }

        /**
         * A stored place name wins; without one, the name is looked up from SiteDatabase by
         * placeId. For status, a non-local survey shows Submitted. A local one shows Ready for
         * submission only when isReadyForSubmission holds, and Incomplete otherwise.
         */
        public void bind(Survey survey) {
            if (survey.getPlaceName() != null) {
                siteNameView.setText(survey.getPlaceName());
            } else {
                SiteDatabase db = SiteDatabase.getInstance(null);
                siteNameView.setText(db.getSiteName(survey.getPlaceId()));
            }

            if (survey.isLocal()) {
                if (survey.isReadyForSubmission()) {
                    statusView.setText("Ready for submission");
                } else {
                    statusView.setText("Incomplete");
                }
            } else {
                statusView.setText("Submitted");
            }
        }

    }
}
