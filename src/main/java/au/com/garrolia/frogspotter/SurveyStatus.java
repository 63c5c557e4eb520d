package au.com.garrolia.frogspotter;

/**
 * Where a submitted survey stands on the survey service.
 */
public enum SurveyStatus {
    /**
     * Only a Live survey carries species; SurveySummary gives the other statuses an empty list.
     */
    New,
    AwaitingAssessment,
    NeedsExpert,
    Live
}
