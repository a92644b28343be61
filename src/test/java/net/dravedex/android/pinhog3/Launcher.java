/*
 * Runs the app once in a test method: it starts PinServer, launches the package's launch activity
 * through Robolectric, and drives Host until the app is quiet and the grid has pins. It then
 * prints the channel bar, the grid's pins and the activities the app asked to start, and writes a
 * screenshot of the window.
 */
package net.dravedex.android.pinhog3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.dravedex.android.pinhog3.util.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pinserver.PinServer;

/**
 * The start command (README): runs the app as its users run it, with this class as the Android
 * host. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Launcher {

	@Test
	public void start() throws Exception {
		PinServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();

		GridView grid = activity.findViewById(R.id.gridView1);
		// The result is ignored, so after the 60 s limit the listing still prints whatever the
		// grid holds.
		Host.runUntil(() -> Host.quiet() && grid.getCount() > 0, 60000);

		System.out.println("Channels:");
		LinearLayout bar = activity.findViewById(R.id.llChannelList);
		for (int i = 0; i < bar.getChildCount(); i++) {
			TextView name = (TextView) bar.getChildAt(i);
			// A disabled name gets a star; the app's bar disables the selected channel.
			System.out.println((name.isEnabled() ? "  " : "* ") + name.getText());
		}
		System.out.println("Pins in the grid:");
		for (int i = 0; i < grid.getCount(); i++) {
			Article pin = (Article) grid.getItemAtPosition(i);
			System.out.println("  " + pin.getTitle() + " (" + pin.getFeedName() + ")");
		}
		System.out.println("Screens the app asked to open:");
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null)
			System.out.println("  " + next);

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, set by the qualifiers; native graphics
		// mode makes draw fill real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target must exist or FileOutputStream
		// fails.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
