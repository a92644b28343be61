/*
 * Holds device, layout, country and image-sizing state in static fields shared across the app.
 * Each check method computes a flag from the build, the display or the saved preferences and
 * stores it, while the matching get method only reads the stored value, so a check must run before
 * its getter reflects the device. setCountryCodeAndChannels loads the country codes and
 * per-channel flags once from an asset file, until resetCountryCode clears its guard.
 * decodeSampledBitmapFromFile sizes images from screenWidth and screenWidthScale, set by
 * checkIfLargeScreen, and from sampleRateMult, set by setSampleRateMultiplier. writeLoadedArticles
 * and getLoadedArticles store and read article ids as text in internal storage.
 */
package net.dravedex.android.pinhog3.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.StringTokenizer;

import net.dravedex.android.pinhog3.R;

public class Utilities {

	public enum Market {
		AndroidMarket, AmazonMarket, BarnesMarket
	}

	public static final String LOADEDARTICLESFILE = "loadedarticles.txt";
	public static final String COUNTRYCHANNELSFILE = "countrychannels.txt";

	/**
	 * Null until setSharedPrefs runs; the methods that read this field call setSharedPrefs first.
	 */
	private static SharedPreferences sharedPrefs;

	// device and layout flags
	private static boolean isKindle = false;
	private static boolean isNook = false;
	private static boolean isNookStorage = false;
	private static boolean isLargeScaling = false;
	private static boolean isLargeScreen = false;
	private static boolean isGridLayout = false;
	private static boolean isCountryCodeSet = false;
	private static boolean isXLargeScreen = false;

	/**
	 * Defaults used until checkIfLargeScreen and setSampleRateMultiplier overwrite them; with
	 * these values the decode target width is 200 / 2 = 100 pixels.
	 */
	private static int screenWidth = 200;
	private static int sampleRateMult = 1;
	private static int screenWidthScale = 2;

	private static String countryCodeISO = "US";
	private static String countryCodeGoogle = "us";

	// default country values
	public static final String HOMECOUNTRYCODEISO = "US";
	public static final String HOMECOUNTRYCODEGOOGLE = "us";

	/**
	 * Parallel lists: index i of the channel names (the asset file's header) pairs with index i of
	 * the integer flags of the matched country row.
	 */
	private static ArrayList<String> countryChannelNames = new ArrayList<String>();
	private static ArrayList<Integer> isSpecificChannel = new ArrayList<Integer>();

	/**
	 * Linear scan returning the first index whose element equals channel, or -1 when absent; a
	 * null element throws NullPointerException because equals is called on it.
	 */
	public static int searchStringArray(String[] channels, String channel) {
		int ctr = 0;
		int posit = -1;

		while (ctr < channels.length) {
			if (channels[ctr].equals(channel)) {
				posit = ctr;
				break;
			}
			ctr++;
		}
		return posit;
	}

	public static int searchStringArray(ArrayList<String> channels,
			String channel) {
		int ctr = 0;
		int posit = -1;

		while (ctr < channels.size()) {
			if (channels.get(ctr).equals(channel)) {
				posit = ctr;
				break;
			}
			ctr++;
		}
		return posit;
	}

	/**
	 * Reads the string's bytes in the platform charset as one signed big-endian integer, so
	 * leading zero bytes are dropped and a first byte of 0x80 or more prints with a minus sign.
	 */
	public static String toHex(String arg) {
		return String.format("%x", new BigInteger(arg.getBytes()));
	}

