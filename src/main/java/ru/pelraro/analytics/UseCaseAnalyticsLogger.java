/*
 * Times multi-step use cases and reports each finished run as one event with per-step durations
 * and a total. Runs live in activeSteps, keyed by use-case name plus caller key; a START step
 * opens a run, later steps append, and FINISH logs and closes it. Every call also expires runs
 * idle over two minutes as error events; subclasses supply logEvent and the session methods.
 */
package ru.pelraro.analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class UseCaseAnalyticsLogger implements AnalyticsLogger {
    /**
     * Open runs, each list in logging order with its START step first.
     */
    private Map<String, List<TimedStep>> activeSteps = new HashMap<>();
    private DurationFormatter formatter = new DurationFormatter(100);

    @Override
    synchronized public void logUseCase(UseCase step, String key) {
        TimedStep timedStep = createStep(step, key);
        // A null key still forms an id, ending in "null".
        String id = step.getName() + key;

        if (step.getStage() == UseCaseAnalytics.Stage.START) {
            // A repeated START for the same id reports the unfinished run as an error before
            // restarting it.
            abandonIncompleteSteps(step, id);
            activeSteps.put(id, new ArrayList<TimedStep>());
        }

        // Steps for an id with no open run, such as a FINISH without a START, are dropped.
        if (activeSteps.containsKey(id)) {
            List<TimedStep> steps = activeSteps.get(id);
            steps.add(timedStep);
            if (step.getStage() == UseCaseAnalytics.Stage.FINISH) {
                Map<String, String> params = buildStepDurations(step, steps);
                params = addTotal(steps, params);
                logEvent(step.getName(), params);
                activeSteps.remove(id);
            }
        }

        // Runs after recording, so the run just extended has an idle time near zero here.
        checkTimeouts(step);
    }

    private TimedStep createStep(UseCase step, String key) {
        long now = new Date().getTime();
        return new TimedStep(step, key, now);
    }

    private void abandonIncompleteSteps(UseCase step, String id) {
        List<TimedStep> steps = activeSteps.get(id);
        if (steps != null && !steps.isEmpty()) {
            reportError("use_case_has_not_completed", step, steps);
            activeSteps.remove(id);
        }
    }

    private void checkTimeouts(UseCase curr) {
        Iterator<Map.Entry<String, List<TimedStep>>> iterator = activeSteps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<TimedStep>> entry = iterator.next();
            List<TimedStep> steps = entry.getValue();
            if (!steps.isEmpty()) {
                TimedStep last = steps.get(steps.size() - 1);
                long timeSinceLastStep = new Date().getTime() - last.getTimestamp();
                // two minutes without a new step
                if (timeSinceLastStep > 120000L) {
                    // The error event is named and its missing steps filled from curr, the step
                    // logged now, not from the expired run.
                    reportError("time_out_error", curr, steps);
                    iterator.remove();
                }
            }
        }
    }

    private void reportError(String error, UseCase curr, List<TimedStep> steps) {
        if (hasStartStage(steps)) {
            Map<String, String> params = buildStepDurations(curr, steps);
            params = addTotal(steps, params);
            params.put("Error", error);
            logEvent(curr.getName() + "_Error", params);
        }
    }

    private boolean hasStartStage(List<TimedStep> steps) {
        for (TimedStep step : steps) {
            if (step.getStep().getStage() == UseCaseAnalytics.Stage.START) return true;
        }
        return false;
    }

    private Map<String, String> buildStepDurations(UseCase parent, List<TimedStep> steps) {
        Map<String, String> dur = new LinkedHashMap<>();
        // Starting from the first timestamp makes the first step's duration 0; each later step
        // gets the gap from its predecessor, and a repeated step name keeps only its last gap.
        long prev = steps.get(0).getTimestamp();
        for (TimedStep step : steps) {
            long duration = step.getTimestamp() - prev;
            dur.put(step.getStep().getStepName(), formatter.format(duration));
            prev = step.getTimestamp();
        }
        fillMissingSteps(parent, dur);
        return dur;
    }

    protected Map<String, String> addTotal(List<TimedStep> steps, Map<String, String> dur) {
        // With bucket 100, steps at 1000, 1250 and 1900 give 0, 300 and 500, and a Total of 900
        // becomes "1000".
        long total = steps.get(steps.size() - 1).getTimestamp() - steps.get(0).getTimestamp();
        dur.put("Total", formatter.format(total));
        return dur;
    }

    private void fillMissingSteps(UseCase parent, Map<String, String> dur) {
        for (UseCase step : parent.getSteps()) {
            // Steps of the use case that were never reached are reported as "0".
            if (!dur.containsKey(step.getStepName())) {
                dur.put(step.getStepName(), "0");
            }
        }
    }
}
