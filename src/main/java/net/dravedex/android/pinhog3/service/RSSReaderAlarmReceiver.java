/*
 * Dispatches incoming broadcasts by action, comparing without regard to case. The refresh alarm
 * starts RSSReaderService flagged as alarm-driven, the read-aloud alarm starts
 * RSSTextToSpeechService, and both first take a CPU wake lock. After boot,
 * RSSActivityScreenOnService starts only when the lockscreen bypass preference is on.
 */
package net.dravedex.android.pinhog3.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.dravedex.android.pinhog3.R;
import net.dravedex.android.pinhog3.util.AlarmAlertWakeLock;

/**
 * The RSSReaderAlarmReceiver class.
 */
public class RSSReaderAlarmReceiver extends BroadcastReceiver {
	public static final String ACTION_REFRESH_ARTICLES_ALARM = "net.dravedex.android.pinhog3.ACTION_REFRESH_ARTCILES_ALARM";

	public static final String ACTION_TEXTTOSPEECH_WAKE_ALARM = "net.dravedex.android.pinhog3.ACTION_TEXTTOSPEECH_WAKE_ALARM";

	public RSSReaderAlarmReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {		
		if (intent.getAction().equalsIgnoreCase(ACTION_REFRESH_ARTICLES_ALARM)) {
			AlarmAlertWakeLock.acquireCPUWakeLock(context);
			// The ISCALLEDFROMALARM extra lets RSSReaderService tell this start apart from other
			// starts.
			Intent i = new Intent(context, RSSReaderService.class);	
			// Inform that the service was called from the alarm receiver.			
			i.putExtra("ISCALLEDFROMALARM", true);
			context.startService(i);
		} else if (intent.getAction().equalsIgnoreCase(ACTION_TEXTTOSPEECH_WAKE_ALARM)) {
			// The read-aloud alarm starts RSSTextToSpeechService on the channel stored with the
			// alarm under ALARMCHANNEL; the service releases the CPU wake lock.
			AlarmAlertWakeLock.acquireCPUWakeLock(context);
			Intent i = new Intent(context, RSSTextToSpeechService.class);	
			// If no channel was ever stored under ALARMCHANNEL, the CHANNELNAME extra is null.
			i.putExtra("CHANNELNAME", context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE).getString("ALARMCHANNEL", null));
			context.startService(i);
		} else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {	
			final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults to false, so a missing preference leaves the screen-on service stopped
			// after boot.
			boolean enableLockscreenBypass = sharedPrefs.getBoolean(context.getResources().getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS),false);			
			if(enableLockscreenBypass){
				context.startService(new Intent(context, RSSActivityScreenOnService.class));
			}
		}
	}

}
