/*
 * Serves three JavaScript actions on Android: reading the connected Wi-Fi name, forcing the app's
 * socket traffic onto Wi-Fi, and opening a system settings screen. initialize must run first,
 * since it fetches the WifiManager and ConnectivityManager and builds the Wi-Fi-only
 * NetworkRequest and the callback that binds the process to an available Wi-Fi network.
 * enforceWiFiUsage registers or unregisters that callback in step with the
 * wifiUsageEnforcementEnabled flag, and onDestroy undoes an active enforcement. Settings screens
 * are picked by a target string that maps to a Settings intent action.
 */
package com.brivelio.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class BrivelioWiFiManager extends CordovaPlugin {
	
	// MARK: Constants
	
	// tag for debug logging
	private static final String TAG = "BrivelioWiFiManager";
	
	private static final String ACTION_ENFORCE_WIFI_USAGE = "enforceWiFiUsage";
	
	// settings screens that can be opened
	private static final String ACTION_OPEN_SETTINGS = "openSettings";
	private static final String SETTINGS_TARGET_WIFI = "wifi";
	private static final String SETTINGS_TARGET_BLUETOOTH = "bluetooth";
	private static final String SETTINGS_TARGET_LOCATION = "location";
	private static final String SETTINGS_TARGET_APPLICATION = "application";
	
	private static final String ACTION_GET_WIFI_SSID = "getConnectedSSID";

	// MARK: State Variables
	private WifiManager wifiManager;
	private ConnectivityManager connectionManager;
	/**
	 * Tracks whether networkChangeListener is registered, so registering and unregistering happen
	 * only on a real change of state.
	 */
	private boolean wifiUsageEnforcementEnabled;
	private NetworkRequest networkChangeRequest;
	private ConnectivityManager.NetworkCallback networkChangeListener;
	
	// MARK: Initialization

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		// grab reference to application context
		Context applicationContext = this.cordova.getActivity().getApplicationContext();

		// grab references to services
		this.wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
		this.connectionManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// initialize enforcement state
		this.wifiUsageEnforcementEnabled = false;
		// Matches only networks with the Wi-Fi transport, so the listener below hears only about
		// Wi-Fi networks.
		this.networkChangeRequest = new NetworkRequest.Builder()
																.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
																.build();
		this.networkChangeListener = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				Log.i(BrivelioWiFiManager.TAG, "ConnectivityManager.NetworkCallback.onAvailable()");
				// bindProcessToNetwork sends this process's traffic through the given network;
				// each onAvailable call rebinds, so the most recently reported network is the one
				// in use.
				if (connectionManager.bindProcessToNetwork(network)) {
					// socket traffic now goes over wifi
					Log.i(BrivelioWiFiManager.TAG, "network enforced");
				} else {
					// socket traffic does not go over wifi
					Log.i(BrivelioWiFiManager.TAG, "network enforcement failed");
				}
			}
		};
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		if (BrivelioWiFiManager.ACTION_GET_WIFI_SSID.equals(action)) {
			Log.i(BrivelioWiFiManager.TAG, BrivelioWiFiManager.ACTION_GET_WIFI_SSID);
			this.getConnectedSSID(callbackContext);
			return true;
		}
		
		if (BrivelioWiFiManager.ACTION_ENFORCE_WIFI_USAGE.equals(action)) {
			Log.i(BrivelioWiFiManager.TAG, BrivelioWiFiManager.ACTION_ENFORCE_WIFI_USAGE);
			// Enforcement defaults to on when no argument is given; optBoolean yields false for a
			// value it can't read as a boolean, so [] enforces, while [false] and ["x"] do not.
			boolean shouldEnforce = args.length() < 1 || args.optBoolean(0);
			this.enforceWiFiUsage(callbackContext, shouldEnforce);
			return true;
		}
		
		if (BrivelioWiFiManager.ACTION_OPEN_SETTINGS.equals(action)) {
			Log.i(BrivelioWiFiManager.TAG, BrivelioWiFiManager.ACTION_OPEN_SETTINGS);
			// args[0] is the settings target and args[1] the new-task flag, which defaults to true
			// when missing; a missing target becomes an empty string, which matches no target, so
			// the call fails as unsupported.
			boolean shouldOpenNewTask = args.length() < 2 || args.optBoolean(1);
			this.openSystemSettings(callbackContext, args.optString(0), shouldOpenNewTask);
			return true;
		}
		
		Log.i(BrivelioWiFiManager.TAG, "Unsupported Action: " + action);
		return false;
	}
	
	@Override
	public void onDestroy() {
		// enforcement ends with the plugin
		if (this.wifiUsageEnforcementEnabled) {
			this.wifiUsageEnforcementEnabled = false;
			// Unregistering before unbinding means no later onAvailable can re-bind the process
			// after the reset.
			this.connectionManager.unregisterNetworkCallback(this.networkChangeListener);
			this.connectionManager.bindProcessToNetwork(null);
		}
	}
	
	// MARK: SDK Features
	
	private void getConnectedSSID (CallbackContext callbackContext) {
		// With the Wi-Fi radio off, an error is returned before any connection info is read.
		if (!this.wifiManager.isWifiEnabled()) {
			callbackContext.error("Not Available (wifi disabled)");
			return;
		}
		
		WifiInfo connectionInfo = this.wifiManager.getConnectionInfo();
		if (connectionInfo == null) {
			callbackContext.error("Not Available (no manager instance)");
			return;
		}
		
		// attempt to get name but fallback to mac address
		String networkName = connectionInfo.getSSID();
		// If no SSID is reported (empty, or WifiManager.UNKNOWN_SSID), the BSSID (access point MAC)
		// is used instead; it is null when no access point is known.
		if (networkName.isEmpty() || WifiManager.UNKNOWN_SSID.equals(networkName)) {
			networkName = connectionInfo.getBSSID();
		}
		
		// Also catches a null or empty BSSID from the fallback, so success always carries a
		// non-empty name.
		if (networkName == null || networkName.isEmpty()) {
			callbackContext.error("Not Available");
			return;
		}
		
		Log.i(BrivelioWiFiManager.TAG, networkName);
		callbackContext.success(networkName);
	}
	
	private void enforceWiFiUsage (CallbackContext callbackContext, boolean shouldEnforce) {
		Log.i(BrivelioWiFiManager.TAG, "enforceWiFiUsage() should enforce: " + shouldEnforce);
		try {
			// Only changes of state act; asking to enforce while already enforcing, or to stop
			// while stopped, changes nothing but still returns the current state as {enforced:
			// ...}.
			if (shouldEnforce && !this.wifiUsageEnforcementEnabled) {
				// enforcement enabled from disabled state
				this.wifiUsageEnforcementEnabled = true;
				// Once registered, the listener's onAvailable binds the process whenever a Wi-Fi
				// network is reported available.
				this.connectionManager.registerNetworkCallback(this.networkChangeRequest, this.networkChangeListener);
			} else if (!shouldEnforce && this.wifiUsageEnforcementEnabled) {
				// enforcement disabled from enabled state
				this.wifiUsageEnforcementEnabled = false;
				this.connectionManager.unregisterNetworkCallback(this.networkChangeListener);
				// socket traffic goes over the default network again
				this.connectionManager.bindProcessToNetwork(null);
			}
			
			JSONObject status = new JSONObject();
			status.put("enforced", this.wifiUsageEnforcementEnabled);
			callbackContext.success(status);
		} catch (Exception ex) {
			// Any exception from the ConnectivityManager calls or from building the JSON status
			// reaches the caller as an error message.
			Log.i(BrivelioWiFiManager.TAG, "enforceWiFiUsage() caught error: " + ex.getMessage());
			callbackContext.error("enforceWiFiUsage error: " + ex.getMessage());
		}
	}
	
	private void openSystemSettings (CallbackContext callbackContext, String settingsTarget, boolean openAsNewTask) {
		Log.d(TAG, "openSystemSettings() " + settingsTarget);
		Intent intent = new Intent();
		
		// An unknown target returns before startActivity, so nothing is launched.
		boolean didPopulateIntent = this.populateIntentForSettingsTarget(intent, settingsTarget);
		if (!didPopulateIntent) {
			callbackContext.error("Unsupported Setting " + settingsTarget);
			return;
		}
		
		if (openAsNewTask) {
			Log.d(TAG, "opening as new task...");
			// separate task, kept out of history and recents
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}
		
		// startActivity only posts the launch, so success is sent without waiting for the screen
		// to appear.
		this.cordova.getActivity().startActivity(intent);
		callbackContext.success("open setting success: " + settingsTarget);
	}
	
	/**
	 * Maps wifi, bluetooth, location and application to Settings actions; matching is exact and
	 * case-sensitive, and any other value returns false.
	 */
	private boolean populateIntentForSettingsTarget (Intent intent, String settingsTarget) {
		if (BrivelioWiFiManager.SETTINGS_TARGET_WIFI.equals(settingsTarget)) {
			intent.setAction(Settings.ACTION_WIFI_SETTINGS);
			return true;
		}
		
		if (BrivelioWiFiManager.SETTINGS_TARGET_BLUETOOTH.equals(settingsTarget)) {
			intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
			return true;
		}
		
		if (BrivelioWiFiManager.SETTINGS_TARGET_LOCATION.equals(settingsTarget)) {
			intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			return true;
		}

		if (BrivelioWiFiManager.SETTINGS_TARGET_APPLICATION.equals(settingsTarget)) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// The application details screen needs a package: URI, built here from the activity's
			// package name so it opens this app's own page.
			intent.setData(Uri.fromParts("package", this.cordova.getActivity().getPackageName(), null));
			return true;
		}
		
		return false;
	}
}
