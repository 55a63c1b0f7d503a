/*
 * Runs the activity for a set wall-clock time against the relay named by -Drelay, after seeding
 * its preferences. A polling loop advances the main looper and answers each discovery round with
 * the dongle. Once the app reports the link up, the loop feeds the rs232 items into the dongle's
 * socket, and it prints the screen on each change. Meanwhile a daemon thread prints what the app
 * sends to the dongle.
 */
package com.example.bt232;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Starts RS232viaWeb as a phone would, playing the host's part: the settings a user types,
 * the Bluetooth stack and a BT-to-RS232 dongle at 00:01:95:09:09:A2 (Robolectric's shadow socket).
 * mvn -q test -Dtest=RS232viaWebStart -Drelay=127.0.0.1:8080 [-Dmac=..] [-Did=..] [-Dcable=..] [-Drs232=a,b] [-Dseconds=20]
 */
@RunWith(RobolectricTestRunner.class)
public class RS232viaWebStart {

	private static final String DONGLE_MAC = "00:01:95:09:09:A2";

	@Test
	public void run() throws Exception {
		String relay = System.getProperty("relay");
		if (relay == null)
			throw new IllegalArgumentException("-Drelay=host:port is required");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
		settings.putString("ServerIP", relay);
		// Each pair maps a system property to the preference key it fills; properties not given
		// leave those keys unset.
		String[][] given = {{"mac", "BTDMAC"}, {"id", "RegistrationID"}, {"cable", "cableNumber"}};
		for (String[] g : given)
			if (System.getProperty(g[0]) != null)
				settings.putString(g[1], System.getProperty(g[0]));
		// commit writes synchronously, so the values are stored before the activity is built
		// below.
		settings.commit();

		RS232viaWeb activity = Robolectric.buildActivity(RS232viaWeb.class).setup().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice dongle = adapter.getRemoteDevice(DONGLE_MAC);
		// The shadow socket's feeder and sink are the dongle's serial side: bytes written to the
		// feeder arrive on the socket's input stream, and bytes written to its output stream come
		// out of the sink.
		ShadowBluetoothSocket socket = shadowOf(dongle.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		Thread toDongle = new Thread(() -> {
			try {
				InputStream sink = socket.getOutputStreamSink();
				byte[] buffer = new byte[1024];
				int bytes;
				while ((bytes = sink.read(buffer)) != -1)
					System.out.println("[dongle] RS232 out: " + new String(buffer, 0, bytes, StandardCharsets.ISO_8859_1));
			} catch (Exception e) {
				System.out.println("[dongle] " + e);
			}
		});
		toDongle.setDaemon(true);
		toDongle.start();

		String rs232 = System.getProperty("rs232", "");
		// An empty property gives no items, since splitting an empty string would yield one empty
		// item; -Drs232=AT,ATI gives two.
		String[] items = rs232.isEmpty() ? new String[0] : rs232.split(",");
		int fed = 0;
		long nextFeed = 0;
		boolean announced = false;
		String shown = "";
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
		while (System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// announced remembers whether the current discovery round was already answered, so
			// ACTION_FOUND goes out once per round and again in the next round.
			if (adapter.isDiscovering() && !announced) {
				Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
				found.putExtra(BluetoothDevice.EXTRA_DEVICE, dongle);
				app.sendBroadcast(found);
				System.out.println("[bluetooth] discovery found " + DONGLE_MAC);
			}
			announced = adapter.isDiscovering();
			// One item at a time, only after the app reports the socket connected: -Drs232=a,b
			// feeds a, then b at least 1000 ms later.
			if (RS232viaWeb.btSocketConnected && fed < items.length && System.currentTimeMillis() >= nextFeed) {
				System.out.println("[dongle] RS232 in: " + items[fed]);
				socket.getInputStreamFeeder().write(items[fed++].getBytes(StandardCharsets.ISO_8859_1));
				socket.getInputStreamFeeder().flush();
				nextFeed = System.currentTimeMillis() + 1000;
			}
			// The mask drops alpha, so a background of Color.GREEN prints as #00FF00 followed by
			// the message text.
			String now = String.format("#%06X %s",
					((ColorDrawable) activity.findViewById(R.id.my_layout).getBackground()).getColor() & 0xFFFFFF,
					((TextView) activity.findViewById(R.id.text_messages)).getText());
			if (!now.equals(shown))
				System.out.println("[screen] " + (shown = now));
		}
	}
}
