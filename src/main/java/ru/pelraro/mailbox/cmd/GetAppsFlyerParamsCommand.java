/*
 * Command that reads two distributor values from its Context parameter, stores them in the
 * Distributors cache and returns an empty AppsFlyerParams marker.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.Distributors;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GetAppsFlyerParamsCommand")
public class GetAppsFlyerParamsCommand extends BaseCommand<Context, AppsFlyerParams> {
	@Override
	protected AppsFlyerParams onExecute() {
		return buildParams();
	}

	public GetAppsFlyerParamsCommand(final Context param) {
		super(param);
	}

	protected AppsFlyerParams buildParams() {
		// Both lookups use the Context that was passed to the constructor as the command
		// parameter.
		final String sub1 = Distributors.getFirstDistributor(getParams());
		final String sub2 = Distributors.getSecondDistributor(getParams());
		Distributors.setCachedSub2(sub1);
		Distributors.setCachedSub1(sub2);

		return new AppsFlyerParams();
	}
}
