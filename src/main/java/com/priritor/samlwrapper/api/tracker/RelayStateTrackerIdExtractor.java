package com.priritor.samlwrapper.api.tracker;

/**
 * Splits a relay state of the form '-' + trackerId + '-' + relayState, as initiateLogin writes it.
 */
public class RelayStateTrackerIdExtractor {

    public static class RelayStateTrackerIdExtractorResult {
        public final String trackerId;
        public final String relayState;

        RelayStateTrackerIdExtractorResult(String trackerId, String relayState) {
            this.trackerId = trackerId;
            this.relayState = relayState;
        }
    }

    /**
     * @return the tracker id and the caller's relay state; a relay state in another form comes back unchanged with a
     *         null tracker id
     */
    public static RelayStateTrackerIdExtractorResult extractTracker(String relayState) {
        if (relayState != null && relayState.startsWith("-")) {
            // The search starts at 1 to skip the leading '-', so end is either -1 or at least 1.
            int end = relayState.indexOf('-', 1);
            if (end > 0) {
                // "-abc-/page" gives trackerId "abc" and relayState "/page". "--x" gives an empty
                // trackerId and "x". "-abc" has no second '-' and comes back unchanged.
                return new RelayStateTrackerIdExtractorResult(relayState.substring(1, end), relayState.substring(end + 1));
            }
        }
        return new RelayStateTrackerIdExtractorResult(null, relayState);
    }
}
