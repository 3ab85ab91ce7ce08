/*
 * Stand-in for the Facebook SDK 3 sign-in service, which can't be had here: the states a session
 * goes through.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED
}
