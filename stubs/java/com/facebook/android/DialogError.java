/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.DialogError (not served by any
 * package registry): the error a dialog listener receives.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;
}
