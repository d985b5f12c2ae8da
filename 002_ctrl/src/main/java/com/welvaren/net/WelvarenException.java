package com.welvaren.net;

/**
 * A failed request to the sign-in service, or a failed sign-in, with its status code.
 */
public class WelvarenException extends Exception {
	private final int statusCode;

	public WelvarenException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
