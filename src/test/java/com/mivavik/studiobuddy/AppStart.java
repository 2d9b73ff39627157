/*
 * Resolves the launcher activity through the package manager, so it follows whatever the manifest
 * names. It then prints the resumed screen: the title, then one line per row of a ListView
 * carrying the platform's list id, then any alert dialog still showing, with its message and
 * buttons.
 */
package com.mivavik.studiobuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): plays the host's part only. It starts the manifest's launcher entry as
 * Android does, brings it up to resumed and prints what the screen then shows. Not part of the
 * default test run.
 */
@RunWith(StudioBuddyTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, post-create, resume and visible; idling afterwards runs
		// whatever the activity posted to the main looper while starting.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + activity.getTitle());
		View list = activity.findViewById(android.R.id.list);
		// A screen without such a ListView prints its title only.
		if (list instanceof android.widget.ListView) {
			ListAdapter adapter = ((android.widget.ListView) list).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				System.out.println("  | " + texts(adapter.getView(i, null, (ViewGroup) list)));
			}
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			System.out.println(shadowOf(dialog).getMessage());
			// The negative button is printed only when visible, since an AlertDialog hides a
			// button it was given no text for.
			System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]"
					+ (dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE
							? " [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]" : ""));
		}
	}

	/**
	 * Depth first: a TextView gives its own text, a group joins its children's non-empty texts
	 * with two spaces, and any other view gives the empty string.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder line = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String text = texts(group.getChildAt(i));
				if (!text.isEmpty()) {
					line.append(line.length() > 0 ? "  " : "").append(text);
				}
			}
		}
		return line.toString();
	}
}
