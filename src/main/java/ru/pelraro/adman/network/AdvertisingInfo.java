/*
 * Reads the advertising identifier and the limit-ad-tracking flag from Google Play services once,
 * in the constructor, and keeps them in package-visible fields that UrlCreator reads directly. If
 * the lookup throws an IOException or either Play services exception, the failure is logged as a
 * warning and the object keeps its defaults: an empty id and tracking off. equals and hashCode
 * both use the two fields, so instances built from the same service answer compare equal.
 */
package ru.pelraro.adman.network;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.Serializable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AdmanAdvertisingInfo")
public class AdvertisingInfo implements Serializable {
    private static final long serialVersionUID = 3235095899829955672L;
    private static final Log log = Log.getLog(DeviceInfo2.class);
    String advertisingId = "";
    boolean advertisingTrackingEnabled;

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean isAdvertisingTrackingEnabled() {
        return advertisingTrackingEnabled;
    }

    public AdvertisingInfo(Context context) {
        try {
            AdvertisingIdClient.Info result = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertisingId = result.getId();
            log.d("advertisingId = " + advertisingId);
            // The flag is inverted because Play services reports whether the user limited
            // tracking, while this class stores whether tracking is allowed; a user who opted out
            // yields false.
            advertisingTrackingEnabled = !result.isLimitAdTrackingEnabled();
            log.d("advertisingTrackingEnabled = " + advertisingTrackingEnabled);
        } catch (IOException e) {
            log.w("IOException", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            log.w("GooglePlayServicesNotAvailableException", e);
        } catch (GooglePlayServicesRepairableException e) {
            log.w("GooglePlayServicesRepairableException", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdvertisingInfo)) return false;

        AdvertisingInfo that = (AdvertisingInfo) o;

        if (advertisingTrackingEnabled != that.advertisingTrackingEnabled) return false;
        // Null-safe comparison: two null ids count as equal, but a null and a non-null id do not.
        if (advertisingId != null ? !advertisingId.equals(that.advertisingId) : that.advertisingId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals: the id's hash (0 when null) times 31 plus 1 or 0 for the flag, so an id
        // hashing to h with tracking on gives 31*h + 1.
        int result = advertisingId != null ? advertisingId.hashCode() : 0;
        result = 31 * result + (advertisingTrackingEnabled ? 1 : 0);
        return result;
    }
}
