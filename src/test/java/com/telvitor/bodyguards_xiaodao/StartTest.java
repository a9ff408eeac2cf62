/*
 * Walks the app's launch path under Robolectric. It resolves the launcher intent, lets
 * WelcomeActivity's timed hand-over run, follows the intent it starts into MainActivity, and
 * checks that the connect tab is selected before drawing the window into a PNG. BluetoothService
 * binding is wired up first because MainActivity binds to it during setup.
 */
package com.telvitor.bodyguards_xiaodao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.telvitor.bodyguards_xiaodao.activity.MainActivity;
import com.telvitor.bodyguards_xiaodao.activity.WelcomeActivity;
import com.telvitor.bodyguards_xiaodao.service.BluetoothService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.ApiServer;

/**
 * The start, as Android runs it: the launcher intent opens WelcomeActivity, its splash passes into
 * MainActivity, which shows the connect tab. Prints the activity on screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherOpensMainActivityOnTheConnectTab() throws Exception {
		ApiServer.start();
		// Android creates BluetoothService when MainActivity binds it; Robolectric is told which binder to hand on.
		Application app = RuntimeEnvironment.getApplication();
		// Without this mapping, bindService from MainActivity would get no binder from
		// Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				Robolectric.setupService(BluetoothService.class).onBind(null));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// get(0) throws if the manifest declares no launcher activity for this package; the
		// assertion then pins it to WelcomeActivity.
		ResolveInfo info = app.getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		assertEquals(WelcomeActivity.class.getName(), info.activityInfo.name);

		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
		// Advances the main looper's clock by two seconds so that delayed splash messages run. If
		// the splash waits longer, getNextStartedActivity returns null and the next line throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// visible() attaches the window, so isShown reflects real visibility and the decor view
		// gets a measured size; idle() then runs work that was posted during setup.
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((RadioButton) main.findViewById(R.id.quitButton)).isChecked());
		assertTrue(main.findViewById(R.id.devicesListView_quit).isShown());

		System.out.println("on screen: " + main.getClass().getName());
		View screen = main.getWindow().getDecorView();
		// createBitmap fails on a zero width or height, so this depends on visible() having laid
		// out the decor view.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream fails if the target directory does not exist in the working directory.
		try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
