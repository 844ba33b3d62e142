/*
 * Lists the steps of the "Mail_View" analytics use case, from opening a message to its content
 * appearing. Each constant pairs a step label with a stage, and all share one use-case name. Two
 * constants carry START: the list click and the read activity's creation. The last one is FINISH
 * and the rest are CONTINUE. getSteps returns every constant in declaration order.
 */
package ru.pelraro.mailapp.analytics;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.analytics.UseCase;

public enum MailViewUseCase implements UseCase{
    MESSAGES_LIST_CLICK("Messages_list_click", UseCaseAnalytics.Stage.START),
    READACTIVITY_ONCREATE("ReadActivity_onCreate", UseCaseAnalytics.Stage.START),
    SELECTMAILCONTENT_COMPLETED("SelectMailContent_Completed", UseCaseAnalytics.Stage.CONTINUE),
    MAILMESSAGEREQUESTCOMMAND_COMPLETED("MailMessageRequestCommand_Completed", UseCaseAnalytics.Stage.CONTINUE),
    INSERTMAILCONTENTCOMMAND_COMPLETED("InsertMailContentCommand_Completed", UseCaseAnalytics.Stage.CONTINUE),
    MAILVIEWFRAGMENT_ONCREATE("MailViewFragment_onCreate", UseCaseAnalytics.Stage.CONTINUE),
    MESSAGE_CONTENT_LOADED("Message_content_loaded", UseCaseAnalytics.Stage.CONTINUE),
    MEASURE_CONTENT_WIDTH("Measure_Content_Width", UseCaseAnalytics.Stage.CONTINUE),
    CONTENT_IS_APPEARED("Content_is_appeared", UseCaseAnalytics.Stage.FINISH);

    /**
     * Holds this enum's fully qualified name as text, so it must change if the enum is moved or
     * renamed.
     */
    public static final String CLASS_NAME = "ru.pelraro.mailapp.analytics.MailViewUseCase";

    private String mStep;
    private UseCaseAnalytics.Stage mStage;

    @Override
    public String getName() {
        return "Mail_View";
    }

    @Override
    public String getStepName() {
        return this.mStep;
    }

    @Override
    public Set<? extends UseCase> getSteps() {
        // The insertion order of the LinkedHashSet mirrors values(), so MESSAGES_LIST_CLICK comes
        // first and CONTINUE_IS_APPEARED-style FINISH step CONTENT_IS_APPEARED comes last.
        return new LinkedHashSet<MailViewUseCase>(Arrays.asList(MailViewUseCase.values()));
    }

    @Override
    public UseCaseAnalytics.Stage getStage() {
        return this.mStage;
    }

    /**
     * Stores the label and stage given by each constant; neither changes after construction.
     */
    private MailViewUseCase(String step, UseCaseAnalytics.Stage stage) {
        this.mStep = step;
        this.mStage = stage;
    }
}
