package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.registration.ui.AccountData;

/**
 * Registers the mailbox of the form with a secret question and its answer instead of a phone;
 * the captcha shown (GetCaptchaCommand) is answered with it, under the cookie it came with.
 */
@ApiPath({"api", "v1", "user", "signup", "question"})
public class RegistrationByQuestionCmd extends RegistrationByPhoneCmd {

    public RegistrationByQuestionCmd(Context context, AccountData data, String question, String answer, String captcha, String captchaCookie) {
        super(context, new QuestionParams(data, question, answer, captcha, captchaCookie));
    }

    public static class QuestionParams extends RegistrationByPhoneCmd.Params {
        @Param(httpMethod = HttpMethod.POST, headerName = "question")
        private final String mQuestion;
        @Param(httpMethod = HttpMethod.POST, headerName = "answer")
        private final String mAnswer;
        @Param(httpMethod = HttpMethod.POST, headerName = "captcha")
        private final String mCaptcha;
        @Param(httpMethod = HttpMethod.HEADER_SET, headerName = "Cookie")
        private final String mCookie;

        public QuestionParams(AccountData data, String question, String answer, String captcha, String captchaCookie) {
            super(data, null);
            mQuestion = question;
            mAnswer = answer;
            mCaptcha = captcha;
            mCookie = captchaCookie != null ? "mrcu=" + captchaCookie : null;
        }
    }
}
