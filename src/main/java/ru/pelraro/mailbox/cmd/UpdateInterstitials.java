package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Stores a freshly loaded interstitial for its location, with its providers in place of the
 * stored ones.
 */
class UpdateInterstitials extends UpdatePubNativeResultCommand<Interstitial> {

    UpdateInterstitials(Context context, Interstitial interstitial) {
        super(context, interstitial);
    }

    @Override
    protected Interstitial createAdvertisingContent() {
        Interstitial interstitial = new Interstitial();
        interstitial.setLocation(getParams().getLocation());
        return interstitial;
    }

    @Override
    protected void persistContent(Dao<Interstitial, Long> dao, Interstitial content) throws SQLException {
        super.persistContent(dao, content);
        saveProviders(content);
    }

    @Override
    protected void updateContent(Dao<Interstitial, Long> dao, Interstitial stored, Interstitial params) throws SQLException {
        super.updateContent(dao, stored, params);
        saveProviders(stored);
    }

    private void saveProviders(Interstitial stored) throws SQLException {
        Dao<AdsProvider, Integer> providerDao = getDao(AdsProvider.class);
        DeleteBuilder<AdsProvider, Integer> old = providerDao.deleteBuilder();
        old.where().eq("interstitial_id", stored.getId());
        old.delete();
        for (AdsProvider provider : getParams().getProviders()) {
            AdsProvider local = new AdsProvider();
            local.mapFrom(provider, local);
            local.setInterstitial(stored);
            providerDao.create(local);
        }
    }
}
