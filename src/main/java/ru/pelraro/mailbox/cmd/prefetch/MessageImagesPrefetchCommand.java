/*
 * Requests avatar drawables from the application's AvatarImageLoader for a message's sender, its
 * recipients and each CC address. It ignores what the loader returns, so the work done is the
 * loader's own side effect. Execution returns an OK status once the calls complete. The params
 * class carries the login and the message content and compares by value.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.email.AddressParser;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;

public class MessageImagesPrefetchCommand extends BaseCommand<MessageImagesPrefetchCommand.MessageImagesParams, CommandStatus<?>> {
    /**
     * The context is used both to reach the application's image loader and as an argument to every
     * loader call.
     */
    private Context context;

    @Override
    protected CommandStatus<?> onExecute() {
        return loadImages();
    }

    public MessageImagesPrefetchCommand(Context context, MessageImagesParams params) {
        super(params);
        this.context = context;
    }

    protected CommandStatus<?> loadImages() {
        // The application context must be a MailApplication, or this cast throws.
        AvatarImageLoader imageLoader = ((MailApplication)context.getApplicationContext()).getImageLoader();
        MailMessageContent content = getParams().getContent();

        // For From and To, the whole header string is passed as the name and only the first parsed
        // address as the email. If To parses into two addresses, the second address gets no
        // request of its own.
        imageLoader.getAvatarDrawable(content.getFrom(), firstAddress(content.getFrom()), context, getParams().getLogin());
        imageLoader.getAvatarDrawable(content.getTo(), firstAddress(content.getTo()), context, getParams().getLogin());

        // CC gets one request per parsed address, each with that address's own name and email.
        prefetchImages(content.getCC(), imageLoader);

        return new CommandStatus.OK<>();
    }
    private String firstAddress(String string) {
        // A null header, or one that parses to no addresses, yields the empty string rather than
        // null.
        if (string == null) {
            return "";
        }

        EmailAddress addresses[] = AddressParser.parse(string);

        if (addresses.length > 0) {
            return addresses[0].getEmail();
        }

        return "";
    }

    private void prefetchImages(String addressString, AvatarImageLoader imageLoader) {
        // A null CC header makes no requests.
        if (addressString != null) {
            EmailAddress addresses[] = AddressParser.parse(addressString);
            for (int i = 0; i < addresses.length; i++) {
                String s = addresses[i].getEmail();
                imageLoader.getAvatarDrawable(addresses[i].getName(), s, context, getParams().getLogin());
            }
        }
    }

    /**
     * Immutable holder for the login and content used by every loader call of one command.
     */
    public static class MessageImagesParams {

        private final MailMessageContent content;
        private final String login;

        public MessageImagesParams(String login, MailMessageContent content) {
            this.content = content;
            this.login = login;
        }

        public MailMessageContent getContent() {
            return content;
        }

        public String getLogin() {
            return login;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MessageImagesParams)) return false;

            MessageImagesParams that = (MessageImagesParams) o;

            // Both fields are compared null-safely, so two params with null content and equal
            // logins are equal.
            if (content != null ? !content.equals(that.content) : that.content != null) return false;
            return !(login != null ? !login.equals(that.login) : that.login != null);

        }

        @Override
        public int hashCode() {
            int result = content != null ? content.hashCode() : 0;
            // The hash combines the same two fields as equals with the usual multiplier 31, so
            // equal params hash alike.
            result = 31 * result + (login != null ? login.hashCode() : 0);
            return result;
        }
    }
}
