/*
 * Lazily provides MailApplication.LicenceHolder; create wraps the licence info made by
 * AppConstants.pushFactory in an immutable one-element list, so the holder is given exactly one
 * entry.
 */
package ru.pelraro;

import java.util.Collections;

import ru.pelraro.mailapp.AppConstants;

public class LicenceSetup extends LazyServiceRegistration {

    protected LicenceSetup() {
        super(MailApplication.LicenceHolder.class);
    }

    @Override
    public Object create(MailApplication application) {
        return createLicence(application);
    }

    public MailApplication.LicenceHolder createLicence(MailApplication application) {
        return new MailApplication.LicenceHolder(Collections.singletonList(
                AppConstants.pushFactory.createLicenceInfo(application)));
    }
}
