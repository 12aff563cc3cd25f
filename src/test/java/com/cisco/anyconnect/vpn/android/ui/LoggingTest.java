/*
 * Runs the logging screen end to end in Robolectric, against the running VPN service and the
 * command-line tools found on PATH. Notices raised on the service before and after the screen
 * opens must reach the message tab. The app's own Log lines, copied by writeLogcatBuffer into the
 * file the logcat command prints, must reach the debug tab. The send flow then goes through the
 * problem form, the share chooser and the content provider serving the zip, and Clear logs must
 * empty both tabs. Last, a ProcessOutputParser on a command that exits by itself must call
 * onComplete.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.android.host.ShadowServiceHost;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.android.ui.helpers.ProcessOutputParser;
import com.cisco.anyconnect.vpn.jni.MessageType;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Needs stubs/bin on PATH (logcat, getprop, iptables stand-ins) and LOGCAT_BUFFER (the pom sets both). */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
	/** The logcat stand-in's buffer: the app's android.util.Log lines so far, in "-v time" form. */
	private static void writeLogcatBuffer() throws Exception {
		// Snapshots the lines ShadowLog holds at call time, so lines logged later are not in the
		// file until this is called again.
		StringBuilder b = new StringBuilder();
		for (ShadowLog.LogItem i : ShadowLog.getLogs()) {
			// The priority number indexes the letter table, so Log.WARN (5) gives 'W' and
			// Log.DEBUG (3) gives 'D'; newlines in a message become spaces so each log item stays
			// on one line.
			b.append("12-16 21:00:00.000 ").append("VVVDIWEA".charAt(i.type)).append('/').append(i.tag)
					.append("(  42): ").append(i.msg.replace('\n', ' ')).append('\n');
		}
		// LOGCAT_BUFFER must be set, since new File(null) throws NullPointerException; Files.write
		// replaces any earlier contents.
		Files.write(new File(System.getenv("LOGCAT_BUFFER")).toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits (in real time too: the debug tab polls logcat every 3 s) for the view to show the text. */
	private static boolean waitFor(Activity a, int id, String part) throws InterruptedException {
		// Each round advances the main looper 100 ms of simulated time and then sleeps 100 ms, so
		// the 100 rounds give the looper and background threads roughly ten seconds; the final
		// check lets a match in the last round count.
		for (int i = 0; i < 100 && !text(a, id).contains(part); i++) {
			Screens.idle(100);
			Thread.sleep(100);
		}
		return text(a, id).contains(part);
	}

	@Test
	public void tabsShowLogsThenClearAndEmailTheZip() throws Exception {
		Activity diag = LocalizationTest.diagnostics();
		VpnService service = (VpnService) ShadowServiceHost.getRunning(VpnService.class);
		// Raised before the screen exists, so the message tab must load earlier notices and not
		// only those arriving while it is open.
		service.NoticeCB("Earlier notice", MessageType.MsgType_Info);
		writeLogcatBuffer();
		Activity log = Screens.launch(new Intent(LocalizationTest.pick(diag, "Logging")));
		assertTrue(waitFor(log, R.id.logging_tv_message_log_view, "Earlier notice"));
		service.NoticeCB("Later notice", MessageType.MsgType_Warn);
		assertTrue(waitFor(log, R.id.logging_tv_message_log_view, "Later notice"));
		// Matches a line formatted by writeLogcatBuffer with the tag vpnandroid.
		assertTrue(waitFor(log, R.id.logging_tv_debug_log_view, "/vpnandroid("));
		// The info tabs are read without waiting, since the screen has already spent time idling
		// in the waits above.
		assertTrue(text(log, R.id.logging_tv_memory_info_view).contains("MemTotal"));
		assertTrue(text(log, R.id.logging_tv_filters_info_view).contains("Chain INPUT"));
		assertTrue(text(log, R.id.logging_tv_properties_info_view).contains("[ro.kernel.version]"));

		Screens.tap(log, "Send logs");
		Screens.idle(2000);
		// Send logs starts the problem form for a result; Robolectric only records it, so the test
		// opens it itself.
		Intent askIntent = shadowOf(log).getNextStartedActivityForResult().intent;
		Activity ask = Screens.launch(new Intent(askIntent));
		((EditText) ask.findViewById(R.id.problem_desc)).setText("No tunnel");
		// Tapped with only the description filled in, so the form refuses and says what is
		// missing.
		Screens.tap(ask, "Send logs");
		assertEquals("Describe the problem and how to reproduce it.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) ask.findViewById(R.id.reproduce_steps)).setText("Connect");
		Screens.tap(ask, "Send logs");
		// Hands the form's result back to the logging screen as the system would, which leads to a
		// dialog whose first item is picked next.
		shadowOf(log).receiveResult(askIntent, shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT, the way
		// Intent.createChooser builds it.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("No tunnel"));

		// The e-mail client reads the attachment through the provider.
		Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The display name comes from a query, so the provider must answer queries as well as open
		// the stream.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(zip, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertTrue(c.getString(c.getColumnIndex("_display_name")).startsWith("logs"));
		}
		List<String> entries = new ArrayList<>();
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(zip);
				ZipInputStream z = new ZipInputStream(in)) {
			for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
				entries.add(e.getName());
			}
		}
		assertTrue(entries.toString(), entries.stream().anyMatch(n -> n.startsWith("messages")));

		Screens.tap(log, "Clear logs");
		assertEquals("Clear all logs?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 100 && !text(log, R.id.logging_tv_debug_log_view).isEmpty(); i++) { // the tabs refill off the UI thread
			Screens.idle(100);
			Thread.sleep(100);
		}
		// These asserts decide the outcome, since the loop above gives up after about 100 rounds
		// without failing by itself.
		assertEquals("", text(log, R.id.logging_tv_message_log_view));
		assertEquals("", text(log, R.id.logging_tv_debug_log_view));

		// A command that ends on its own, such as a one-shot dump, reports its end as well.
		CountDownLatch ended = new CountDownLatch(1);
		// Runs logcat -d, which prints once and exits; includeLine keeps every line and
		// onNewContent drops them, because only the end signal matters here.
		new ProcessOutputParser(new String[] {"logcat", "-d"}, 0) {
			@Override
			public boolean includeLine(String s) {
				return true;
			}

			@Override
			public void onNewContent(ArrayList<String> newLines) {
			}

			@Override
			public void onComplete() {
				ended.countDown();
			}
		}.start();
		// Fails if onComplete has not run within ten seconds.
		assertTrue(ended.await(10, TimeUnit.SECONDS));
	}
}
