/*
 * Command that, when executed, builds RbParams from its URL parameter and the application Context.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RbParams;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CreateRbParamsCommand")
public class CreateRbParamsCommand extends BaseCommand<String, RbParams> {
	private Context context;

	@Override
	protected RbParams onExecute() {
		return createRbParams();
	}

	public CreateRbParamsCommand(final Context context, final String url) {
		super(url);
		// The application context is kept instead of the passed one, so the command does not hold
		// a short-lived Context such as an Activity.
		this.context = context.getApplicationContext();
	}

	protected RbParams createRbParams() {
		return new RbParams.Default(context, getParams());
	}

}
