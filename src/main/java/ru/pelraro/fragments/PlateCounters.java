/*
 * Builds the show counters for the app's plates and opens all of them at once. The two
 * contact-permission counters are made directly as LegacyShowCounter instances, each passing its
 * key string twice plus 0 and 5. The others come from the calculator that each listed PlateType
 * creates with 1. showAllPlates gathers them into one array and calls open on every element in
 * order.
 */
package ru.pelraro.fragments;

import android.content.Context;

import ru.pelraro.mailbox.content.PlateType;

public abstract class PlateCounters {

    /**
     * Each call builds a new counter object, so a caller that needs one shared counter must keep
     * the returned instance.
     */
    public static ShowCounter createAutocompleteContactsCounter(Context context) {
        return new ShowCounter.LegacyShowCounter(context, "autocomplete_contact_permissions_plate", "autocomplete_contact_permissions_plate",
                0, 5);
    }

    public static ShowCounter createAddressbookContactsCounter(Context context) {
        return new ShowCounter.LegacyShowCounter(context, "addressbook_contact_permissions_plate", "addressbook_contact_permissions_plate",
                0, 5);
    }

    public static void showAllPlates(Context context) {
        final ShowCounter[] mutableCounters = {
                createAutocompleteContactsCounter(context),
                createAddressbookContactsCounter(context),
                PlateType.PERMISSION_CONTACTS.createCalculator(context, 1).getCounter(),
                PlateType.ADD_GOOGLE.createCalculator(context, 1).getCounter(),
                PlateType.ADD_MAILBOX.createCalculator(context, 1).getCounter(),
                PlateType.THREADS.createCalculator(context, 1).getCounter(),
                PlateType.RATE_APP.createCalculator(context, 1).getCounter(),
                PlateType.TRY_BETA.createCalculator(context, 1).getCounter(),
                PlateType.FACEBOOK_APP.createCalculator(context, 1).getCounter(),
                PlateType.GPLUS_APP.createCalculator(context, 1).getCounter(),
                PlateType.SHARE_UNIFIED.createCalculator(context, 1).getCounter(),
                PlateType.INVITE_FB.createCalculator(context, 1).getCounter(),
                PlateType.INVITE_ANDROID.createCalculator(context, 1).getCounter(),
        };

        // Runs open on each counter, first to last; an exception from one stops the rest.
        for (int i = 0; i < mutableCounters.length; i++) {
            final ShowCounter mutableCounter = mutableCounters[i];
            mutableCounter.open();
        }
    }
}
