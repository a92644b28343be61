package net.dravedex.android.pinhog3.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import net.dravedex.android.pinhog3.R;
import net.dravedex.android.pinhog3.RssActivity;

/**
 * The Class RSSActivityScreenOnService.
 */
public class RSSActivityScreenOnService extends Service {

    /** The screen on receiver. */
    ScreenOnReceiver screenOnReceiver;
    
	/** The shared prefs. */
	SharedPreferences sharedPrefs;
	
	/** The sens manager. */
	private SensorManager sensManager = null;
    
    /** The accs. */
    float[] accs = new float[3];
    
	/** The SHAKETHRESHOLD. */
    private static int SHAKETHRESHOLD = 15;
	
    /** The SENSORTIMEOUT. */
	private static int SENSORTIMEOUT = 5 * 60 * 1000;

	/** The tot acc. */
	 double totAcc = 0;
	
	/** The just switched. */
	private boolean justSwitched = false;

	/** The just switched handler. */
	Handler justSwitchedHandler = new Handler();
	
	/** The just switched runnable. */
	Runnable justSwitchedRunnable = new Runnable() { 
		@Override 
		public void run() { 
			// reset state. 
			justSwitched = false;
	    }
	};
	
	/** The timeout handler. */
	Handler timeoutHandler = new Handler();
		
	/** The timeout runnable. */
	Runnable timeoutRunnable = new Runnable() { 
		// This runs SENSORTIMEOUT (5 * 60 * 1000 = 300000 ms, five minutes) after the last
		// screen-on, so the accelerometer is not left running indefinitely.
		@Override 
		public void run() { 
			// Timeout elapsed, stop listening to sensor.
			sensManager.unregisterListener(mySensorListener);
			
	    }
	};	
    
    /** The my sensor listener. */
    private final SensorEventListener mySensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
	            accs = event.values;
	            // Subtracting STANDARD_GRAVITY makes a device at rest read about 0. For example,
	            // readings (0, 0, 24.81) give 24.81 - 9.81 = 15.0, which does not pass the default
	            // threshold of 15 because the test is strictly greater.
	            totAcc = Math.sqrt(accs[0]*accs[0] + accs[1]*accs[1] + accs[2]*accs[2]) - SensorManager.STANDARD_GRAVITY;
	            // justSwitched blocks repeated launches from one shake. It is reset only on the
	            // next SCREEN_ON.
	            if(totAcc>SHAKETHRESHOLD && !justSwitched) {
	            	justSwitched = true;
	            	// The listener is removed as soon as the activity is launched, so later events
	            	// during the same shake are ignored.
	            	sensManager.unregisterListener(mySensorListener);
					Intent newIntent = new Intent(getApplication(), RssActivity.class);					
					// NEW_TASK is required to start an activity from a service context. CLEAR_TOP
					// and SINGLE_TOP bring an existing RssActivity to the front instead of
					// stacking new copies.
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);					
					getApplication().startActivity(newIntent);					
	            }
	        }
 
	        public void onAccuracyChanged(Sensor sensor, int accuracy) {}// Not needed.
	    };

		/**
		 * Android lifecycle when the service is called.
		 */
		public void onCreate()
		{
			super.onCreate();

			// Register for appropriate intents, and initialize receiver.			
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			// USER_PRESENT stops shake detection as well, because once the device is unlocked it
			// is no longer needed.
			intentFilter.addAction(Intent.ACTION_USER_PRESENT);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			
			screenOnReceiver = new ScreenOnReceiver();
			registerReceiver(screenOnReceiver, intentFilter);
			
			sensManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			
			// Restore preferences.
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		}
		
		
		/**
		 * Android lifecycle when the service is stopped.
		 */
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			
			// Unregister the receiver.
			unregisterReceiver(screenOnReceiver);
			sensManager.unregisterListener(mySensorListener);
		}
		
		
	    /* (non-Javadoc)
	     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	     */
	    public int onStartCommand(Intent intent, int flags, int startId) {
		    // Restore the shake threshold, in case it was changed.
			SHAKETHRESHOLD = Integer.valueOf(
					sharedPrefs.getString(getResources().getString(R.string.PREF_LSB_SHAKE_INTENSITY), String.valueOf(SHAKETHRESHOLD)
							));
		    // With START_STICKY the system may restart the service with a null intent; that is
		    // harmless here because the intent is not read.
		    return START_STICKY;
	    }
 
		
		@Override
		public IBinder onBind(Intent i)
		{
			return null;
		}

		/**
		 * The ScreenOnReceiver class.
		 */
		public class ScreenOnReceiver extends BroadcastReceiver
		{

			/**
			 * On receive registers the listener when the screen
			 * turns on.
			 *
			 * @param context the context
			 * @param intent the intent
			 */
			@Override
			public void onReceive(Context context, Intent intent)
			{	
				// Register the appropriate listener depending on the intent.								
				if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
				{
					justSwitched = false;
					sensManager.registerListener(mySensorListener, 
							sensManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),						
							SensorManager.SENSOR_DELAY_GAME);	

					// Stop listening to sensor after timeout elapsed.
					timeoutHandler.removeCallbacks(timeoutRunnable);
					// Removing the pending callback first makes each screen-on restart the
					// five-minute window instead of stacking several timeouts.
					timeoutHandler.postDelayed(timeoutRunnable, SENSORTIMEOUT);			

				}
				else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals(Intent.ACTION_USER_PRESENT))
				{		
					// Screen turned off, stop listening to sensor.
					sensManager.unregisterListener(mySensorListener);
				}		
			}			
		}

}