	/**
	 * mkdirs results are ignored, so the returned external directory may not exist if creation
	 * failed.
	 */
	public static File getStorageDir(Context context, boolean isInternal) {
		File dir;
		if (isInternal) {
			dir = context.getFilesDir();
		} else {
			if (getIsNookStorage()) {
				dir = new File("/mnt/media/pinhog");
				dir.mkdirs();
			} else {
				dir = new File(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/pinhog");
				dir.mkdirs();
			}

		}
		return dir;
	}

	public static Market getMarket() {
		return Market.AndroidMarket;
	}

	/**
	 * This method and checkIfNook always store false, so the Kindle and Nook terms in the
	 * special-device checks are currently always false.
	 */
	public static boolean checkIfKindle() {
		isKindle = false;
		return isKindle;
	}

	public static boolean getIsKindle() {
		return isKindle;
	}

	public static boolean checkIfNook() {

		isNook = false;
		return isNook;
	}

	public static boolean getIsNook() {
		return isNook;
	}

	public static boolean checkIfNookStorage() {
		// Case-sensitive substring match on the build's product name.
		if (Build.PRODUCT.contains("NOOK")) {
			isNookStorage = true;
		} else {
			isNookStorage = false;
		}
		return isNookStorage;
	}

	public static boolean getIsNookStorage() {
		return isNookStorage;
	}

	public static boolean checkIfLargeScaling(Context context) {
		// check preferences from saved user settings
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		// The key comes from a string resource and an unset value reads as "normal", so only the
		// exact value "large" turns scaling on.
		if (sharedPrefs
				.getString(
						context.getResources().getString(
								R.string.PREF_SCALING_OPTION), "normal")
				.equals("large")) {
			isLargeScaling = true;
		} else {
			isLargeScaling = false;
		}

		return isLargeScaling;
	}

	public static boolean getIsLargeScaling() {
		return isLargeScaling;
	}

	/*
	 * design for Kindle and Nook N tablets and NV (Nook color)
	 */
	public static boolean checkIfSpecialDevice() {
		checkIfKindle();
		checkIfNook();
		checkIfNookStorage();

		// Nook counts only below Honeycomb (API 11); the Nook storage flag is refreshed here but
		// does not affect the result.
		return getIsKindle() || (getIsNook() && !isHoneyCombOrUp());
	}

	public static boolean getIsSpecialDevice() {
		return getIsKindle() || (getIsNook() && !isHoneyCombOrUp());
	}

	public static boolean checkScalingOrSpecialDevice(Context context) {
		checkIfKindle();
		checkIfNook();
		checkIfNookStorage();
		checkIfLargeScaling(context);

		// Unlike checkIfSpecialDevice this also rereads the scaling preference;
		// getScalingOrSpecialDevice just reads the flags, so it stays false until this or
		// checkIfLargeScaling has run.
		return isLargeScaling || ((isKindle || isNook) && !isHoneyCombOrUp());
	}

	public static boolean getScalingOrSpecialDevice() {
		return isLargeScaling || ((isKindle || isNook) && !isHoneyCombOrUp());
	}

	public static boolean isHoneyCombOrUp() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isEclairOrLess() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean checkIfLargeScreen(Context context) {

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();

		Display fullDispHeight = wm.getDefaultDisplay();
		fullDispHeight.getMetrics(dm);
		// Shortest side in density-independent pixels, so rotation does not change it: 720x1280 px
		// at density 2.0 gives 360.
		double minWH = Math.min(dm.widthPixels, dm.heightPixels);

		screenWidth = (int) (minWH / dm.density);

		// calculated rounded screen diameter in inches
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		Log.i("Screen inches", String.valueOf(screenInches));

		if (screenInches >= 6.5) {
			isLargeScreen = true;
		} else {
			isLargeScreen = false;
		}

		if (screenInches >= 8.5) {
			isXLargeScreen = true;
			screenWidthScale = 3;
		} else {
			isXLargeScreen = false;
			screenWidthScale = 2;
		}

		return isLargeScreen;
	}

	public static boolean getIsLargeScreen() {
		return isLargeScreen;
	}

	public static boolean getIsXLargeScreen() {
		return isXLargeScreen;
	}

	// Set checkbox for Grid layout here (By default its disabled)
	public static boolean checkIfGridLayout(Context context) {
		// check preferences from saved user settings
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPrefs.getBoolean(
				context.getResources().getString(
						R.string.PREF_ENABLE_GRID_LAYOUT), false)) {
			isGridLayout = true;
		} else {
			isGridLayout = false;
		}

		return isGridLayout;
	}

	public static boolean getIsGridLayout() {
		return isGridLayout;
	}

