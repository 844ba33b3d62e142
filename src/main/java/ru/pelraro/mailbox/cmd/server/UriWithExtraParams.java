/*
 * Signing context for a URI whose parameter list is extended with extra name-value pairs, so a
 * signature can cover both the query and the POST pairs.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Parametrized uri wrapper that includes extra key-value pairs.
 */
public class UriWithExtraParams extends SignContext {

	private List<NameValuePair> extraParams;

	public UriWithExtraParams(Uri org, List<NameValuePair> extraParams) {
		super(org);
		this.extraParams = extraParams;
	}

	@Override
	public List<NameValuePair> parseParams(Uri uri) {
		List<NameValuePair> params = super.parseParams(uri);

		// Extras come first, then URI pairs not equal to any extra; for example extras [a=1] with
		// URI pairs [a=1, b=2] give [a=1, b=2].
		List<NameValuePair> res = new ArrayList<NameValuePair>(extraParams);
		for (NameValuePair pair : params) {
			if (!extraParams.contains(pair)) {
				res.add(pair);
			}
		}
		return res;
	}

}
