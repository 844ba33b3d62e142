package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.pelraro.connectivity.Md5Hasher;

/**
 * Signs a request: the token is the MD5 (hex) of its parameters, sorted by name and value and
 * joined as name=value, so any change of a parameter changes the signature.
 */
public class SignContext implements ApiSettings.TokenSource {

    private final Uri mUri;

    public SignContext(Uri uri) {
        mUri = uri;
    }

    /**
     * The query parameters of the uri, in their order.
     */
    public List<NameValuePair> parseParams(Uri uri) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (String name : uri.getQueryParameterNames()) {
            for (String value : uri.getQueryParameters(name)) {
                params.add(new ParamNameValuePair(name, value));
            }
        }
        return params;
    }

    @Override
    public String getToken() {
        List<NameValuePair> params = new ArrayList<NameValuePair>(parseParams(mUri));
        Collections.sort(params, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair a, NameValuePair b) {
                int byName = a.getName().compareTo(b.getName());
                return byName != 0 ? byName : String.valueOf(a.getValue()).compareTo(String.valueOf(b.getValue()));
            }
        });
        StringBuilder data = new StringBuilder();
        for (NameValuePair pair : params) {
            data.append(pair.getName()).append('=').append(pair.getValue());
        }
        return Md5Hasher.md5OrNull(data.toString());
    }
}
