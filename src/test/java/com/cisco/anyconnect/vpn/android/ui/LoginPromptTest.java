/*
 * Connects to a local Gateway that offers the groups eng and ops, passes the banner, and checks
 * the login prompt's group list. Choosing another group must make the app re-ask and rebuild the
 * prompt, and cancelling the prompt must leave the main screen disconnected.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.ui.ConnectFlowTest.await;
import static com.cisco.anyconnect.vpn.android.ui.ConnectPromptsTest.assertDisconnected;
import static com.cisco.anyconnect.vpn.android.ui.ConnectPromptsTest.connect;
import static com.cisco.anyconnect.vpn.android.ui.ConnectionsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.Spinner;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.stub.Gateway;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginPromptTest {
	@Test
	public void loginOffersGroupsReasksOnChangeAndCancelDisconnects() throws Exception {
		try (Gateway gateway = new Gateway(0, "alice", "secret", null, List.of("eng", "ops"), null).start()) {
			// Turns off the untrusted-server block, so the connection to the local gateway is not
			// stopped before the prompts.
			RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", 0).edit()
					.putBoolean("BlockUntrustedServers", false).commit();
			ListActivity main = connect(gateway);
			List<String> seen = new ArrayList<>();
			Screens.tap(await("com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT", seen), "Continue");
			Activity cred = await("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_INTENT", seen);
			Spinner groups = cred.findViewById(R.id.sp_PromptEntry_Combo);
			assertEquals(2, groups.getCount());
			assertEquals("eng", groups.getItemAtPosition(0));
			assertEquals("ops", groups.getItemAtPosition(1));
			// The first group is selected when the prompt opens.
			assertEquals("eng", groups.getSelectedItem());

			groups.setSelection(1);
			Screens.idle(500);
			// the app asked the engine again with the new group: its wait note came and went, a fresh prompt is up
			assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
			// Idles up to 100 rounds of 100 ms until the wait dialog closes; the loop does not
			// fail by itself, the checks below do.
			for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) Screens.idle(100);
			// A different spinner instance shows the prompt was rebuilt, not just re-selected.
			assertNotSame(groups, cred.findViewById(R.id.sp_PromptEntry_Combo));
			groups = cred.findViewById(R.id.sp_PromptEntry_Combo);
			assertEquals("ops", groups.getSelectedItem());
			assertDisconnected(main, false);

			// Cancels with the prompt's negative button; settle lets the disconnect finish before
			// the check.
			cred.findViewById(R.id.buttonbar_view_btn_negative).performClick();
			settle();
			assertDisconnected(main, true);
		}
	}
}
