package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import gmail.google.mail.app.R;
import ru.pelraro.mailbox.cmd.server.parsers.AdvertisingParser;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the in-app advertising from the ad host: the body's "ads" are the contents
 * AdvertisingParser reads (banners or interstitials, each with its location); contents it cannot
 * read are left out.
 */
@ApiPath({"api", "v1", "ads"})
@CommandConfig(name = "adman", schemeResId = R.string.rb_default_scheme, hostResId = R.string.rb_default_host)
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "RefreshAdsCommand")
public class RefreshAdsCommand extends AbstractGzipCommand<CommandParams, Collection<AdvertisingContent>> {

    public RefreshAdsCommand(Context context) {
        super(context, new CommandParams(null));
    }

    @Override
    protected void setUpSession(URLConnection connection) {
        // the ads are the same for every account
    }

    @Override
    protected void onSetupSessionInUrl(Uri.Builder builder) {
        // the ads are the same for every account
    }

    @Override
    protected Collection<AdvertisingContent> onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONArray ads = new JSONObject(response.getText()).getJSONObject("body").getJSONArray("ads");
            AdvertisingParser parser = new AdvertisingParser();
            Collection<AdvertisingContent> contents = new ArrayList<AdvertisingContent>();
            for (int i = 0; i < ads.length(); i++) {
                AdvertisingContent content = parser.parseContent(ads.getJSONObject(i));
                if (content != null) {
                    contents.add(content);
                }
            }
            return contents;
        } catch (JSONException | IllegalArgumentException e) {
            throw new PostExecuteException(e);
        }
    }
}
