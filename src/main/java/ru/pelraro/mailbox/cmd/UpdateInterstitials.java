package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Stores a freshly loaded interstitial for its location.
 */
class UpdateInterstitials extends UpdatePubNativeResultCommand<Interstitial> {

    UpdateInterstitials(Context context, Interstitial interstitial) {
        super(context, interstitial);
    }

    @Override
    protected Interstitial createAdvertisingContent() {
        return new Interstitial();
    }
}
