/*
 * Robolectric tests run the activity against a local HTTP relay and the shadow Bluetooth stack,
 * checking screen text, background colour, posted records and bytes passed each way. setUp starts
 * a Relay on a free port, clears the activity's static registration state and stores the relay as
 * ServerIP. Helpers pump the main looper until a wanted record or condition appears, for five
 * seconds at most.
 */
package com.example.bt232;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RS232viaWebTest {

	private static final String DONGLE_MAC = "00:01:95:09:09:A2";

	/** Plays the relay on 127.0.0.1: keeps every record the app posts, decoded, and answers what the test chooses */
	static class Relay {
		final LinkedBlockingQueue<String> records = new LinkedBlockingQueue<String>();
		/**
		 * Read on the server's handler thread for every request, so volatile lets a test's new
		 * reply take effect on the next answer.
		 */
		volatile String reply = "init:A";
		final HttpServer server;

		Relay(int port) throws IOException {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/RS232ViaWeb/RequestRS232viaWeb.asp", exchange -> {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
				String hex = body.substring("reqParam=".length());
				// The body is reqParam= and the record in hex; the record starts with an ASCII
				// digit, whose top bit is clear, so toByteArray gives back exactly the record's
				// bytes, each turned into one character.
				records.add(new String(new BigInteger(hex, 16).toByteArray(), StandardCharsets.ISO_8859_1));
				byte[] answer = reply.getBytes(StandardCharsets.US_ASCII);
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			});
			server.start();
		}

		String address() {
			return "127.0.0.1:" + server.getAddress().getPort();
		}
	}

	private Relay relay;
	private RS232viaWeb activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; address() reads back the one bound.
		relay = new Relay(0);
		shadowOf(RuntimeEnvironment.getApplication())
				.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		// Earlier tests' keep-alive threads live on in this sandbox: start each test unregistered, on end A
		java.lang.reflect.Field initialized = RS232viaWeb.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
		RS232viaWeb.cableEnd = "";
		setting("ServerIP", relay.address());
	}

	@After
	public void tearDown() {
		relay.server.stop(0);
	}

	private void setting(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString(key, value).commit();
	}

	private void launch() {
		activity = Robolectric.buildActivity(RS232viaWeb.class).setup().get();
	}

	/** Runs the main looper in real time until done, for 5 s at most */
	private static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping lets the app's background threads and the relay's handler run; idle then
			// runs what is due on the main looper.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next record that the relay receives and that is wanted */
	private static String record(Relay relay, Predicate<String> wanted) throws InterruptedException {
		String[] found = new String[1];
		until(() -> {
			// Unwanted records are drained and dropped; found is an array because the lambda
			// cannot assign a local, and the assignment is never null.
			for (String r; (r = relay.records.poll()) != null; )
				if (wanted.test(r))
					return (found[0] = r) != null;
			return false;
		});
		return found[0];
	}

	private static Predicate<String> type(char type) {
		return r -> r.charAt(15) == type;
	}

	private String screen() {
		return ((TextView) activity.findViewById(R.id.text_messages)).getText().toString();
	}

	private int background() {
		return ((ColorDrawable) activity.findViewById(R.id.my_layout).getBackground()).getColor();
	}

	/** The dongle's RFCOMM socket: the one that the app's createRfcommSocketToServiceRecord gets */
	private static BluetoothSocket dongleSocket() throws IOException {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DONGLE_MAC)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/** Lets the first discovery round start, then announces the dongle as found */
	private static void dongleFound() {
		// 500 ms of looper time lets the activity start its first discovery round, which the
		// assertion checks before the broadcast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DONGLE_MAC));
		RuntimeEnvironment.getApplication().sendBroadcast(found);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsSearchingOnRoyalBlueAndRegisters() throws Exception {
		launch();
		assertEquals("Searching for BT-to-RS232 dongle", screen());
		assertEquals(Color.rgb(65, 105, 225), background());
		assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, activity.getWindow().getAttributes().type);
		// With only ServerIP set, the first record expected is id 000000000001, cable 01, end A,
		// type 0 and payload length 0000.
		assertEquals("000000000001" + "01" + "A" + "0" + "0000", record(relay, r -> true));
	}

	@Test
	public void dongleAtConfiguredMacConnects() throws Exception {
		// The MAC is stored in lower case while the device is looked up in upper case, so the test
		// expects the match to ignore case.
		setting("BTDMAC", DONGLE_MAC.toLowerCase());
		launch();
		dongleFound();
		assertEquals("initialized", screen());
		assertEquals(Color.GREEN, background());

		// Once a round has seen the link up, the link drops (the dongle's last writer ends): a later round connects again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		PipedOutputStream feeder = shadowOf(dongleSocket()).getInputStreamFeeder();
		// A PipedInputStream read fails once its buffer is empty and the last thread that wrote to
		// it has died, so writing from a joined short-lived thread makes the app's read fail after
		// taking the 'x'.
		Thread lastWrite = new Thread(() -> {
			try {
				feeder.write('x');
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		lastWrite.start();
		lastWrite.join();
		until(() -> !RS232viaWeb.btSocketConnected);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals("initialized", screen());
	}

	@Test
	public void noDongleOrRefusedConnection() throws Exception {
		launch();
		// With no ACTION_FOUND within 5500 ms of looper time the test expects the red
		// no-connection screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals("no Bluetooth dongle connection", screen());
		assertEquals(Color.RED, background());

		BluetoothSocket socket = dongleSocket();
		// The next connect on the dongle's socket throws, so the discovered dongle should give the
		// socket error text.
		shadowOf(socket).setConnectException(new IOException("refused"));
		socket.close();
		dongleFound();
		assertEquals("BT socket connection error", screen());
	}

	@Test
	public void registersAndTakesTheEndThatTheRelayGives() throws Exception {
		setting("RegistrationID", "42");
		setting("cableNumber", "3");
		relay.reply = "init:B";
		launch();
		// Although the relay answers init:B, the registration record itself still names end A;
		// only later records must carry B at index 14.
		assertEquals("000000000042" + "03" + "A" + "0" + "0000", record(relay, type('0')));
		relay.reply = "delta:1";
		record(relay, r -> r.charAt(14) == 'B');

		// An empty init answer gives no end: after the cable setting changes, the test expects a
		// registration record, the in-use message, then another registration attempt.
		relay.reply = "init:";
		setting("cableNumber", "4");
		record(relay, type('0'));
		until(() -> screen().contains("RS232-via-Web cable configuration is already in use."));
		record(relay, type('0'));
	}

	@Test
	public void cableStatusFollowsTheRelaysDelta() throws Exception {
		launch();
		// The test expects a delta of 2 to show end A ACTIVE, and a delta of 30, or none at all,
		// to show the cable DISCONNECTED.
		relay.reply = "delta:2";
		until(() -> screen().equals("RS232-via-Web cable end 'A' is ACTIVE"));
		relay.reply = "delta:30";
		until(() -> screen().equals("RS232-via-Web cable is DISCONNECTED"));
		relay.reply = "delta:2";
		until(() -> screen().contains("ACTIVE"));
		relay.reply = "delta:";
		until(() -> screen().equals("RS232-via-Web cable is DISCONNECTED"));

		// The relay goes away; once it answers again the next record registers anew
		record(relay, type('1'));
		int port = relay.server.getAddress().getPort();
		relay.server.stop(0);
		// The static DISCONNECTED flag is how the test sees that posting failed while no relay
		// listened.
		until(() -> RS232viaWeb.DISCONNECTED);
		relay = new Relay(port);
		record(relay, type('0'));
	}

	@Test
	public void rs232BytesGoToTheRelay() throws Exception {
		launch();
		dongleFound();
		shadowOf(dongleSocket()).getInputStreamFeeder().write("AT\r".getBytes());
		// The length field counts payload bytes: AT\r is three, so 0003.
		assertEquals("000000000001" + "01" + "A" + "2" + "0003" + "AT\r", record(relay, type('2')));
		until(() -> screen().equals("AT\r"));
		// 0xB0 is one byte, so the length is 0004, and the relay's ISO-8859-1 decoding turns it
		// into U+00B0.
		shadowOf(dongleSocket()).getInputStreamFeeder().write(new byte[] {'2', '5', (byte) 0xB0, 'C'});
		assertEquals("000000000001" + "01" + "A" + "2" + "0004" + "25\u00B0C", record(relay, type('2')));
	}

	@Test
	public void webBytesGoToTheDongle() throws Exception {
		launch();
		dongleFound();
		// Ten hex digits make five bytes, which the test expects both on the screen and at the
		// dongle's sink.
		relay.reply = "48656C6C6F";
		InputStream sink = shadowOf(dongleSocket()).getOutputStreamSink();
		until(() -> screen().equals("Hello"));
		byte[] written = new byte[5];
		assertEquals(5, sink.read(written));
		assertEquals("Hello", new String(written));
	}

	@Test
	public void settingsOpenPrefsAndAChangedServerGetsTheNextInit() throws Exception {
		launch();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.pref));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Prefs.class.getName(), started.getComponent().getClassName());
		Prefs prefs = Robolectric.buildActivity(Prefs.class, started).setup().get();
		String[] keys = {"BTDMAC", "RegistrationID", "ServerIP", "cableNumber"};
		assertEquals(keys.length, prefs.getPreferenceScreen().getPreferenceCount());
		for (String key : keys)
			assertTrue(key, prefs.findPreference(key) != null);

		// A type 1 record shows the app is posting past its first registration before ServerIP
		// changes.
		record(relay, type('1'));
		Relay moved = new Relay(0);
		try {
			setting("ServerIP", moved.address());
			assertEquals("000000000001" + "01" + "A" + "0" + "0000", record(moved, r -> true));
		} finally {
			moved.server.stop(0);
		}
	}

	@Test
	public void backAsksToExitAndTheQuestionGoesAway() {
		launch();
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit RS232 via Web?", shadowOf(dialog).getTitle().toString());
		assertTrue(dialog.isShowing());
		// The dialog must close by itself within 1500 ms of looper time, with no button pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void volumeKeysAreSwallowedAndPowerKeyToasts() {
		launch();
		// Volume keys are consumed (true), other keys such as A are not, and power is consumed
		// with a toast.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)));
		assertEquals("you pressed the power button", ShadowToast.getTextOfLatestToast());
	}
}
