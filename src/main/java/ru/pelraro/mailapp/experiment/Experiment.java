/*
 * Runs one of two actions depending on whether the user falls into a persisted random segment and
 * passes a filter chain. Callers get a builder, set a name and an experiment action, optionally
 * add a default action and senders, then call build or start. build wires a RandomSegment backed
 * by default shared preferences and a ForceFilter wrapping the AND of the base and sender filters,
 * so a stored override preference can decide the filter result. run2 then picks exactly one action
 * per call.
 */
package ru.pelraro.mailapp.experiment;

import android.content.Context;
import android.text.TextUtils;

public class Experiment {

    private final Runnable defaultAction;
    private final Runnable experimentAction;
    private final Segment segment;
    private final Filter2 filter;
    private final String name;

    private Experiment(String name, Runnable defaultAction, Runnable experimentAction, Segment segment, Filter2 filter) {
        this.defaultAction = defaultAction;
        this.experimentAction = experimentAction;
        this.segment = segment;
        this.filter = filter;
        this.name = name;
    }

    /**
     * The context is kept only for reading shared preferences when build runs.
     */
    public static Builder builder(Context context) {
        return new BuilderImpl(context);
    }

    /**
     * The segment is checked first; because of the && short-circuit the filter is evaluated only
     * for users inside the segment. Exactly one of the two actions runs.
     */
    public void run2() {
        if (segment.inSegment() && filter.accept()) {
            experimentAction.run();
            return;
        }
        defaultAction.run();
    }

    public abstract static class Builder {

        public abstract Builder setName(String name);

        public abstract Builder addSender(String hotmail);

        public abstract Builder setDefaultAction(Runnable defaultAction);

        public abstract Builder setExperimentAction(Runnable experimentAction);

        public abstract Experiment build();

        /**
         * Builds and runs at once; any IllegalStateException from build propagates before either
         * action runs.
         */
        public final void start() {
            build().run2();
        }
    }

    private static class BuilderImpl extends Experiment.Builder {

        private String name;
        /**
         * Never reassigned here, so the AND in build is decided by the sender filter.
         */
        private Filter2 baseFilter = new AcceptAllFilter();
        /**
         * Stays accept-all until addSender is called, so an experiment with no senders is not
         * restricted by sender.
         */
        private Filter2 senderFilter = new AcceptAllFilter();
        private Runnable defaultAction;
        private Runnable experimentAction;
        private Context context;

        public BuilderImpl(Context context) {
            this.context = context;
        }

        @Override
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public Builder addSender(String sender) {
            Filter2 filter = new SenderFilter(sender);
            // The first sender replaces the accept-all placeholder and later ones are OR-ed in;
            // for example addSender("a") then addSender("b") gives OrFilter(SenderFilter a,
            // SenderFilter b).
            senderFilter = senderFilter instanceof AcceptAllFilter ? filter : new OrFilter(senderFilter, filter);
            return this;
        }

        @Override
        public Builder setDefaultAction(Runnable action) {
            defaultAction = action;
            return this;
        }

        @Override
        public Builder setExperimentAction(Runnable experimentAction) {
            this.experimentAction = experimentAction;
            return this;
        }

        @Override
        public Experiment build() {
            // TextUtils.isEmpty rejects both a null and an empty name.
            if (TextUtils.isEmpty(name)) {
                throw new IllegalStateException("Please set experiment name");
            }
            if (experimentAction == null) {
                throw new IllegalStateException("Please set experimental action");
            }
            // A missing default action becomes a no-op, so run2 can call it without a null check.
            if (defaultAction == null) {
                defaultAction = new Runnable() {
                    @Override
                    public void run() {
                    }
                };
            }
            // The segment is read or drawn, and the force preference read, once here per build
            // rather than on each run2.
            return new Experiment(name, defaultAction, experimentAction,
                    new RandomSegment(new PreferencesSegmentStore(context)), new ForceFilter(context, new AndFilter(baseFilter, senderFilter)));
        }
    }
}
