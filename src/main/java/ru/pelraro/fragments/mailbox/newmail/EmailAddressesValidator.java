/*
 * Checks the To, Cc and Bcc lists of RecipientsData against an email pattern and turns the spread
 * of invalid entries into one result. A field-specific message comes back when only one field has
 * bad addresses, and a shared message when two or more do. With no bad addresses the result is
 * OkResult.
 */
package ru.pelraro.fragments.mailbox.newmail;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.util.email.EmailAddress;

public class EmailAddressesValidator extends UserDataValidator<RecipientsData> {

    @Override
    public Result getValidationResult(RecipientsData user) {
        List<EmailAddress> toEmptyResyltType = getErrorTokens(user.getTo());
        List<EmailAddress> ccEmptyResyltType = getErrorTokens(user.getCc());
        List<EmailAddress> bccEmptyResyltType = getErrorTokens(user.getBcc());
        Result result;
        // The number of fields without invalid addresses picks the case. One bad To address with
        // clean Cc and Bcc gives 2 and the single To message. Bad entries in To and Cc give 1 and
        // the shared message. Three clean fields give 3 and OK.
        switch (countEmptyLists(toEmptyResyltType, ccEmptyResyltType, bccEmptyResyltType)) {
            case 2:
                if (!toEmptyResyltType.isEmpty()) {
                    int resId = toEmptyResyltType.size() == 1 ? R.string.new_mail_field_to_error_single : R.string.new_mail_field_to_error_multiple;
                    result = new ResStrResult(resId);
                } else if (!ccEmptyResyltType.isEmpty()) {
                    int resId = ccEmptyResyltType.size() == 1 ? R.string.new_mail_field_cc_error_single : R.string.new_mail_field_cc_error_multiple;
                    result = new ResStrResult(resId);
                } else if (!bccEmptyResyltType.isEmpty()) {
                    int resId = bccEmptyResyltType.size() == 1 ? R.string.new_mail_field_bcc_error_single : R.string.new_mail_field_bcc_error_multiple;
                    result = new ResStrResult(resId);
                } else {
                    result = new OkResult();
                }
                break;
            case 0:
            case 1:
                result = new ResStrResult(R.string.new_mail_field_many_error_multiple);
                break;
            default: {
                result = new OkResult();
            }
        }
        return result;
    }

    private int countEmptyLists(List... lists) {
        int empty = 0;
        for (List list : lists) {
            if (list.isEmpty()) {
                ++empty;
            }
        }
        return empty;
    }

    public static List<EmailAddress> getErrorTokens(List<EmailAddress> list) {
        List<EmailAddress> result = new ArrayList<EmailAddress>();
        for (EmailAddress token : list) {
            // Keeps the whole token for each address the pattern rejects, in input order.
            if (!isEmailValid(token.getEmail()))
                result.add(token);
        }
        return result;
    }

    public static boolean isEmailValid(String email){
        // matches() requires the whole string to fit Authenticator.Patterns.EMAIL, not just a part
        // of it.
        return Authenticator.Patterns.EMAIL.matcher(email).matches();
    }
}
