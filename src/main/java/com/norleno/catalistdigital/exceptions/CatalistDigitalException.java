/*
 * Checked exception type for the app. Each constructor forwards its message and cause to
 * Exception, and the four-argument form takes suppression and stack-trace flags but passes only
 * the message and cause.
 */
package com.norleno.catalistdigital.exceptions;

public class CatalistDigitalException extends Exception {

	public CatalistDigitalException() {
		super();
	}

	public CatalistDigitalException(String detailMessage) {
		super(detailMessage);
	}

	public CatalistDigitalException(Throwable throwable) {
		super(throwable);
	}

	public CatalistDigitalException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CatalistDigitalException(String detailMessage, Throwable throwable,
			boolean enableSuppression, boolean writableStackTrace) {
		super(detailMessage, throwable);
	}

}
