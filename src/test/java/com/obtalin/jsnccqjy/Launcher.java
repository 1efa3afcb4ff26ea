/*
 * Walks the app's screens one after another under Robolectric and prints each one's activity
 * class, page address and any dialog that is showing. The saved server address comes from the ip
 * system property and must be stored before the first screen is built. start waits for each screen
 * to start another activity, prints it, then asks Host.next for the successor, stopping when that
 * is null; print uses texts to gather a dialog's visible texts.
 */
package com.obtalin.jsnccqjy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtalin.jsnccqjy.common.LocalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric, its host here: mvn test -Dtest=Launcher [-Dip=host:port].
 * The backend's stand-in (stubs/www) is to be served at that address.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		LocalData.saveIp(RuntimeEnvironment.getApplication(), System.getProperty("ip", "127.0.0.1:8080"));
		Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		while (activity != null) {
			// The lambda needs an effectively final copy because activity is reassigned on each
			// pass.
			final Activity current = activity;
			// Host.runUntil is given a limit of 4000 and a check that this screen has started
			// another activity.
			Host.runUntil(4000, () -> shadowOf(current).peekNextStartedActivity() != null);
			print(activity);
			// A null from Host.next ends the loop.
			activity = Host.next(activity);
		}
	}

	private static void print(Activity activity) {
		System.out.println("screen: " + activity.getClass().getSimpleName() + "  page: " + Host.url(activity));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is examined, and a dismissed one prints nothing.
		if (dialog != null && dialog.isShowing()) {
			View view = dialog.getWindow().getDecorView();
			StringBuilder texts = new StringBuilder();
			texts(view, texts);
			WebView webView = Host.webView(view);
			System.out.println("dialog:" + texts + (webView == null ? "" : "  page: " + shadowOf(webView).getLastLoadedUrl()));
		}
	}

	/**
	 * Depth-first: a TextView with text is appended and not descended into, so a dialog with a
	 * title "A" and a button "B" gives " [A] [B]".
	 */
	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
