/*
 * Sends a user's new first and last name to the api/v1/user/edit endpoint, along with a single
 * active signature built from the same name. Params builds both GET values as JSON strings through
 * the getters that its @Param annotations name. The command ignores the response body and returns
 * an empty AppsFlyerParams.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

@UrlPath(segments = {"api", "v1", "user", "edit"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
public class ChangeNameCommand extends AbstractGzipCommand {

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response)
            throws NetworkCommand.PostExecuteException {
        return buildResult(response);
    }

    public ChangeNameCommand(Context context, Params params) {
        super(context, params);
    }

    // Does not read the response. It always returns a new empty object, and subclasses can
    // override it to parse the body.
    protected ru.pelraro.mailbox.cmd.AppsFlyerParams buildResult(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return new ru.pelraro.mailbox.cmd.AppsFlyerParams();
    }

    public static class Params extends ServerCommandEmailParams {

    	@Param(httpMethod = HttpMethod.GET, headerName = "signs", required = true, getterName = "getJsonSigns")
    	private String mJsonSigns;
    	@Param(httpMethod = HttpMethod.GET, headerName = "name", required = true, getterName = "getJsonName")
    	private final String mNewFirstName;
    	private final String mNewLastName;

        public Params(MailboxContext context, String newFirstName, String newLastName) {
            super(context);
            mNewFirstName = newFirstName;
            mNewLastName = newLastName;
        }
        
        /**
         * Empty or null parts are left out. For example, "Anna" with an empty last name gives
         * {"first":"Anna"}, and two empty parts give "{}".
         */
        public String getJsonName() {
        	JSONObject jsonObject = new JSONObject();
        	try {
	        	if (!TextUtils.isEmpty(mNewFirstName)) {
	        		jsonObject.put("first", mNewFirstName);
	        	}
	        	if (!TextUtils.isEmpty(mNewLastName)) {
	        		jsonObject.put("last", mNewLastName);
	        	}
        	} catch (JSONException e) {
        		// If put fails, the stack trace is printed and whatever was added so far is still
        		// returned.
        		e.printStackTrace();
        	}
        	return jsonObject.toString();
        }
        
        
        /**
         * Builds a one-element array whose sign and name both hold the joined full name. "Anna"
         * and "Lee" give [{"sign":"Anna Lee","name":"Anna Lee","active":true}], though org.json
         * may order the keys differently.
         */
        public String getJsonSigns() {
        	JSONArray array = new JSONArray();
        	JSONObject jsonObject = new JSONObject();
        	try {
        		String fio = getFio();
        		jsonObject.put("sign", fio);
        		jsonObject.put("name", fio);
        		jsonObject.put("active", true);
        		array.put(jsonObject);
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	return array.toString();
        }

		/**
		 * Joins the non-empty parts with one space. A single part comes back as-is, and when both
		 * are empty the result is "".
		 */
		private String getFio() {
			List<String> splittedFio = new ArrayList<String>();
			if (!TextUtils.isEmpty(mNewFirstName)) {
				splittedFio.add(mNewFirstName);
			}
			if (!TextUtils.isEmpty(mNewLastName)) {
				splittedFio.add(mNewLastName);
			}
			
			return TextUtils.join(" ", splittedFio);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			if (!super.equals(o)) return false;

			Params params = (Params) o;

			// A null-safe comparison: two null names count as equal, and null against a non-null
			// name does not.
			if (mNewFirstName != null ? !mNewFirstName.equals(params.mNewFirstName) : params.mNewFirstName != null)
				return false;
			return !(mNewLastName != null ? !mNewLastName.equals(params.mNewLastName) : params.mNewLastName != null);

		}

		@Override
		public int hashCode() {
			int result = super.hashCode();
			result = 31 * result + (mNewFirstName != null ? mNewFirstName.hashCode() : 0);
			result = 31 * result + (mNewLastName != null ? mNewLastName.hashCode() : 0);
			return result;
		}
	}
}
