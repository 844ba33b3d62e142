/*
 * Lists the steps of the "Mail_List_Launch" analytics use case in the order they occur. Each
 * constant pairs a step label with a stage: the first is START, the last is FINISH, and the four
 * between are CONTINUE. Every constant reports the same use-case name, and getSteps returns all of
 * them in declaration order.
 */
package ru.pelraro.mailapp.analytics;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.analytics.UseCase;

public enum MailListUseCase implements UseCase{
    SPLASHSCREEN_ONCREATE("SplashScreen_onCreate", UseCaseAnalytics.Stage.START),
    SLIDESTACKACTIVITY_ONCREATE("SlideStackActivity_onCreate", UseCaseAnalytics.Stage.CONTINUE),
    LOADMAILS_ONCOMPLETE("LoadMails_onComplete", UseCaseAnalytics.Stage.CONTINUE),
    MESSAGESSTATUS_ONCOMPLETE("MessagesStatus_onComplete", UseCaseAnalytics.Stage.CONTINUE),
    RESOURCEOBSERVABLE_ONCHANGED("ResourceObservable_onChanged", UseCaseAnalytics.Stage.CONTINUE),
    ADAPTER_SETMAILITEMS("Adapter_setMailItems", UseCaseAnalytics.Stage.FINISH);

    /**
     * The fully qualified name of this enum as a string; it must be edited by hand if the enum is
     * moved or renamed.
     */
    public static final String CLASS_NAME = "ru.pelraro.mailapp.analytics.MailListUseCase";

    private String mStep;
    private UseCaseAnalytics.Stage mStage;

    @Override
    public String getName() {
        return "Mail_List_Launch";
    }

    @Override
    public String getStepName() {
        return this.mStep;
    }

    @Override
    public Set<? extends UseCase> getSteps() {
        // values() follows declaration order and LinkedHashSet keeps it, so callers iterate steps
        // from START to FINISH; a new set is built on each call.
        return new LinkedHashSet<MailListUseCase>(Arrays.asList(MailListUseCase.values()));
    }

    @Override
    public UseCaseAnalytics.Stage getStage() {
        return this.mStage;
    }

    /**
     * Each constant passes its step label and stage here; both are fixed for the life of the
     * constant.
     */
    private MailListUseCase(String step, UseCaseAnalytics.Stage stage) {
        this.mStep = step;
        this.mStage = stage;
    }
}
