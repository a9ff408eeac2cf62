/*
 * Drives the dashboard navigation flow under Robolectric: a navigation click on MainActivity
 * starts MyNaviActivity, whose search button either toasts poi_not_insert for an empty destination
 * or starts an ACTION_VIEW geo intent, and whose back button finishes it. BluetoothService and an
 * enabled default adapter are set up before MainActivity is built.
 */
package com.telvitor.bodyguards_xiaodao.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.activity.MainActivity;
import com.telvitor.bodyguards_xiaodao.activity.MyNaviActivity;
import com.telvitor.bodyguards_xiaodao.service.BluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyNaviTest {

	@Test
	public void dashboardNaviHandsTheDestinationToTheMapApp() {
		// Android creates BluetoothService when MainActivity binds it
		Application app = RuntimeEnvironment.getApplication();
		// Registering this binder, taken from a service that went through Robolectric's setup,
		// means the bindService call made by MainActivity connects to a real BluetoothService
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				Robolectric.setupService(BluetoothService.class).onBind(null));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		Activity main = controller.get();
		((RadioButton) main.findViewById(R.id.mainButton)).setChecked(true);
		// Runs the main-looper messages posted by the radio check, so the tab switch is complete
		// before the navigation view is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.navigation_main).performClick();
		// getNextStartedActivity pops the recorded intent, so each start is seen once; the same
		// intent is then used to build MyNaviActivity as the system would.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(MyNaviActivity.class.getName(), opened.getComponent().getClassName());

		Activity navi = Robolectric.buildActivity(MyNaviActivity.class, opened).setup().get();
		navi.findViewById(R.id.my_navi_btn_search).performClick();
		assertEquals(navi.getString(R.string.poi_not_insert), ShadowToast.getTextOfLatestToast());
		// A null next intent shows the empty search produced only the toast and started nothing.
		assertEquals(null, shadowOf(navi).getNextStartedActivity());

		((EditText) navi.findViewById(R.id.my_navi_end_point)).setText(" 天安门 ");
		// The input is padded with spaces, and the expected query below has none, so the search
		// must trim it.
		navi.findViewById(R.id.my_navi_btn_search).performClick();
		Intent map = shadowOf(navi).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// Scheme plus scheme-specific part gives the decoded URI text, so the Chinese query is
		// compared without percent escapes.
		assertEquals("geo:0,0?q=天安门", map.getData().getScheme() + ":" + map.getData().getSchemeSpecificPart());

		navi.findViewById(R.id.my_navi_back).performClick();
		assertTrue(navi.isFinishing());
		// Takes MainActivity through pause, stop and destroy so its lifecycle is closed before the
		// test ends.
		controller.pause().stop().destroy();
	}
}
