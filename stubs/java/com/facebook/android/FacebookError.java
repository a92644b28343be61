/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.FacebookError (not served by any
 * package registry): the error a sign-in listener receives.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
