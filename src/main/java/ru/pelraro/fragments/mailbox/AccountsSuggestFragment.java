/*
 * Supplies login-suggestion settings built from the app configuration, with smart lock forced off.
 * getSettings asks the data manager for the configuration and wraps whatever it returns at once.
 * The listener it passes also handles a later result from a batch command and gives that
 * configuration to setSettings. If nothing comes back immediately, getSettings returns null and
 * relies on that callback.
 */
package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.SelectConfigurationCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ConfigurationContent;

public class AccountsSuggestFragment extends LoginSuggestFragment {
    @Override
    public LoginSuggestSettings getSettings() {
        MailApplication app = (MailApplication) getActivity().getApplicationContext();
        ConfigurationContent configuration = app.getDataManager().getConfiguration(new CommandCompleteListener2() {
            @Override
            public void onCommandComplete(BaseCommand command) {
                Object result = command.getResult();
                // Acts only on a successful BatchCommand whose last step was
                // SelectConfigurationCommand; only then is the result cast to a CommonResponse
                // holding the configuration.
                if (command instanceof BatchCommand && AbstractDaoCommand.statusOK(result)) {
                    BatchCommand batchCommand = (BatchCommand) command;
                    Class lastCommandClass = batchCommand.getLastCommandClass();
                    if (lastCommandClass.equals(SelectConfigurationCommand.class)) {
                        AsyncDbHandler.CommonResponse<ConfigurationContent, ?> response
                                = (AsyncDbHandler.CommonResponse<ConfigurationContent, ?>) result;
                        // The configuration goes to setSettings as it is, not wrapped in
                        // WelcomeActivitySuggestSettings.
                        setSettings(response.getItem());
                    }
                }
            }
        });
        return configuration == null ? null : new WelcomeActivitySuggestSettings(configuration);
    }

    /**
     * Decorator that delegates every setting to the wrapped one except smart lock, which it always
     * reports as disabled.
     */
    public static class WelcomeActivitySuggestSettings implements LoginSuggestSettings {
        private static final long serialVersionUID = -1644696582696260158L;
        private final LoginSuggestSettings mWrapped;

        private WelcomeActivitySuggestSettings(LoginSuggestSettings wrapped) {
            mWrapped = wrapped;
        }

        @Override
        public boolean isSmartLockEnabled() {
            return false;
        }

        @Override
        public boolean isAccountManagerEnabled() {
            return mWrapped.isAccountManagerEnabled();
        }

        @Override
        public List<String> getDomains() {
            return mWrapped.getDomains();
        }

        @Override
        public List<String> getAccountManagerTypes() {
            return mWrapped.getAccountManagerTypes();
        }
    }
}
