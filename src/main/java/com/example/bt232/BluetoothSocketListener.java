/*
 * Bridges a connected Bluetooth socket to the relay server and the on-screen message view. run()
 * loops on a background thread: it pushes each chunk read from the socket to
 * RS232viaWeb.handleRS232data and echoes it as text to the view through the handler.
 * sendByteArrayOut goes the other way, taking server commands and either showing a cable status or
 * writing the bytes to the socket. Both paths share the static socket, handler and view, and set
 * RS232viaWeb's connection flags.
 */
package com.example.bt232;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class BluetoothSocketListener implements Runnable {

	static BluetoothSocket btSocket;
    private static  TextView textView;
   private static Handler handler;
   Date date;
   static Handler mediaHandler;
	/**
	 * The socket, handler and view are static, so each new listener replaces them, and
	 * sendByteArrayOut always uses whichever listener was built last.
	 */
	public BluetoothSocketListener(BluetoothSocket socket, Handler handler, TextView textView) {

		this.btSocket = socket;
		this.handler = handler;
		this.textView = textView;
	}

	@Override
    public void run() {

		int bytes;
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		
        try {
            InputStream instream = btSocket.getInputStream();
            while (true) {
				// Blocks until the dongle sends data and returns how many of the 1024 buffer bytes
				// were filled.
				bytes = instream.read(buffer);
				
				byteout.write(buffer, 0, bytes);
				// The chunk is forwarded to the server on this thread, so the next read waits
				// until that call returns.
				RS232viaWeb.handleRS232data(byteout.toByteArray());
				byteout.reset();
				
                handler.post(new MessagePoster(textView, new String(buffer, 0, bytes)));
                RS232viaWeb.btSocketConnected = true;
                RS232viaWeb.requestDiscovery = false;
            }
        } catch (IOException e) {
        	// Any read failure ends the loop for good and hands control back to the discovery
        	// cycle, which reconnects through a new listener.
        	RS232viaWeb.requestDiscovery = true;
        	RS232viaWeb.btSocketConnected = false;
        }
    }

public static void sendByteArrayOut(byte[] message){
	String decodedString = new String(message);
	// A "delta:N" message is a cable status for the user and is never written to the dongle.
	if (decodedString.startsWith("delta:")) {
	   String part = "-1";
			try {
			     part = decodedString.trim().split("\\:")[1];
			} catch (Exception e) { RS232viaWeb.requestDiscovery = true ; }	
			int cableDelta = -1;
			try {
				cableDelta = Integer.parseInt(part);
			} catch (Exception e) { RS232viaWeb.requestDiscovery = true ; }
			// For example, "delta:3" reports the cable end as active, while "delta:9" or a bad
			// number (left at -1) reports it disconnected.
			if (cableDelta != -1 && cableDelta <= 5) {
				handler.post(new MessagePoster(textView, "RS232-via-Web cable end '" + RS232viaWeb.cableEnd + "' is ACTIVE"));		
			}
			else {
				handler.post(new MessagePoster(textView, "RS232-via-Web cable is DISCONNECTED"));				
			}
	}
	else {
       // Any other message is shown as text and then written raw to the socket, or only shown if
       // no socket exists yet.
       handler.post(new MessagePoster(textView, decodedString));
       try {
    	   if (btSocket != null)
    		   btSocket.getOutputStream().write(message);
		} catch (IOException e) { RS232viaWeb.requestDiscovery = true ; }
	}
}
}
