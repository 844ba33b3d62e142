/*
 * Chain of waiting messages: each step holds a timeout, a string resource and the step that
 * follows it. The chain runs from CONNECTING to CHECK_YOUR_INTERNET, whose next step is null. The
 * constants are declared last-to-first so each one can name a successor that already exists. The
 * timeouts from CONNECTING onward add up to 1+2+2+5+5+10+40 = 65.
 */
package ru.pelraro.auth.request;

import javax.annotation.Nullable;

import ru.pelraro.auth.R;

public enum ProgressStep {

	CHECK_YOUR_INTERNET(40, R.string.check_your_internet, null),

	SOMETHING_GO_WRONG(10, R.string.something_go_wrong, CHECK_YOUR_INTERNET),

	STILL_WAITING_SERVER(5, R.string.still_waiting_server, SOMETHING_GO_WRONG),

	WAITING_SERVER(5, R.string.waiting_server, STILL_WAITING_SERVER),

	STILL_CHECKING(2, R.string.still_checking, WAITING_SERVER),

	CHECK_CREDENTIALS(2, R.string.check_credentials, STILL_CHECKING),

	CONNECTING(1, R.string.connecting, CHECK_CREDENTIALS);

	private int mTimeout;

	private int mStrRes;

	private ProgressStep mNextStep;

	ProgressStep(int timeout, int strRes, ProgressStep nextStep) {
		mTimeout = timeout;
		mStrRes = strRes;
		mNextStep = nextStep;
	}

	public int getTimeout() {
		return mTimeout;
	}


	public int getStrRes() {
		return mStrRes;
	}

	/**
	 * Null only for CHECK_YOUR_INTERNET, which ends the chain.
	 */
	@Nullable
	public ProgressStep getNextStep() {
		return mNextStep;
	}
}
