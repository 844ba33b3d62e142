package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Selects the stored interstitial of a screen location (splash, read, send).
 */
public class SelectInterstitial extends SelectAdsContentCommand<Interstitial> {

    public static class Params extends SelectAdsContentCommand.Params<Interstitial> {
        private static final long serialVersionUID = 1L;

        public Params(Advertising.Location location) {
            super(Advertising.Type.INTERSTITIAL, location);
        }

        @Override
        public SelectAdsContentCommand<Interstitial> createSelectCmd(Context context) {
            return new SelectInterstitial(context, this);
        }
    }

    public SelectInterstitial(Context context, Params params) {
        super(context, params);
    }
}
