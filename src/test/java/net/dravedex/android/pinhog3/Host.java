/*
 * Acts as the Android system for a Robolectric app. It turns the service starts the app has queued
 * into created and started services, destroys services that stopped themselves, and runs the
 * paused main looper while AsyncTask work runs on real pool threads. All state is static: running
 * maps a service class name to its controller, and application records which Robolectric
 * application that map belongs to. runUntil repeats start, idle and destroy until a condition
 * holds or time runs out, and quiet and runUntilIdle build an idle check on top of it.
 */
package net.dravedex.android.pinhog3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import net.dravedex.android.pinhog3.service.RSSReaderService;

/**
 * Plays the Android host's part for tests and the launcher: it creates and starts the services
 * the app asks for, destroys those that stop themselves, and runs the main looper while the app's
 * background tasks work on their own threads.
 */
public final class Host {

	/**
	 * Keyed by class name, so a second start of a live service only sends another onStartCommand,
	 * while onCreate runs once.
	 */
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Incremented before each start, so the first id is 1; nothing here resets it.
	 */
	private static int startId = 0;
	private static Object application = null;

	private Host() {
	}

	/** Starts each service the app asked for since the last call; returns how many. */
	@SuppressWarnings("unchecked")
	public static int startRequestedServices() {
		if (application != RuntimeEnvironment.getApplication()) {
			// each test gets a new application: the last one's services are gone
			running.clear();
			application = RuntimeEnvironment.getApplication();
		}
		int started = 0;
		Intent intent;
		// Each intent taken is removed from the shadow queue, so a service started twice gets two
		// start commands.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			try {
				if (controller == null) {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					running.put(name, controller);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Every queued intent, new or repeated, reaches onStartCommand with flags 0 and a
			// fresh id.
			controller.withIntent(intent).startCommand(0, ++startId);
			started++;
		}
		return started;
	}

	/** Destroys the services that called stopSelf, as the system would. */
	public static void destroyStoppedServices() {
		// removeIf on the values view also drops the map entries, so a destroyed service is built
		// anew on its next start.
		running.values().removeIf(c -> {
			if (!shadowOf(c.get()).isStoppedBySelf())
				return false;
			c.destroy();
			return true;
		});
	}

	/** The running instance of a service class, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = running.get(cls.getName());
		return c == null ? null : (T) c.get();
	}

	/** Runs the host until the condition holds; false when the time runs out first. */
	public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// Order matters: queued services start, due looper messages run, then self-stopped
			// services go, all before done is polled.
			startRequestedServices();
			shadowOf(Looper.getMainLooper()).idle();
			destroyStoppedServices();
			if (done.getAsBoolean())
				return true;
			// The condition is checked before the deadline, so even with a timeout of 0 one full
			// round runs.
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Keeps the interrupt visible to the caller and reports failure.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/**
	 * A new process for a new test: the app's static run flags start cleared, as in a fresh VM
	 * (Robolectric keeps static fields between tests, and a task of the last test may have set one).
	 */
	public static void newProcess() {
		RssActivity.isLoading = false;
		RssActivity.isCheckingImages = false;
		RssActivity.isMissedLoading = false;
		RSSReaderService.isRefreshing = false;
		RSSReaderService.isLoadingImages = false;
		RSSReaderService.isRefreshCancelled = false;
		try {
			// Each entry is a class path below the app package and a field name, split at the last
			// dot: service.RSSReaderService.isLoadingArticles gives class
			// net.dravedex.android.pinhog3.service.RSSReaderService and field isLoadingArticles.
			for (String flag : new String[] { "RssActivity.isChannelChanged", "service.RSSReaderService.isLoadingArticles" }) {
				int dot = flag.lastIndexOf('.');
				java.lang.reflect.Field field = Class.forName("net.dravedex.android.pinhog3." + flag.substring(0, dot))
						.getDeclaredField(flag.substring(dot + 1));
				field.setAccessible(true);
				// A null target works because the fields are static; a missing class or field
				// fails the test.
				field.setBoolean(null, false);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** No service waits to start, no refresh or task runs, no message is due. */
	public static boolean quiet() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Not a pure check: queued services are started by it, and the result is then false.
		return startRequestedServices() == 0 && !RSSReaderService.isRefreshing && !RssActivity.isLoading && !RssActivity.isCheckingImages
				&& pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Runs the host until the app is quiet twice in a row: a task handed to a waking thread counts nowhere. */
	public static boolean runUntilIdle(long timeoutMillis) {
		return runUntil(() -> {
			if (!quiet())
				return false;
			try {
				// The pause lets a task just handed to a pool thread show in the active count
				// before the second check.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
			return quiet();
		}, timeoutMillis);
	}
}
