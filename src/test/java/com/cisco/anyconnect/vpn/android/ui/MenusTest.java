/*
 * Drives the screens reached from the main menu. The diagnostics list must open each of its four
 * tools, and the about screen must show its version and texts. Popups must show queued notices one
 * at a time, and a popup with a hide box must store the choice and start its follow-up screen only
 * after it ends. A theme app registered through the package manager must appear as a choice under
 * Style, and choosing Classic must change a title's colour from the default.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	/**
	 * Takes the next activity the application started and removes it from Robolectric's queue, or
	 * returns null when none is queued.
	 */
	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void diagnosticsListsItsFourToolsAndOpensEach() throws Exception {
		// Menu item 2 of the main screen opens diagnostics; tools, screens and contents are
		// parallel arrays indexed by list position.
		Activity diagnostics = SettingsTest.menu(SettingsTest.start(), 2);
		List<String> texts = Screens.texts(diagnostics);
		String[] tools = {"Certificates", "Profiles", "Localization", "Logging"};
		String[] screens = {"CertificateManagementActivity", "ProfileManagementActivity",
				"LocalizationManagementActivity", "LoggingActivity"};
		String[] contents = {"No AnyConnect certificates.", "Import profile", "Restore default localization", "Clear logs"};
		ListView list = diagnostics.findViewById(android.R.id.list);
		for (int i = 0; i < tools.length; i++) {
			assertTrue(texts.toString(), texts.contains(tools[i]));
			// Clicks by position, so the list order must match the arrays: position 0 must be
			// Certificates.
			shadowOf(list).performItemClick(i);
			Activity screen = Screens.launch(new Intent(next()));
			assertEquals(screens[i], screen.getClass().getSimpleName());
			assertTrue(Screens.texts(screen).toString(), Screens.texts(screen).contains(contents[i]));
		}
	}

	@Test
	public void aboutShowsVersionModeAndTexts() throws Exception {
		// Menu item 3 opens the about screen.
		List<String> texts = Screens.texts(SettingsTest.menu(SettingsTest.start(), 3));
		assertTrue(texts.toString(), texts.contains("Version 1.0 (release)"));
		assertTrue(texts.contains("Samsung (< SEP2011) AnyConnect"));
		assertTrue(texts.contains("Copyright Cisco Systems, Inc."));
		assertTrue(texts.contains("All rights reserved."));
	}

	@Test
	public void popupsShowNoticesInTurnAndHideRemembersTheChoice() throws Exception {
		ActivityController<PopupActivity> c = Robolectric.buildActivity(PopupActivity.class,
				new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP")
						.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", "first")).setup();
		// A second notice arrives while the first is still shown; it must wait until the first is
		// dismissed.
		c.newIntent(new Intent().putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", "second"));
		for (String notice : new String[] {"first", "second"}) {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(notice, shadowOf(d).getMessage().toString());
			assertFalse(c.get().isFinishing());
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Screens.idle(100);
		}
		assertTrue(c.get().isFinishing());

		// preference_key names the user preference the hide box sets, and on_finish is the intent
		// to start when the popup ends.
		ActivityController<PopupWithHideActivity> h = Robolectric.buildActivity(PopupWithHideActivity.class,
				new Intent("com.cisco.anyconnect.vpn.android.POPUP_WITH_HIDE_ACTIVITY_SHOW_INTENT").putExtra("title", "T")
						.putExtra("message", "M").putExtra("preference_key", "force_stop_settings_ack").putExtra("on_finish", new Intent("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT"))).setup();
		h.recreate(); // the device is turned: the popup stays and nothing is started yet
		assertNull(next());
		Activity hide = h.get();
		Screens.tap(hide, "Do not show again");
		Screens.tap(hide, "OK");
		// Ticking the box and then pressing OK stores true under that key.
		assertTrue(Globals.GetUserPreference(hide, "force_stop_settings_ack"));
		assertTrue(hide.isFinishing());
		h.pause().stop().destroy(); // as the system does after finish()
		// The on_finish intent has been started by the time the popup is destroyed.
		assertEquals("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT", next().getAction());
	}

	/**
	 * Finds the text view by exact text anywhere under the window, visible or not, and returns its
	 * current colour.
	 */
	private static int titleColor(Activity a, String text) {
		return ((TextView) Screens.find(a.getWindow().getDecorView(), text)).getCurrentTextColor();
	}

	@Test
	public void stylesApplyToTheScreensAndAThemeAppAddsOne() throws Exception {
		Activity main = SettingsTest.start();
		// Under the default style the Logging title on the diagnostics screen is drawn in
		// 0xFF222222.
		assertEquals(0xFF222222, titleColor(SettingsTest.menu(main, 2), "Logging"));

		// A theme app is installed: its receiver answers the cues theme action and names its style.
		ActivityInfo receiver = new ActivityInfo();
		receiver.packageName = "com.example.theme";
		receiver.name = "com.example.theme.Ocean";
		receiver.applicationInfo = new ApplicationInfo();
		receiver.applicationInfo.packageName = receiver.packageName;
		// The receiver's metadata carries the name shown in the style list and the style prefix.
		receiver.metaData = new Bundle();
		receiver.metaData.putString("styleDisplayName", "Ocean");
		receiver.metaData.putString("stylePrefix", "ocean");
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = receiver.packageName;
		pkg.applicationInfo = receiver.applicationInfo;
		ShadowPackageManager pm = shadowOf(main.getPackageManager());
		pm.installPackage(pkg);
		// The receiver and its intent filter let the package manager find it for the theme-cues
		// broadcast.
		pm.addOrUpdateReceiver(receiver);
		pm.addIntentFilterForReceiver(new ComponentName(pkg.packageName, receiver.name),
				new IntentFilter("com.cisco.anyconnect.vpn.android.themes.GET_THEME_CUES"));
		// Announces the install the way the system would.
		main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.theme")));
		Screens.idle(200);

		Activity settings = SettingsTest.menu(main, 1);
		SettingsTest.pref(settings, "Style", null);
		// Style tapped without an entry only opens the list, which must now include Ocean.
		assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Ocean"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		SettingsTest.pref(settings, "Style", "Classic");
		// After choosing Classic the same title is drawn in another colour, so the default style
		// is not Classic.
		assertNotEquals(0xFF222222, titleColor(SettingsTest.menu(main, 2), "Logging"));
	}
}
