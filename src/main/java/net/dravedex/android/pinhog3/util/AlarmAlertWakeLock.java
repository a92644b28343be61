package net.dravedex.android.pinhog3.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Holds one CPU wake lock and one Wi-Fi lock for the whole process. Each acquire does nothing
 * while its lock is already held, and each release does nothing when none is held.
 */
public class AlarmAlertWakeLock {
	private static PowerManager.WakeLock sCpuWakeLock;
	private static WifiManager.WifiLock sWifiWakeLock;
	private static int wifiPolicy = Settings.System.WIFI_SLEEP_POLICY_DEFAULT;

	public static void acquireCPUWakeLock(Context context) {
		if (sCpuWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pinhogWakeLock");
			sCpuWakeLock.acquire();
		}

	}

	public static void acquireWiFiWakeLock(Context context, ContentResolver cr) {
		if (sWifiWakeLock == null) {
			// The current sleep policy is saved before it is forced to NEVER, so that
			// releaseWifiWakeLock can put it back. While the lock is held, the saved policy stays.
			getWifiSleepPolicy(cr);
			Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY,
					Settings.System.WIFI_SLEEP_POLICY_NEVER);
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			sWifiWakeLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "pinhogWifiLock");
			sWifiWakeLock.acquire();
		}

	}

	public static void releaseCPUWakeLock() {
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}

	}

	public static void releaseWifiWakeLock(ContentResolver cr) {
		if (sWifiWakeLock != null) {
			sWifiWakeLock.release();
			sWifiWakeLock = null;
			// Restores the policy saved when the lock was acquired.
			Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, wifiPolicy);
		}
	}

	public static void getWifiSleepPolicy(ContentResolver cr) {
		try {
			wifiPolicy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e) {
			// When the setting is absent, the default policy is what will later be restored.
			wifiPolicy = Settings.System.WIFI_SLEEP_POLICY_DEFAULT;
			e.printStackTrace();
		}
	}
}
