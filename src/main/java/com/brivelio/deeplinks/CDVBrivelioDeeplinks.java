/*
 * Turns Android intents that carry a data URI into JSON deep-link events and delivers them to a
 * single JavaScript callback that stays open across results. The launch intent is handled in
 * initialize and later ones in onNewIntent; both go through handleIntent, which stores only the
 * newest event in lastEvent and then calls consumeEvents. consumeEvents sends and clears the event
 * only when the plugin is enabled and a callback is registered. An event that arrives before
 * onDeepLink is called, or while the plugin is disabled, waits until addHandler or setEnabled runs
 * consumeEvents again. Intent extras are copied into the event's extra field through
 * _bundleToJson.
 */
package com.brivelio.deeplinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Collection;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDVBrivelioDeeplinks extends CordovaPlugin {
	
	// LOG VARS
	private static final String TAG = "CDVBrivelioDeeplinks";
	
	// METHOD NAMES
	private static final String ACTION_IS_PLUGIN_ENABLED = "isEnabled";
	private static final String ACTION_SET_PLUGIN_ENABLED = "setEnabled";
	private static final String ACTION_ON_DEEP_LINK = "onDeepLink";
	private static final String ACTION_REMOVE_DEEP_LINK_LISTENER = "removeDeepLinkListener";
	

	/**
	 * The single registered onDeepLink callback, kept open by setKeepCallback so it can receive
	 * many events; it is failed with an error when it is replaced or removed.
	 */
	private CallbackContext deepLinkCallback = null;
	/**
	 * Pending event not yet delivered; each handled intent overwrites it, so if two intents arrive
	 * before a callback exists, only the second is delivered.
	 */
	private JSONObject lastEvent = null;
	/**
	 * Read both when an intent arrives (disabled drops the intent outright) and when delivering
	 * (disabled keeps the pending event).
	 */
	private boolean pluginEnabled = true;
	/**
	 * Set at the end of initialize; until then onNewIntent forces the plugin enabled, so an early
	 * intent is not dropped by the disabled filter.
	 */
	private boolean didInitialize = false;
	
	@Override
	public void onNewIntent(Intent intent) {
		if (!this.didInitialize) {
			// force plugin enabled until initialization has completed
			this.pluginEnabled = true;
		}
		this.handleIntent(intent);
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		Log.d(CDVBrivelioDeeplinks.TAG, "initialize");
		super.initialize(cordova, webView);
		// Forcing enabled here lets the launch intent pass the disabled filter in handleIntent.
		this.pluginEnabled = true;
		Intent startIntent = cordova.getActivity().getIntent();
		this.handleIntent(startIntent);
		// Set only after the launch intent is handled, so intents seen during initialization are
		// still treated as early ones.
		this.didInitialize = true;
	}

	/**
	 * Dispatches the four action names; returning false for any other action lets Cordova report
	 * it as an invalid action.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (CDVBrivelioDeeplinks.ACTION_ON_DEEP_LINK.equals(action)) {
			this.addHandler(args, callbackContext);
		} else if (CDVBrivelioDeeplinks.ACTION_REMOVE_DEEP_LINK_LISTENER.equals(action)) {
			this.removeDeepLinkListener(callbackContext);
		} else if (CDVBrivelioDeeplinks.ACTION_IS_PLUGIN_ENABLED.equals(action)) {
			this.sendEnabledStateResult(callbackContext);
		} else if (CDVBrivelioDeeplinks.ACTION_SET_PLUGIN_ENABLED.equals(action)) {
			this.setPluginEnabled(args, callbackContext);
		} else {
			return false;
		}
		return true;
	}

	/* Plugin called methods */
	
	private void sendEnabledStateResult(CallbackContext callbackContext) {
		Log.d(CDVBrivelioDeeplinks.TAG, "sendEnabledStateResult()");
		
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, this.pluginEnabled);
		callbackContext.sendPluginResult(pluginResult);
		
		// in case event was triggered on launch but plugin was disabled,
		// enabling the plugin should consume it and trigger it's callback.
		// at this point, the pluginEnabled flag was already updated
		this.consumeEvents();
	}

	/**
	 * Fails the current callback so the JavaScript side learns it will get no more events, then
	 * confirms to the caller; a pending lastEvent is kept for the next handler added.
	 */
	private void removeDeepLinkListener(CallbackContext callbackContext) {
		Log.d(CDVBrivelioDeeplinks.TAG, "removeDeepLinkListener()");
		// Emit an error for the old handler
		if (this.deepLinkCallback != null) {
			Log.d(CDVBrivelioDeeplinks.TAG, "removing active callback...");
			this.deepLinkCallback.error("callback removed");
			this.deepLinkCallback = null;
		}
		// Return an OK status to the web page that called removeDeepLinkListener
		callbackContext.success("OK");
	}

	/**
	 * Registers a deep link callback with the plugin.
	 * The callback receives pending and future deep link events.
	 */
	private void addHandler(JSONArray args, CallbackContext callbackContext) {
		Log.d(CDVBrivelioDeeplinks.TAG, "addHandler()");
		// Only one callback is kept, so a previous one is failed with an error before it is
		// replaced.
		if (this.deepLinkCallback != null) {
			Log.d(CDVBrivelioDeeplinks.TAG,"WARNING: overwriting existing callback!");
			this.deepLinkCallback.error("callback overwritten");
		}
		this.deepLinkCallback = callbackContext;
		// Delivers a pending launch event right away if the plugin is enabled.
		this.consumeEvents();
	}

	private void sendToJs(JSONObject event, CallbackContext callbackContext) {
		Log.d(CDVBrivelioDeeplinks.TAG, "sendToJs()");
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, event);
		// Keeps the callback open so later deep links can reuse the same callbackContext.
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
	}
	
	private void setPluginEnabled(JSONArray args, CallbackContext callbackContext) {
		try {
			// getBoolean throws on a missing argument, or one that is neither a boolean nor a
			// true/false string; the catch reports that as an error and leaves pluginEnabled
			// unchanged.
			this.pluginEnabled = args.getBoolean(0);
			Log.d(CDVBrivelioDeeplinks.TAG, "setPluginEnabled(): " + this.pluginEnabled);
			// Answers with the new state and, through sendEnabledStateResult, flushes any event
			// held while the plugin was disabled.
			this.sendEnabledStateResult(callbackContext);
		} catch (Exception ex) {
			String msg = ex.getMessage();
			Log.d(CDVBrivelioDeeplinks.TAG, "setPluginEnabled() error: " + msg);
			callbackContext.error("error: " + msg);
		}
	}
	
	/* Plugin interal methods */
	
	private synchronized void consumeEvents() {
		Log.d(CDVBrivelioDeeplinks.TAG, "consumeEvents()");
		// Both early returns leave lastEvent in place so a later call can still deliver it;
		// lastEvent is cleared right after sendToJs, so each event is sent at most once.
		if (!this.pluginEnabled) {
			Log.d(CDVBrivelioDeeplinks.TAG, "plugin is disabled, skipping event consumption");
			return;
		}
		if (this.lastEvent == null || this.deepLinkCallback == null) {
			Log.d(CDVBrivelioDeeplinks.TAG, "last event or deeplink callback is null, skipping event consumption");
			return;
		}
		this.sendToJs(this.lastEvent, this.deepLinkCallback);
		this.lastEvent = null;
	}

	/**
	 * Synchronized like consumeEvents, so building lastEvent and delivering it can't interleave
	 * with another delivery on this instance.
	 */
	private synchronized void handleIntent (Intent privateIntent) {
		String strPrivateIntentData = privateIntent.getDataString();
		String privateIntentAction = privateIntent.getAction();
		String privateIntentScheme = privateIntent.getScheme();
		Uri privateIntentData = privateIntent.getData();
		
		
		
		Log.d(CDVBrivelioDeeplinks.TAG, "Got a new intent: " + privateIntentAction + " " + privateIntentScheme + " " + privateIntentData + " " + strPrivateIntentData);
		
		if (!this.pluginEnabled) {
			// filter 1: discard if explicitly disabled
			Log.d(CDVBrivelioDeeplinks.TAG, "plugin is disabled, skipping intent consumption");
			return;
		}
		if (privateIntentData == null) {
			// filter 2: discard if the intent carries no data URI
			Log.d(CDVBrivelioDeeplinks.TAG, "intent does not target this app, skipping intent consumption");
			return;
		}
		
		// A null extras bundle becomes an empty object, so the extra field is always an object.
		JSONObject pluginIntentExtra = this._bundleToJson(privateIntent.getExtras());
		
		try {
			// 	Create JSONObject to pass to success callback

			
			this.lastEvent = new JSONObject();

			this.lastEvent.put("url", privateIntentData.toString());
			this.lastEvent.put("path", privateIntentData.getPath());
			this.lastEvent.put("queryString", privateIntentData.getQuery());
			this.lastEvent.put("scheme", privateIntentData.getScheme());
			this.lastEvent.put("host", privateIntentData.getHost());
			this.lastEvent.put("fragment", privateIntentData.getFragment());
			
			
			this.lastEvent.put("extra", pluginIntentExtra);
		
			
			// Call the deep link callback
			this.consumeEvents();
		} catch (JSONException e) {
			Log.e(CDVBrivelioDeeplinks.TAG, "Unable to process URL scheme deeplink", e);
		}

	}
	
	/* Utilities */
	
	private JSONObject _bundleToJson (Bundle bundle) {
		// A null bundle yields an empty object.
		if (bundle == null) {
			return new JSONObject();
		}
		JSONObject o = new JSONObject();
		// A key whose value can't be put is skipped by the empty JSONException catch, so one bad
		// value doesn't lose the others.
		for (String k : bundle.keySet()) {
			try {
				try {
					// use JSONObject.wrap when the lookup finds it
					if (o.getClass().getDeclaredMethod("wrap", String.class) != null) {
						o.put(k, JSONObject.wrap(bundle.get(k)));
					}
				} catch (NoSuchMethodException e) {
					// fall back to the local wrap implementation
					o.put(k, this._wrap(bundle.get(k)));
				}
			} catch (JSONException e) {
				// no-op
			}
		}
		return o;
	}
	
	/**
	 * JSON types, boxed primitives and strings pass through; collections and arrays become
	 * JSONArray, maps become JSONObject, and other java.* objects become their toString. Anything
	 * else, or any exception during conversion, gives null.
	 */
	private Object _wrap(Object object) {
		if (object == null) {
			return null;
		}
		
		if ((object instanceof JSONArray) || (object instanceof JSONObject)) {
			return object;
		}
		
		// Returns objects that report equality with null, such as JSONObject.NULL, unchanged.
		if (object.equals(null)) {
			return object;
		}
		
		try {
			if (object instanceof Collection) {
				return new JSONArray((Collection) object);
			} else if (object.getClass().isArray()) {
				return new JSONArray(object);
			} else if (object instanceof Map) {
				return new JSONObject((Map) object);
			} else if (object instanceof Boolean ||
							  object instanceof Byte ||
							  object instanceof Character ||
							  object instanceof Double ||
							  object instanceof Float ||
							  object instanceof Integer ||
							  object instanceof Long ||
							  object instanceof Short ||
							  object instanceof String) {
				return object;
			} else if (object.getClass().getPackage().getName().startsWith("java.")) {
				return object.toString();
			}
		} catch (Exception ignored) {}
		// Ignore
		return null;
	}
}
