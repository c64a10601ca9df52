/*
 * Finds the launcher activity through the package manager, starts it under Robolectric and prints
 * its first screen's message and two buttons.
 */
package com.lorbevik.Car2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prinonor.Cars2WorldGrandPrixReadandRace.R;

/** Starts the app as the phone's launcher does and prints what its first screen shows (mvn test -Dtest=AppStart). */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestSupport {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class name comes from the launch intent, so this follows whichever activity the
		// manifest marks as launcher; setup() takes it through create, start and resume.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Runs the tasks posted to the main thread during start-up before the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		System.out.println(((TextView) activity.findViewById(R.id.installerMsgTxtView)).getText());
		for (int id : new int[] { R.id.installerBtnOk, R.id.installerBtnCancel }) {
			Button button = activity.findViewById(id);
			// A button that is INVISIBLE or GONE is marked hidden.
			System.out.println("[" + button.getText() + "]" + (button.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		}
	}
}
