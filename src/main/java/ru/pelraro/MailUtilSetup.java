/*
 * Lazily provides the MailUtil service as a new MailUtilImpl; the application argument is not used
 * to build it.
 */
package ru.pelraro;

import ru.pelraro.util.MailUtil;
import ru.pelraro.util.MailUtilImpl;

public class MailUtilSetup extends LazyServiceRegistration {

	public MailUtilSetup() {
		super(MailUtil.class);
	}

	@Override
	public Object create(MailApplication application) {
		return createMailUtil(application);
	}

	public MailUtilImpl createMailUtil(MailApplication application) {
		return new MailUtilImpl();
	}

}
