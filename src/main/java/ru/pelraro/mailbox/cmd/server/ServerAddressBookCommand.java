package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the account's address book from the server: the body's "contacts" are
 * {"email", "first_name", "last_name", "nick", "priority"}.
 */
@ApiPath({"api", "v1", "addressbook"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "ServerAddressBook")
public class ServerAddressBookCommand extends AbstractGzipCommand<ServerCommandEmailParams, ServerAddressBookCommand.AddressBookResult> {

    public ServerAddressBookCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected AddressBookResult onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONArray contactsJson = ExpandedTornadoResponseProcessor.bodyOf(response).getJSONArray("contacts");
            List<Contact> contacts = new ArrayList<Contact>();
            for (int i = 0; i < contactsJson.length(); i++) {
                JSONObject json = contactsJson.getJSONObject(i);
                Contact contact = new Contact(json.getString("email"), json.optString("first_name", ""),
                        json.optString("last_name", ""), json.optString("nick", ""), json.optInt("priority"), getLogin());
                JSONArray phones = json.optJSONArray("phones");
                for (int j = 0; phones != null && j < phones.length(); j++) {
                    contact.addPhone(phones.getJSONObject(j).optInt("type"), phones.getJSONObject(j).getString("phone_number"));
                }
                contacts.add(contact);
            }
            return new AddressBookResult(contacts);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class AddressBookResult {
        private final List<Contact> mContacts;

        public AddressBookResult(List<Contact> contacts) {
            mContacts = contacts;
        }

        public List<Contact> getContacts() {
            return mContacts;
        }
    }
}
