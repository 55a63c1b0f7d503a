/*
 * Runs the main screen that links a Bluetooth-to-RS232 dongle to an HTTP relay server. A
 * handler-driven cycle turns discovery on and off. When the dongle's MAC is found it opens an
 * RFCOMM socket and starts a BluetoothSocketListener on its own thread. A separate thread posts an
 * init record and then a beacon every second. Server replies go through dispatchCommand, and
 * dongle data goes back out through handleRS232data. Static flags such as btSocketConnected,
 * requestDiscovery and initialized are shared by the UI thread, the beacon thread and the listener
 * thread.
 */
package com.example.bt232;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Executors;

public class RS232viaWeb extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener  {

    private static final int REQUEST_ENABLE_BT = 0;
    static View mylayout;
    static BluetoothAdapter mBluetoothAdapter;
	/**
	 * The Serial Port Profile service UUID, which the dongle must advertise for the RFCOMM connect
	 * to succeed.
	 */
	private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");    
	public static Vector<String> mArrayAdapter = new Vector<String>();
	static boolean requestDiscovery = true;
	static boolean myPair = false;


	static Handler messageHandler = new Handler();
	private static String ServerIP;
	static boolean btSocketConnected = false;
	static boolean bStarted = false;
	public static String cableEnd ="";
   
	private static String cableEnd_def ="A";
	private static boolean initialized = false;
	private static String cableNumber;
	static ConnectionManager connectionManager;
	private static BluetoothSocket btClientSocket;
	private static String flagData = "2";
	public static boolean DISCONNECTED=false;
	
	BluetoothSocketListener bsl;
	private BluetoothAdapter btAdapter;
	private BluetoothDevice btDevice;
	private BluetoothSocketListener btSocketListener;
	public static byte[] bt232receiveBuffer;
	
	static String registrationId;
	/**
	 * Discovery stays off for 500 ms between rounds and runs for 5000 ms in each round.
	 */
	private long DiscoveryEnabledAfter = 500;
	private long DiscoveryDisabledAfter = 5000;
	Handler btDiscoveryHandler;
	PendingIntent intentRestart;
	int maxNumberOfRFID = 20;
	int numberRFIDparams = 5;	
	private Handler handler = new Handler();	
	private String BTDMAC_def = "00:01:95:09:09:A2";
	private String BTDMAC = "";
	private String registrationId_def = "1";
	private String ServerIP_def = "relay-host.example";
	private String cableNumber_def = "1";
	private String flagInit = "0";
	private String flagBeacon = "1";

	static TextView messageText;

 @Override
 public void onAttachedToWindow() {
	 super.onAttachedToWindow();
	 // From Android 4.0 on, a window's type can't change once it is added
	 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		 this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
 }
 
