package com.brivelio.example;

import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.CordovaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The example app, with Robolectric as the device: starts ExampleActivity and makes the page's
 * calls through Cordova's bridge. Run a calls file with
 * {@code mvn -q test -Dtest=ExampleApp -Dcalls=example/calls.json}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    private static final String PAGE_URL = "file:///android_asset/www/index.html";

    private ActivityController<ExampleActivity> controller;
    private CordovaBridge bridge;
    private int bridgeSecret;
    private int nextCallbackId = 1;

    /** Starts the app, from a VIEW intent with the given link when there is one. */
    public static ExampleApp launch(String link) throws Exception {
        Intent intent = (link == null) ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ExampleApp app = new ExampleApp();
        app.controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        app.bridge = app.controller.get().bridge();
        // As cordova.js does at start-up: opens the reply queue and learns the bridge secret.
        app.bridgeSecret = Integer.parseInt(app.bridge.promptOnJsPrompt(PAGE_URL, "", "gap_init:0"));
        return app;
    }

    public ExampleActivity activity() {
        return controller.get();
    }

    /** Calls an action as cordova.exec does; returns what the page receives, as the bridge gives it. */
    public String call(String service, String action, String args) throws Exception {
        String callbackId = service + nextCallbackId++;
        System.out.println("> " + callbackId + " " + service + "." + action + " " + args);
        String reply = bridge.jsExec(bridgeSecret, service, action, callbackId, args);
        return print((reply == null ? "" : reply) + replies());
    }

    /** A link that arrives while the app runs. */
    public String link(String uri) throws Exception {
        return link(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public String link(Intent intent) throws Exception {
        System.out.println("> link " + intent.getDataString());
        controller.newIntent(intent);
        return print(replies());
    }

    /** The app goes to the background and comes back to the foreground. */
    public String resume() throws Exception {
        System.out.println("> resume");
        controller.pause().resume();
        return print(replies());
    }

    /** Waits for the actions running on Cordova's thread pool, then polls as the page does. */
    private String replies() throws Exception {
        activity().awaitThreadPool();
        String replies = bridge.jsRetrieveJsMessages(bridgeSecret, false);
        return replies == null ? "" : replies;
    }

    private static String print(String replies) {
        if (!replies.isEmpty()) {
            System.out.println("< " + replies);
        }
        return replies;
    }

    /** Runs the calls file named by -Dcalls: {"launch": link, "steps": [call, {"link": uri}, {"resume": true}]}. */
    @Test
    public void run() throws Exception {
        JSONObject calls = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("calls", "example/calls.json")))));
        ExampleApp app = launch(calls.optString("launch", null));
        JSONArray steps = calls.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.has("link")) {
                app.link(step.getString("link"));
            } else if (step.optBoolean("resume")) {
                app.resume();
            } else {
                JSONArray args = step.optJSONArray("args");
                app.call(step.getString("service"), step.getString("action"), args == null ? "[]" : args.toString());
            }
        }
    }
}
