/*
 * Supplies login-suggestion settings from the stored configuration. getSettings returns at once
 * whatever the data manager's getConfiguration call returns. When the asynchronous command later
 * finishes successfully as a batch whose last step is SelectConfigurationCommand, the loaded item
 * is passed to setSettings.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.SelectConfigurationCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;

public class LoginSuggestConfigFragment extends LoginSuggestFragment
{
	@Override
	public LoginSuggestSettings getSettings()
	{
		MailApplication activity = (MailApplication) getActivity().getApplicationContext();
		return activity.getDataManager().getConfiguration(new CommandCompleteListener2()
		{
			@Override
			public void onCommandComplete(BaseCommand command)
			{
				Object result = command.getResult();
				if(command instanceof BatchCommand && AbstractDaoCommand.statusOK(result))
				{
					BatchCommand bc = (BatchCommand) command;
					// Other batch shapes and failed results leave the settings unchanged.
					if(bc.getLastCommandClass().equals(SelectConfigurationCommand.class))
					{
						AsyncDbHandler.CommonResponse configResponse = (AsyncDbHandler.CommonResponse) result;
						setSettings((LoginSuggestSettings) configResponse.getItem());
					}
				}
			}
		});
	}
}