	/*
	 * Gets local country using parameters provided by local device. If not
	 * supported in channels, defaults to US
	 */
	public static void setCountryCodeAndChannels(Context context) {
		// only run method if country code has not been set
		if (!isCountryCodeSet) {
			setSharedPrefs(context);

			String targetCountryCodeISO = context.getResources()
					.getConfiguration().locale.getCountry();

			// A null locale country falls back to US.
			if (targetCountryCodeISO == null) {
				targetCountryCodeISO = Utilities.HOMECOUNTRYCODEISO;

			}

			// check user option to see if manually using different region
			boolean enableManualCountryRegion = sharedPrefs.getBoolean(
					context.getResources().getString(
							R.string.PREF_MANUAL_GNEWS_REGIONAL), false);

			// When the manual-region preference is on, the stored ISO code replaces the locale's
			// code.
			if (enableManualCountryRegion) {
				targetCountryCodeISO = sharedPrefs.getString(context
						.getResources()
						.getString(R.string.PREF_COUNTRY_CODE_ISO),
						Utilities.HOMECOUNTRYCODEISO);
			}

			// US is base country so there is no need to read the
			// country-channels file
			if (targetCountryCodeISO.equals("US")) {
				countryCodeISO = "US";
				countryCodeGoogle = "us";
				// The channel lists are not read for US, and those of an earlier region are
				// cleared, so every channel lookup returns false.
				countryChannelNames.clear();
				isSpecificChannel.clear();
				isCountryCodeSet = true;

			} else {

				// if other than US, get codes from country-channels file
				try {
					boolean isCountryCodeFound = false;
					countryChannelNames.clear();
					isSpecificChannel.clear();

					// Asset format: first line holds tab-separated channel names; each later line
					// holds an ISO code, a Google code, then one integer flag per channel.
					InputStream fis = context.getResources().getAssets()
							.open(Utilities.COUNTRYCHANNELSFILE);
					InputStreamReader inputReader = new InputStreamReader(fis);
					BufferedReader buffReader = new BufferedReader(inputReader);
					String lineStr;
					StringTokenizer strTokens;
					// get headers
					lineStr = buffReader.readLine();

					if (lineStr != null) {
						strTokens = new StringTokenizer(lineStr, "\t");

						while (strTokens.hasMoreTokens()) {
							countryChannelNames.add(strTokens.nextToken());
						}
					}

					// get content
					do {
						lineStr = buffReader.readLine();
						if (lineStr != null) {
							strTokens = new StringTokenizer(lineStr, "\t");
							// A row with fewer than two tokens throws NoSuchElementException and a
							// non-numeric flag throws NumberFormatException; both land in the
							// catch, which restores the US defaults.
							countryCodeISO = strTokens.nextToken();
							countryCodeGoogle = strTokens.nextToken();
							// keep only the flags of the current row
							isSpecificChannel.clear();
							while (strTokens.hasMoreTokens()) {
								isSpecificChannel.add(Integer
										.valueOf(strTokens.nextToken()));
							}

							// Breaking here keeps this row's codes and flags; without a match the
							// loop ends holding the last row, which the not-found branch then
							// discards.
							if (countryCodeISO.equals(targetCountryCodeISO)) {
								isCountryCodeFound = true;
								break;
							}
						} else {
							break;
						}
					} while (true);

					fis.close();

					// If not found, set to defaults, with no channel lists as for US
					if (!isCountryCodeFound) {
						countryCodeISO = Utilities.HOMECOUNTRYCODEISO;
						countryCodeGoogle = Utilities.HOMECOUNTRYCODEGOOGLE;
						countryChannelNames.clear();
						isSpecificChannel.clear();
					}
				} catch (Exception e) {
					// default to US if any errors
					countryCodeISO = Utilities.HOMECOUNTRYCODEISO;
					countryCodeGoogle = Utilities.HOMECOUNTRYCODEGOOGLE;
					countryChannelNames.clear();
					isSpecificChannel.clear();
					e.printStackTrace();
				}

				// Set even after a fallback to US, so a failed or unmatched read is not retried
				// until resetCountryCode.
				isCountryCodeSet = true;
			}
		}
	}

	public static String getCountryCodeGoogle() {
		return countryCodeGoogle;
	}

