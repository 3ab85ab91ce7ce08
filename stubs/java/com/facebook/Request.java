/*
 * Stand-in for the Facebook SDK 3 sign-in service, which can't be had here: a status update that
 * completes on the main thread without an error. Only the members the app calls.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class Request {
	private final Callback mCallback;

	public interface Callback {
		void onCompleted(Response response);
	}

	private Request(Callback callback) {
		mCallback = callback;
	}

	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		return new Request(callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null)
					mCallback.onCompleted(new Response(null));
			}
		});
	}
}
