/*
 * Android stub: every action only logs a warning and returns false, so Cordova reports each call
 * as an invalid action and nothing else happens.
 */
package com.brivelio.homekit;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CDVBrivelioHomeKit extends CordovaPlugin {
	
	private static final String TAG = "CDVBrivelioHomeKit";
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// no-op for android
		Log.w(CDVBrivelioHomeKit.TAG, "HomeKit plugin should not be invoked on android platform");
		
		return false;
	}
}
