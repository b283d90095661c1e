/*
 * Launches one activity as the app would and dumps the text it shows, to give a look at a screen
 * without a device.
 */
package pl.pelritec.android.mobilesign.acr32;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric through its manifest (the application, then the activity named by
 * -Dactivity, else the manifest's launcher) and prints the texts of the screen it shows.
 * Run with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// An empty property, which is also the default, falls back to the launcher activity
		// resolved from the manifest.
		String name = System.getProperty("activity", "");
		if (name.isEmpty()) {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
			// The first match is taken; if the package has no launcher activity, get(0) throws.
			name = found.get(0).activityInfo.name;
		}
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		// setupActivity drives create, start and resume, so the layout is inflated before it is
		// printed.
		Activity activity = Robolectric.setupActivity(Class.forName(name).asSubclass(Activity.class));
		System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView(), "  ");
	}

	/**
	 * Walks the view tree depth-first. A view that is not VISIBLE is skipped together with all its
	 * children. Only TextViews with non-empty text are printed, buttons included, and all at the
	 * same indent.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
