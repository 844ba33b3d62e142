/*
 * Typed failure statuses for authentication commands, so a caller can tell failure kinds apart by
 * the status class and read the attached payload. All of them except ERROR_WITH_STATUS_CODE extend
 * CommandStatus.ERROR, directly or through another class here, with the payload type fixed by the
 * generic argument. Some form small hierarchies, so an instanceof check on the parent also matches
 * its subclasses.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.auth.DoregistrationParameter;
import ru.pelraro.auth.request.SendSmsCode;

public class AuthCommandStatus {
	public static class CODE_ERROR<V> extends CommandStatus.ERROR<V> {

		public CODE_ERROR(V value) {
			super(value);
		}
	}
	
	/**
	 * Because this extends SEND_SMS_ERROR, a check for SEND_SMS_ERROR also matches it. A handler
	 * that needs the rate limit must test for this class first.
	 */
	public static class ERROR_RATE_LIMIT extends SEND_SMS_ERROR {
		
		private final SendSmsCode.RateLimit limit;
		
		public ERROR_RATE_LIMIT(SendSmsCode.SendSmsError value, SendSmsCode.RateLimit limit) {
			super(value);
			this.limit = limit;
		}
		
		public SendSmsCode.RateLimit getLimit() {
			return limit;
		}
	}
	
	public static class SEND_SMS_ERROR extends CommandStatus.ERROR<SendSmsCode.SendSmsError> {

		public SEND_SMS_ERROR(SendSmsCode.SendSmsError value) {
			super(value);
		}
	}
	
	/**
	 * Shares its simple name with the parent in CommandStatus. Inside this file the bare name
	 * means this class, so the parent has to be written in full. It adds a free-form message
	 * beside the numeric status code.
	 */
	public static class ERROR_WITH_STATUS_CODE extends CommandStatus.ERROR_WITH_STATUS_CODE {
		
		private final String message;
		
		public ERROR_WITH_STATUS_CODE(int statusCode, String message) {
			super(statusCode);
			this.message = message;
		}
		
		public String getMessage() {
			return message;
		}
	}
	
	public static class ERROR_INVALID_LOGIN extends CommandStatus.ERROR<String> {

		public ERROR_INVALID_LOGIN(String value) {
			super(value);
		}
		
		/**
		 * The no-argument form stores a null value, so readers of the payload must allow for null.
		 */
		public ERROR_INVALID_LOGIN() {
			super(null);
		}
	}
	
	/**
	 * Base for the provider-specific variants below. A check for OAUTH_REQUIRED matches all three
	 * classes.
	 */
	public static class OAUTH_REQUIRED extends CommandStatus.ERROR<String> {

		public OAUTH_REQUIRED(String value) {
			super(value);
		}		
	}

    public static class OAUTH_YAHOO_REQUIRED extends OAUTH_REQUIRED {

        public OAUTH_YAHOO_REQUIRED(String value) {
            super(value);
        }
    }

    public static class OAUTH_OUTLOOK_REQUIRED extends OAUTH_REQUIRED {

        public OAUTH_OUTLOOK_REQUIRED(String value) {
            super(value);
        }
    }
	
	public static class MAIL_SERVER_SETTINGS_REQUIRED<V> extends CommandStatus.ERROR<V> {

		public MAIL_SERVER_SETTINGS_REQUIRED(V value) {
			super(value);
		}
	}
	
	/**
	 * The payload type is Void and the constructor passes null, so there is never a value to read.
	 */
	public static class MRIM_DISABLED extends CommandStatus.ERROR<Void> {

		public MRIM_DISABLED() {
			super(null);
		}
	}

	public static class MAIL_SECOND_STEP_REQUIRED extends CommandStatus.ERROR<MAIL_SECOND_STEP_REQUIRED.SecondStepData> {

		public MAIL_SECOND_STEP_REQUIRED(SecondStepData value) {
			super(value);
		}

		/**
		 * Holds two strings exactly as given. Nothing checks them for null or emptiness.
		 */
		public static class SecondStepData {
			private final String first;
			private final String second;

			public SecondStepData(String first, String second) {
				this.first = first;
				this.second = second;
			}

			public String getFirst() {
				return first;
			}

			public String getSecond() {
				return second;
			}
		}
		
	}

    public static class EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED extends CommandStatus.ERROR<DoregistrationParameter> {
        public EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED(DoregistrationParameter value) {
            super(value);
        }
    }
	
	public static class CAPTCHA<V> extends CommandStatus.ERROR<V> {

		public CAPTCHA(V value) {
			super(value);
		}
	}
	
}
