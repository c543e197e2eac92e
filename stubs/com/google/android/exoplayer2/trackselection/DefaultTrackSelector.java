/*
 * Stand-in for ExoPlayer 2.7 (track selection by preferred audio language), which no reachable registry serves: only what
 * Players/ExoPlayer calls, with the real signatures. See standin/MediaEngine.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends MappingTrackSelector {

    public static final class Parameters {
        public final String preferredAudioLanguage;

        private Parameters(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder().setPreferredAudioLanguage(preferredAudioLanguage);
        }
    }

    public static final class ParametersBuilder {
        private String preferredAudioLanguage;

        public ParametersBuilder setPreferredAudioLanguage(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            return this;
        }

        public Parameters build() {
            return new Parameters(preferredAudioLanguage);
        }
    }

    private Parameters parameters = new Parameters(null);

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * The parameters are only stored; unlike ExoPlayer, which reselects tracks at once, the new
     * language counts only where getAudioFormat next reads it.
     */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }
}
