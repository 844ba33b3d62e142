/*
 * Validates the total attachment size in bytes: a negative total throws, a total above the limit
 * yields the attachments_too_big string result, and anything else yields an OkResult.
 */
package ru.pelraro.fragments.mailbox.newmail;

import gmail.google.mail.app.R;

import ru.pelraro.registration.validator.UserDataValidator;

public class AttachmentsSizeValidator extends UserDataValidator<Long> {

    /**
     * 25 MiB, which is 26,214,400 bytes. A total exactly equal to it still passes because the
     * check is strictly greater.
     */
    public static final long MAX_ATTACHMENTS_SIZE = 1024 * 1024 * 25;

    @Override
    public Result getValidationResult(Long attachmentsFullSize) {
        if (attachmentsFullSize < 0) {
            throw new IllegalArgumentException("attachmentsFullSize must be >=0, attachmentsFullSize = " + attachmentsFullSize);
        }
        return attachmentsFullSize > MAX_ATTACHMENTS_SIZE ? createTooBigResult() : new OkResult();
    }

    private ResStrResult createTooBigResult() {
        return new ResStrResult(R.string.attachments_too_big);
    }

}
