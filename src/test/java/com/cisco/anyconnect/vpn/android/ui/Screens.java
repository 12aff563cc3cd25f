package com.cisco.anyconnect.vpn.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the user and the system for the screen tests: starts activities, waits, taps texts. */
public final class Screens {
	private Screens() {
	}

	/** A web server on loopback handing out body at path; the caller stops it. */
	public static HttpServer serve(String path, byte[] body) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext(path, x -> {
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.start();
		return http;
	}

	public static Activity launch(Intent intent) throws ClassNotFoundException {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(1000);
		return activity;
	}

	/** Start-up as a user does it: the launcher screen, the EULA accepted, until the service is ready. */
	public static Activity startAccepted() throws ClassNotFoundException {
		Activity main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		Intent eulaIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity eula = launch(new Intent(eulaIntent));
		tap(eula, "Accept");
		shadowOf(main).receiveResult(eulaIntent, shadowOf(eula).getResultCode(), null);
		android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		for (int i = 0; i < 300 && progress.isShowing(); i++) {
			idle(100);
		}
		return main;
	}

	/** Runs the main looper while background work (service start-up, the engine) goes on. */
	public static void idle(long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Waits until the screen shows the text, up to the time given. */
	public static boolean waitForText(Activity activity, String text, long millis) {
		for (long t = 0; t < millis; t += 100) {
			if (texts(activity).contains(text)) {
				return true;
			}
			idle(100);
		}
		return false;
	}

	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out, null);
		return out;
	}

	public static void tap(Activity activity, String text) {
		List<View> found = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), null, found);
		for (View v : found) {
			if (text.equals(((TextView) v).getText().toString())) {
				v.performClick();
				idle(500);
				return;
			}
		}
		throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName() + ": " + texts(activity));
	}

	/** The text view under the root showing the text (shown or not), or null. */
	public static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static void collect(View view, List<String> texts, List<View> views) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			if (texts != null) {
				texts.add(((TextView) view).getText().toString());
			}
			if (views != null) {
				views.add(view);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts, views);
			}
		}
	}
}