 /**
  * Swallow the volume keys and long search presses
  */
 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event ) {
   // A long press of the search key is reported as handled without calling super, which swallows
   // it.
   boolean flag = keyCode == KeyEvent.KEYCODE_SEARCH && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS;
 
  if (!flag) {
       if (event.getKeyCode() == KeyEvent.KEYCODE_POWER)
       {
           Toast.makeText(this, "you pressed the power button", Toast.LENGTH_SHORT).show();
           return true;
       }

       if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
           return true;
       }

       flag = super.onKeyDown(keyCode, event);
   }

   return flag;
 }

 /**
  * Ask for confirmation before exiting
  */
 @Override
 public void onBackPressed() {

	// Put up dialog to confirm exit from app
	final AlertDialog.Builder alertDialogBuilder =
		    new AlertDialog.Builder(this);
	alertDialogBuilder.setTitle("Exit RS232 via Web?");
		// set dialog message
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int id) {
						// if this button is clicked, stop the task
					// activity
					if ( mBluetoothAdapter.isEnabled()) {
						mBluetoothAdapter.disable();
					}				
					// Both runnables reschedule each other, so they must be removed before exiting
					// or a pending one could run during shutdown.
					btDiscoveryHandler.removeCallbacks(btDiscoveryEnabler);
					btDiscoveryHandler.removeCallbacks(btDiscoveryDisabler);
					
					System.exit(0);
				}
			});
			// Make dialog disappear on its own after 'timeOut'
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();  
			// Without a tap the dialog closes itself after 1500 ms, which counts as declining to
			// exit.
			timerDelayRemoveDialog(1500,alertDialog );
}
 
 /**
  * Make the Dialog Exit window on its own 
  */
	public void timerDelayRemoveDialog(long time, Dialog d){
		new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {       
            d.dismiss();              
        }
   }, time);            
 }
 	
 /**
  * Start of main program 
  */
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt232);

		// Set up the window layout
		PreferenceManager.getDefaultSharedPreferences(this)
		.registerOnSharedPreferenceChangeListener(this);
		
		mylayout = this.findViewById(R.id.my_layout);
		mylayout.setBackgroundColor(Color.rgb(65,105,225));
		messageText = findViewById(R.id.text_messages);
		messageText.setTextSize(25);
		messageText.setTextColor(Color.BLACK);
		messageText.setText("Searching for BT-to-RS232 dongle");
		
		//Fetch registration parameters
		BTDMAC = Prefs.getBTDMAC(getApplicationContext());
		// An empty MAC falls back to the built-in default, and upper-casing it lets it match the
		// upper-cased addresses compared in mReceiver.
		if ( BTDMAC.equals("") ) BTDMAC = BTDMAC_def;
		BTDMAC = BTDMAC.toUpperCase();
		
		registrationId = Prefs.getREGISTRATIONID(getApplicationContext());
		if ( registrationId.equals("") ) registrationId = registrationId_def;
		
		ServerIP = Prefs.getSERVERIP(getApplicationContext());
		if ( ServerIP.equals("") ) ServerIP = ServerIP_def;
		
		cableNumber = Prefs.getCABLENUMBER(getApplicationContext());
		if ( cableNumber.equals("") )  cableNumber = cableNumber_def;		

		btSocketConnected = false;
		
	    // Register the BroadcastReceiver
		btDiscoveryHandler = new Handler();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);

		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Make sure it's disabled when the activity is created
		if (mBluetoothAdapter.isEnabled()) {
	    mBluetoothAdapter.disable();
		}	
		
		// The beacon thread starts before any socket exists, so the server sees the init record
		// whether or not the dongle is connected.
		new Thread(new threadChecker()).start();
		btSocketListener = new BluetoothSocketListener(btClientSocket, messageHandler, messageText);
		// Start discovering as soon as the app starts 
		btDiscoveryHandler.postDelayed(btDiscoveryEnabler, DiscoveryEnabledAfter);
    }

	/**
	 * Wraps bytes read from the dongle in a data-type record and relays it to the server.
	 */
	public static void handleRS232data(byte[] bbuf) {
		
		updateServer(createRecord(bbuf,flagData));		
	}
	
	private static void updateServer(String requestData) {
		final String uri = "http://"+ServerIP+"/RS232ViaWeb/RequestRS232viaWeb.asp";	
		     		connectionManager = new ConnectionManager();
		     		try{
		     		// A non-empty reply is a command for this cable end. An empty reply or an
		     		// exception marks the link DISCONNECTED, and an exception also clears
		     		// initialized so the next beacon tick sends a new init record.
		     		String info = connectionManager.sendPost(uri, "reqParam=" + requestData);
		     		if (!info.equals("" )) {
		     		DISCONNECTED=false;
		     		dispatchCommand(info);
		     		}  
		     		else { DISCONNECTED=true; }
		     		} catch (Exception e){
		     		DISCONNECTED=true;
		     		initialized=false;
		     		}
		     	
	}
	
	private static void  dispatchCommand(String response) {
		if (response.startsWith("init:")) {
			// A bare "init:" means the cable is already fully in use, so an error is shown and
			// initialized is cleared to retry. A reply such as "init:B" assigns this device end
			// "B".
			if ( response.length() == 5 ) { 
				// Means cable configuration is already in use; flag for a different configurations
				messageHandler.post(new MessagePoster(messageText, "\n" + "RS232-via-Web cable configuration is already in use. \n" 
						+ "\nNo additional connections allowed to this cable. \n" 
						+ "\n Release one of the cable's end or use a different cable number."));				
				initialized=false;

				
			}
			else {
			   cableEnd = response.substring(5,6);
			}
		}
		else
		{
			byte[] inpBytes;
			if (response.startsWith("delta:")) {
				inpBytes = response.getBytes();
			}
			else {
			    // Commands other than status messages arrive as hex text and are turned back into
			    // raw bytes before being sent to the dongle.
			    inpBytes = HexStringToByteArray(response);
			}
			BluetoothSocketListener.sendByteArrayOut(inpBytes);
		}
	}

	 // Send an init record, then a keep-alive beacon every second
	 
	private class threadChecker implements Runnable{
	    	@Override
	    	public void run() {
	    	  // The outer loop restarts the 1-second cycle after an interrupt, and clearing
	    	  // initialized makes the next record an init.
	    	  while (true) {
		        try {
		        	   while ( true) {
		        		   Thread.sleep(1000);
			        	   byte[] bbuf = new byte[0];
			        	   String req;
			        	   // initialized is also cleared by updateServer, dispatchCommand and
			        	   // preference changes, and each of these makes the next tick send an
			        	   // init record again.
			        	   if (initialized == false) {
			        		   req = createRecord(bbuf,flagInit);
			        		   initialized = true;
			        	   }
			        	   else {
			        	       req = createRecord(bbuf,flagBeacon);
			        	   }
			        	   updateServer(req);
		        	   }
	            } catch (InterruptedException e) {
	            	initialized = false;
	            }
	    	  }
	    	}
	}

	private static String createRecord(byte[] buf,String reqType) {
    	int buffSize = 0;
    	if (buf != null)	
		   buffSize = buf.length;		
	    String recheader;
	    if (cableEnd.equals(""))
	    	cableEnd = cableEnd_def;
    	// The header is the registration ID padded to 12, the cable number padded to 2, the
    	// one-letter cable end, the one-character type and the payload length padded to 4. For
    	// example, ID "1", cable "1", end "A" and a beacon with no data give
    	// "00000000000101A110000", a 20-character header.
    	recheader =  padCharacter("0",12,registrationId) 
	 	+ padCharacter("0",2,cableNumber) + cableEnd + reqType + padCharacter("0",4,"" + buffSize); 
	    byte[] recheaderBytes = recheader.toUpperCase().getBytes();
	    byte[] recordData = concat(recheaderBytes,buf);
	    // Each byte becomes two hex digits. Because the header starts with ASCII digits, the
	    // leading zero never drops, and a 20-byte header alone gives exactly the 40-digit minimum.
	    return stringToHex(new String(recordData, StandardCharsets.ISO_8859_1));
		
	}
	
	public static String padCharacter(String c, int num, String str) 
	{
	     int sz = str.length();

	     // Prepends c until the string reaches num characters, so ("0",4,"7") gives "0007", and a
	     // string already longer than num, such as "12345", comes back unchanged.
	     for(int i=1; i<=num-sz; ++i) {
	        str = c + str;
	     }

	     return str;
	}

    public String bytesToHex(byte[] bytes) {
        if(bytes != null) {
            // Produces two lowercase hex digits per byte, and a null array gives an empty string.
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for(int i=0; i < bytes.length; i++)
                sb.append(String.format("%02x", bytes[i]));
            return sb.toString();
        } else
            return "";
    }

    public static String stringToHex(String arg) {
  	  // BigInteger with signum 1 reads the bytes as one unsigned number, and %040x prints it in
  	  // hex padded to at least 40 digits.
  	  return String.format("%040x", new BigInteger(1, arg.getBytes(StandardCharsets.ISO_8859_1)));
  	}
    
    private static byte[] HexStringToByteArray(String s) {
                int len = s.length();
                byte[] data = new byte[len / 2];
                // Reads two hex digits per byte, so "0A1f" gives {0x0A, 0x1F}. A string of odd
                // length makes charAt(i+1) throw on the last digit.
                for (int i = 0; i < len; i += 2) {
                     data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)   
                                             + Character.digit(s.charAt(i+1), 16));
                }
                return data;
    }
    
    private void checkDiscovery() {

    	if (mBluetoothAdapter.isEnabled()) {
    		// An existing socket is probed first, so a dead link is seen as disconnected before
    		// the branch below decides between reconnecting and showing the red state.
    		if (btSocketConnected)
    			checkBTconnection();
		
    		if (myPair || btSocketConnected) {
    		    requestDiscovery = false;			// No need to request discovery
    		    mylayout.setBackgroundColor(Color.GREEN);

    		    // initBT connects on the calling thread, which here is the UI thread, from either
    		    // the receiver or the disabler runnable.
    		    if (btSocketConnected == false ) 
    		    	initBT(BTDMAC);
    		    
    		} else {
    			requestDiscovery = true;
    			btSocketConnected = false;
    			mylayout.setBackgroundColor(Color.RED); 
    			messageText.setText("no Bluetooth dongle connection");

    		} 
    	}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String sMAC = device.getAddress().toUpperCase();
				
				// Only the configured dongle counts as a match, and finding it connects at once
				// instead of waiting for the 5-second round to end.
				if ( sMAC.equals(BTDMAC)) {
					myPair = true;
					checkDiscovery();
				}
				
			}
		}
	};
	
	public Runnable btDiscoveryEnabler = new Runnable() {
        public void run() {
        	
        	if (!mBluetoothAdapter.isEnabled ()) { 
				mBluetoothAdapter.enable();
            }
        	// While a socket is connected the adapter stays enabled but no discovery is started,
        	// and myPair is only cleared before a new search.
        	if (!btSocketConnected) {
        		myPair = false;
            	mBluetoothAdapter.startDiscovery();
        	}	
        	btDiscoveryHandler.postDelayed(btDiscoveryDisabler, DiscoveryDisabledAfter);  //Turn it off after 'DiscoveryDisabledAfter'
        }    
    };
    public Runnable btDiscoveryDisabler = new Runnable() {
        public void run() {
			mBluetoothAdapter.cancelDiscovery();		

			checkDiscovery();
           // Schedule the next discovery round
        	btDiscoveryHandler.postDelayed(btDiscoveryEnabler, DiscoveryEnabledAfter);
        }    
    };
 
    public void checkBTconnection(){
		// Check to see if the connection is still alive.
		 try {
			 // Getting the output stream is the only liveness probe here. If it throws, the socket
			 // is closed and the flags make the next rounds search again.
			 btClientSocket.getOutputStream();
		 } catch (IOException ex) {
		    try {
				btClientSocket.close();
			    } catch (IOException ex2) {} 
	    	    requestDiscovery = true;			// Request discovery
	    	    btSocketConnected = false;

		 }
    }
    public final void initBT(String btMac) {
    	
        btAdapter = BluetoothAdapter.getDefaultAdapter();		
		btDevice = btAdapter.getRemoteDevice(btMac);

        try {
            btClientSocket = btDevice.createRfcommSocketToServiceRecord(MY_UUID_INSECURE);
            // connect() blocks until the dongle accepts or the attempt fails, and on failure the
            // half-open socket is closed and the flags are left unchanged.
            btClientSocket.connect();
            BluetoothSocketListener bsl = new BluetoothSocketListener(btClientSocket, handler, messageText);
    	    mylayout.setBackgroundColor(Color.GREEN);
            messageText.setText("initialized");
     		btSocketConnected = true;
            // Each successful connect gets its own single-thread executor, so the listener's
            // blocking read never runs on the UI thread.
            Executors.newSingleThreadExecutor().submit(bsl);
            
        } catch (IOException e) {
    	    messageText.setText("BT socket connection error");
            try {
				if (btClientSocket != null)
					btClientSocket.close();
			    } catch (IOException ex2) {} 

        }
    	
    }
           
 	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_bt232, menu);
		
		
		return true;
	}
    
	
	@Override
	public void onSharedPreferenceChanged(
			android.content.SharedPreferences sharedPreferences, String key) {
		//Fetch registration parameters
		BTDMAC = Prefs.getBTDMAC(getApplicationContext());
		if ( BTDMAC.equals("") ) BTDMAC = BTDMAC_def;
		BTDMAC = BTDMAC.toUpperCase();
		
		registrationId = Prefs.getREGISTRATIONID(getApplicationContext());
		if ( registrationId.equals("") ) registrationId = registrationId_def;
		
		ServerIP = Prefs.getSERVERIP(getApplicationContext());
		if ( ServerIP.equals("") ) ServerIP = ServerIP_def;
		
		cableNumber = Prefs.getCABLENUMBER(getApplicationContext());
		if ( cableNumber.equals("") )  cableNumber = cableNumber_def;		
		// Clearing initialized makes the beacon thread re-register with the new ID, cable number
		// or server on its next tick.
		initialized =false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean bReturn = true;
	    switch (item.getItemId()) {
	            case R.id.pref:
	                startActivity(new Intent(this, Prefs.class));
	                break;
	            default:
	                // Returning false for any other item lets the framework handle it.
	                bReturn = false;
	    }

	    return bReturn;
	}
	
	public static byte[] concat(byte[]... arrays) {
		  int totalLength = 0;
		  for (int i = 0; i < arrays.length; i++) {
		    // Every array must be non-null, because a null one throws here. The lengths are summed
		    // first so the result is allocated only once, so a 20-byte header and a 3-byte payload
		    // give 23 bytes in order.
		    totalLength += arrays[i].length;
		  }

		  byte[] result = new byte[totalLength];

		  int currentIndex = 0;
		  for (int i = 0; i < arrays.length; i++) {
		    System.arraycopy(arrays[i], 0, result, currentIndex, arrays[i].length);
		    currentIndex += arrays[i].length;
		  }

		  return result;
		}

}
