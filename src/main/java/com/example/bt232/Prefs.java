/*
 * Shows the settings screen defined by the settings XML resource and gives static getters that
 * read the same default shared preferences. Each getter returns the stored string or a fallback,
 * which is empty for the MAC, registration ID and server address and "1" for the cable number.
 * Callers swap an empty value for their own defaults.
 */
package com.example.bt232;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Prefs extends PreferenceActivity {
 
	
	private static final String REGISTRATION_ID = "RegistrationID";
	private static final String REGISTRATION_ID_DEF = "";

	private static final String BTD_MAC = "BTDMAC";
	private static final String BTD_MAC_DEF = "";


	private static final String KEY_SERVERIP = "ServerIP";
	private static final String KEY_SERVERIP_DEF = "";
	
	private static final String KEY_CABLENUMBER = "cableNumber";
	private static final String KEY_CABLENUMBER_DEF = "1";
	
@Override
protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The preference keys in the settings resource must match the key constants above, or the
    // getters never see what the user enters.
    addPreferencesFromResource(R.xml.settings);
}
public static String getBTDMAC(final Context context) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString(BTD_MAC, BTD_MAC_DEF);
}
public static String getREGISTRATIONID(final Context context) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString(REGISTRATION_ID, REGISTRATION_ID_DEF);
}
public static String getSERVERIP(final Context context) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString(KEY_SERVERIP, KEY_SERVERIP_DEF);
}
public static String getCABLENUMBER(final Context context) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString(KEY_CABLENUMBER, KEY_CABLENUMBER_DEF);
}
}
