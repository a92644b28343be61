/*
 * Counts visible Activities in static state so that one analytics session spans them all. The
 * increment that starts from zero gets the tracker, starts a session with apiKey and turns on IP
 * anonymizing. The decrement that brings the count back to zero stops that session, so each
 * increment needs a matching decrement.
 */
package net.dravedex.android.pinhog3.util;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class GASessionManager {
	
	// How many Activities are currently visible.
    private static int activityCount = 0;
    private static GoogleAnalyticsTracker gaTracker = null;
    private static String apiKey = "UA-00000000-0";
	
   public static void setGATracker(Context appContext) {
    	gaTracker = GoogleAnalyticsTracker.getInstance();
    }

    public static void incrementActivityCount(Context activityContext) {
        if (activityCount == 0) {
            gaTracker = GoogleAnalyticsTracker.getInstance();
            gaTracker.startNewSession(apiKey, activityContext);
            gaTracker.setAnonymizeIp(true);
        }
        activityCount++;
    }

    public static void decrementActivityCount() {
        // Clamped at zero: an extra decrement leaves the count at 0 and calls stopSession again
        // instead of going negative.
        activityCount = Math.max(activityCount - 1, 0);
        if (activityCount == 0) {
        	gaTracker.stopSession();	        	
        }
    }    
    
    public static GoogleAnalyticsTracker getInstance() {
    	return gaTracker;
    }
}
