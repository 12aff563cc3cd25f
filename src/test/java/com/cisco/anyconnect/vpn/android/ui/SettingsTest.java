/*
 * Checks that each setting changes what it governs: the theme and user preferences, the engine's
 * prefs.properties file, and properties kept by the network component host service. FIPS mode is
 * turned on twice. The first time the engine's prefs file is replaced by a directory, so the write
 * fails and the box reverts. The second time the settings screen finishes with result 37, and the
 * main screen finishes once it receives that result. MenusTest also uses the helpers menu and
 * pref.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.cisco.android.host.ShadowServiceHost;
import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreference;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Start-up as a user does it (StartUpTest): launcher, EULA accepted, service ready. */
	static Activity start() throws Exception {
		Activity main = Screens.startAccepted();
		return main;
	}

	/** Picks a menu item of the activity and opens the screen it starts. */
	static Activity menu(Activity a, int id) throws Exception {
		// The menu item starts a screen that Robolectric only records, so it is launched here from
		// the recorded intent.
		shadowOf(a).clickMenuItem(id);
		return Screens.launch(new Intent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
	}

	/** Taps the preference with the title; picks the list entry if one is given. */
	static void pref(Activity a, String title, String entry) {
		// Walks up from the title text to the enclosing AnyConnectPreference and clicks it; if the
		// title is not found, nothing is clicked.
		for (View v = Screens.find(a.getWindow().getDecorView(), title); v != null; v = (View) v.getParent()) {
			if (v instanceof AnyConnectPreference) {
				v.performClick();
				break;
			}
		}
		if (entry != null) {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			CharSequence[] items = shadowOf(d).getItems();
			for (int i = 0; i < items.length; i++) {
				if (entry.equals(items[i].toString())) {
					shadowOf(d).clickOnItem(i);
				}
			}
		}
		Screens.idle(300);
	}

	private static String hostProperty(String key) throws Exception {
		// Binds to the host service in-process and reads the property for this app's package into
		// the parcel.
		INetworkComponentHostService nchs = INetworkComponentHostService.Stub.asInterface(
				ShadowServiceHost.getRunning(NetworkComponentHostService.class)
						.onBind(new Intent(INetworkComponentHostService.class.getName())));
		StringBuilderParcel value = new StringBuilderParcel();
		nchs.GetNetworkComponentProperty(RuntimeEnvironment.getApplication().getPackageName(), key, value);
		return value.getStringBuilder().toString();
	}

	private static File enginePrefs() throws Exception {
		// Engine.dataDir is reached by reflection; it is invoked with a null target, so it must be
		// static.
		Method dataDir = Class.forName("com.cisco.anyconnect.vpn.jni.Engine").getDeclaredMethod("dataDir");
		dataDir.setAccessible(true);
		return new File((File) dataDir.invoke(null), "prefs.properties");
	}

	/** Ticks FIPS and answers Yes to the restart warning. */
	private static void turnOnFips(Activity settings) {
		pref(settings, "FIPS mode", null);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Restart needed", shadowOf(warning).getTitle().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(300);
	}

	@Test
	public void eachSettingChangesWhatItGovernsAndFipsRestartsTheApp() throws Exception {
		Activity main = start();
		Activity settings = menu(main, 1);
		SharedPreferences user = settings.getSharedPreferences("UserPreferences", 0);

		pref(settings, "Style", "Classic");
		assertEquals("Classic", ThemeManager.GetCurrentStyle().GetDisplayName());
		assertEquals("Classic", user.getString("style", null));

		pref(settings, "External control", "Prompt");
		assertEquals("Prompt", user.getString("RemoteControl", null));

		pref(settings, "Block untrusted servers", null);
		assertFalse(user.getBoolean("BlockUntrustedServers", true));

		pref(settings, "Automatic VPN", null);
		// Automatic VPN is stored by the engine in prefs.properties, not in the user preferences.
		assertTrue(new String(Files.readAllBytes(enginePrefs().toPath()))
				.contains("AutomaticVPNPolicy=true"));

		pref(settings, "Hide icon", null);
		assertEquals("true", hostProperty("HideIcon"));
		pref(settings, "Launch at startup", null);
		assertEquals("true", hostProperty("BootLaunch"));
		// Launch at startup can also be read back from the files directory.
		assertTrue(NetworkComponentHostService.GetLaunchAtBootup(settings.getFilesDir().getPath()));

		Activity help = menu(settings, 0);
		// Menu item 0 of settings opens help, whose first text describes external control.
		assertTrue(Screens.texts(help).toString(), Screens.texts(help).get(0).contains("Enabled: links can control AnyConnect."));

		// The core refuses FIPS (its store cannot be written): the box goes back, the app stays.
		File prefs = enginePrefs();
		// Replacing the file with an empty directory makes the engine's write fail.
		prefs.delete();
		prefs.mkdir();
		turnOnFips(settings);
		assertFalse(settings.isFinishing());
		assertFalse(user.getBoolean("Fips", true));

		// The directory is empty, so delete succeeds and the engine can write the file again.
		prefs.delete();
		turnOnFips(settings);
		assertTrue(settings.isFinishing());
		assertTrue(new String(Files.readAllBytes(prefs.toPath())).contains("FIPS=true"));
		// Settings finishes with result code 37, and the main screen finishes only once it
		// receives that code.
		assertEquals(37, shadowOf(settings).getResultCode());
		assertFalse(main.isFinishing());
		shadowOf(main).receiveResult(new Intent("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT"), 37, null);
		assertTrue(main.isFinishing());
	}
}
