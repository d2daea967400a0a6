/*
 * Checks under Robolectric that the app's launcher activity is MainActivity, and that with no
 * sites stored it first shows the not-active status and LED, the empty box in place of the list,
 * and only the add icon.
 */
package com.melsanor.updatemonitorfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts the manifest's launcher activity, as the README's start command does. */
	@Test
	public void launcherShowsNotActiveEmptyBoxAndOnlyAddIcon() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager rather than a named class, so the test
		// follows whatever the manifest declares as launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives create, start and resume, so the views hold their first-shown state.
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

		assertEquals(MainActivity.class, launcher);
		assertEquals("NOT ACTIVE", ((TextView) main.findViewById(R.id.tvstatus)).getText().toString());
		// Compares the resource the LED drawable was created from, because drawables are not
		// compared by value.
		assertEquals(R.drawable.notactiveled, shadowOf(((ImageView) main.findViewById(R.id.led)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, main.findViewById(R.id.box).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.listView1).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.editic).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.deleteic).getVisibility());
	}
}