	/*
	 * Check if the channel supports country Google specific news
	 */
	public static boolean getIsCountrySpecificChannel(String channelNameCheck) {
		// The matched row must carry a flag for every header name at or before the found position,
		// or the get below throws IndexOutOfBoundsException.
		int chnlPosition = searchStringArray(countryChannelNames,
				channelNameCheck);
		if (chnlPosition == -1) {
			return false;
		} else if (isSpecificChannel.get(chnlPosition) == 1) {
			return true;
		} else {
			return false;
		}
	}

	public static void resetCountryCode() {
		isCountryCodeSet = false;
	}

	public static void setSharedPrefs(Context context) {
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static Bitmap decodeSampledBitmapFromFile(File imgFile) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

		// Calculate inSampleSize
		// setting to nearest reasonable multiple based on equipment (device)
		options.inSampleSize = Math.round((float) options.outWidth
				/ (screenWidth / screenWidthScale));

		// scale if needed based on system
		int tempSampleSize = 2;
		// Values above 2 are raised to the next power of two: for 9 the loop tries 4, 8, then 16
		// and stops at 16; 0, 1 and 2 are kept as computed.
		if (options.inSampleSize > tempSampleSize) {
			int powOf2 = 2;
			while (options.inSampleSize > tempSampleSize) {
				tempSampleSize = (int) Math.pow(2, powOf2);
				powOf2++;
			}
			options.inSampleSize = tempSampleSize;
		}

		// use user preferences for sample size
		options.inSampleSize = options.inSampleSize * sampleRateMult;
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap mBitmap = null;

		// decodeFile returns null when the file cannot be decoded, and an OutOfMemoryError is
		// caught and also yields null, so callers must handle a null bitmap.
		try {
			mBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),
					options);
		} catch (OutOfMemoryError o) {
			o.printStackTrace();
		}

		return mBitmap;
	}

	public static void setSampleRateMultiplier(Context context) {
		setSharedPrefs(context);

		// The preference is stored as a string; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		sampleRateMult = Integer.valueOf(sharedPrefs.getString(
				context.getResources().getString(R.string.PREF_IMAGE_SCALING),
				"1"));
	}

	// returns a scaled image width
	public static int getImageWidth(String imagePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		// Compares a pixel width with screenWidth, which is in density-independent pixels.
		return Math.min(options.outWidth, screenWidth);
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static void writeLoadedArticles(Context context,
			ArrayList<Article> items) {

		OutputStream fos = null;
		try {
			File newDirectory = getStorageDir(context, true);
			File fileToDelete = new File(newDirectory, LOADEDARTICLESFILE);
			// Opened without append, so each call replaces the whole list with one article id per
			// line, the format getLoadedArticles reads back.
			fos = new FileOutputStream(fileToDelete, false);
			String fileBuffer = "";

			for (int i = 0; i < items.size(); i++) {
				fileBuffer = String.valueOf(items.get(i).getArticleId()) + "\n";
				fos.write(fileBuffer.getBytes());

			}
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Returns null both when the file is absent and on a read error, and an empty array for an
	 * empty file, so callers cannot tell those first two cases apart.
	 */
	public static String[] getLoadedArticles(Context context) {
		InputStream fis = null;
		try {
			File newDirectory = getStorageDir(context, true);
			File readFile = new File(newDirectory, LOADEDARTICLESFILE);
			if (readFile.exists()) {
				fis = new FileInputStream(readFile);
				InputStreamReader inputReader = new InputStreamReader(fis);
				BufferedReader buffReader = new BufferedReader(inputReader);
				ArrayList<String> loadedArticlesTmp = new ArrayList<String>();
				String lineStr;

				do {
					lineStr = buffReader.readLine();
					if (lineStr != null) {
						loadedArticlesTmp.add(lineStr);
					} else {
						break;
					}
				} while (true);

				fis.close();

				String[] loadedArticles = new String[loadedArticlesTmp.size()];
				for (int i = 0; i < loadedArticles.length; i++) {
					loadedArticles[i] = loadedArticlesTmp.get(i);
				}

				return loadedArticles;
			} else {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the package's info, or null when the name is not installed.
	 */
	public static PackageInfo appInstalledOrNot(Context context,String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo app_installed = null;
        try{
        	app_installed = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        }catch (PackageManager.NameNotFoundException e){
        }
        return app_installed;
    }
}
