package au.com.garrolia.frogspotter;

/**
 * A submitted survey as the survey service lists it: a live one with the species found, any
 * other with its status.
 */
public class SurveySummary {
    private final int id;
    private final SurveyStatus status;
    private final int[] species;

    /**
     * A summary built with species is always Live.
     */
    public SurveySummary(int id, int[] species) {
        this.id = id;
        this.status = SurveyStatus.Live;
        this.species = species;
    }

    public SurveySummary(int id, SurveyStatus status) {
        this.id = id;
        this.status = status;
        // Other statuses get an empty array, never null.
        this.species = new int[0];
    }
}
