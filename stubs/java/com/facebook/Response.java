/*
 * Stand-in for the Facebook SDK 3 sign-in service, which can't be had here: a request's outcome.
 */
package com.facebook;

public class Response {
	private final FacebookRequestError mError;

	Response(FacebookRequestError error) {
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}
}
