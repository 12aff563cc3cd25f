/*
 * Holds the activity-stack helpers the connect tests share, plus one test that adds, edits and
 * deletes a connection. open resolves each intent, pauses the top of STACK and pushes a controller
 * that has been set up. settle pops finished screens and resumes the one beneath, and back
 * delivers results by hand. start clears STACK and goes first in each test. The test walks the
 * connection editor, its advanced preferences and the certificate picker, checking the validation
 * popups and that the choices are still there on reopening.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
	/** Starts the app from the launcher, accepts the EULA and waits for the connection list. */
	static ListActivity start() throws Exception {
		// STACK is static, so entries left by an earlier test are dropped here.
		STACK.clear();
		Activity main = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		// The launcher screen starts the EULA first. Its intent is kept for handing back the
		// result.
		Intent eulaIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity eula = open(new Intent(eulaIntent));
		Screens.tap(eula, "Accept");
		back(eula, main, eulaIntent);
		assertTrue(Screens.waitForText(main, "Add new VPN connection", 30000));
		// Waits up to 30 s (300 idles of 100 ms) while the latest dialog is showing, so any
		// start-up dialog is gone before rows are tapped.
		for (int i = 0; i < 300 && ShadowDialog.getLatestDialog().isShowing(); i++) Screens.idle(100);
		return (ListActivity) main;
	}

	static final Deque<ActivityController<? extends Activity>> STACK = new ArrayDeque<>();

	/** Plays the system's activity stack: the screen below pauses, finished screens go and the one below resumes. */
	static Activity open(Intent intent) throws Exception {
		// Settling first removes finished screens, so the new screen is pushed onto a live one.
		settle();
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// Resolving turns an implicit action intent into an explicit class of the app, which
		// buildActivity needs.
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		if (!STACK.isEmpty()) STACK.peek().pause();
		// setup runs the lifecycle through resume, so the screen is visible when it is returned.
		STACK.push(Robolectric.buildActivity(cls, intent).setup());
		Screens.idle(1000);
		return STACK.peek().get();
	}

	static void settle() {
		boolean popped = false;
		// Pops every finishing screen from the top and stops at the first one still running.
		while (!STACK.isEmpty() && STACK.peek().get().isFinishing()) {
			STACK.pop().pause().stop().destroy();
			popped = true;
		}
		// Only a screen that became the top again is resumed.
		if (popped && !STACK.isEmpty()) STACK.peek().resume();
		Screens.idle(300);
	}

	/** Opens the screen the last action started. */
	static Activity next() throws Exception {
		return open(new Intent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
	}

	/** Hands a finished screen's result back to the screen that asked for it. */
	static void back(Activity from, Activity to, Intent asked) {
		// asked must be the intent that started from, so that receiveResult finds the matching
		// request on to.
		shadowOf(to).receiveResult(asked, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		settle();
	}

	/** Taps the row (a preference) that shows the text. */
	static void press(Activity a, String text) {
		View v = Screens.find(a.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		Screens.idle(300);
	}

	/** Types into the open text dialog and presses OK. */
	static void type(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) findEdit(d.getWindow().getDecorView())).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(300);
	}

	static View findEdit(View v) {
		if (v instanceof EditText) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findEdit(((ViewGroup) v).getChildAt(i));
				if (f != null) return f;
			}
		}
		return null;
	}

	/**
	 * Matches the string form of each adapter item and throws when no item matches.
	 */
	static int position(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) return i;
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps a row of the list. */
	static void row(ListActivity a, int pos) {
		ListView lv = a.getListView();
		// populateItems lays out the rows, so getChildAt(pos) has a view. The child index equals
		// the adapter position while the list shows its first row at the top.
		shadowOf(lv).populateItems();
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		Screens.idle(500);
	}

	/** Long-presses a row and picks an item of its context menu. */
	static void menu(ListActivity a, String rowText, String item) {
		ListView lv = a.getListView();
		shadowOf(lv).populateItems();
		int pos = position(lv, rowText);
		// The assertion fails if the row has no context menu.
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(pos)));
		Screens.idle(300);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = d.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				items.performItemClick(null, i, i);
				Screens.idle(500);
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	static void ok(Activity a) {
		a.findViewById(R.id.buttonbar_view_btn_positive).performClick();
		Screens.idle(500);
	}

	static String popup() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void addEditWithAdvancedAndCertificateOptionsThenDelete() throws Exception {
		ListActivity main = start();
		row(main, position(main.getListView(), "Add new VPN connection"));
		Activity editor = next();
		press(editor, "Description");
		type("Lab");
		ok(editor);
		// Saving without a server address shows the validation popup and keeps the editor open.
		assertTrue(popup(), popup().contains("The server address is not valid."));
		press(editor, "Server address");
		type("127.0.0.1:4443");

		press(editor, "Advanced preferences");
		Intent advIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
		Activity adv = open(new Intent(advIntent));
		press(adv, "Connect with IPsec");
		press(adv, "Authentication");
		// Picks the entry at index 2 of the Authentication list, which the later check expects to
		// show as EAP-GTC.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		Screens.idle(300);
		ok(adv);
		// With that method chosen, saving requires an IKE identity.
		assertEquals("The IKE identity is not valid.", popup());
		press(adv, "IKE identity");
		type("me@lab");
		press(adv, "Certificate");
		Intent certIntent = shadowOf(adv).getNextStartedActivityForResult().intent;
		ListActivity cert = (ListActivity) open(new Intent(certIntent));
		row(cert, 0);
		back(cert, adv, certIntent);
		// The chosen method, the identity and the certificate row's value must all show on the
		// advanced screen.
		assertTrue(Screens.texts(adv).toString(), Screens.texts(adv).containsAll(java.util.List.of("EAP-GTC", "me@lab", "Disabled")));
		ok(adv);
		back(adv, editor, advIntent);
		ok(editor);
		// A valid save finishes the editor. settle then pops it and resumes the main list.
		assertTrue(editor.isFinishing());
		settle();
		assertTrue(Screens.texts(main).contains("Lab"));

		menu(main, "Lab", "Edit connection");
		editor = next();
		assertTrue(Screens.texts(editor).contains("127.0.0.1:4443"));
		press(editor, "Advanced preferences");
		adv = next();
		assertTrue(Screens.texts(adv).toString(), Screens.texts(adv).containsAll(java.util.List.of("EAP-GTC", "me@lab", "Disabled")));
		press(adv, "Certificate");
		cert = (ListActivity) next();
		// The certificate picker is reached again on reopening and stays open.
		assertFalse(cert.isFinishing());
		// Finishes the three screens from top to bottom, so one settle pops them all and resumes
		// the main list.
		cert.finish();
		adv.finish();
		editor.finish();
		settle();

		menu(main, "Lab", "Delete connection");
		// Confirms the deletion in the dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(500);
		assertFalse(Screens.texts(main).contains("Lab"));
	}
}
