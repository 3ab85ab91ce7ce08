/*
 * Stand-in for the Facebook SDK 3 sign-in service, which can't be had here: a request's error.
 */
package com.facebook;

public class FacebookRequestError {
	private final String mErrorMessage;

	public FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
