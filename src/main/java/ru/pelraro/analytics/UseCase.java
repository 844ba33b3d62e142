/*
 * A use-case step: flow name, stage, step name and the flow's full step set.
 */
package ru.pelraro.analytics;

import java.util.Set;

public interface UseCase {

    String getName();

    UseCaseAnalytics.Stage getStage();

    String getStepName();

    Set<? extends UseCase> getSteps();
}
