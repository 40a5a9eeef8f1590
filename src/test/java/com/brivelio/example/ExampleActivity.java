package com.brivelio.example;

import android.os.Bundle;
import android.util.Xml;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.xmlpull.v1.XmlPullParser;

/**
 * The example app's MainActivity: Cordova's activity, with the features that plugin.xml adds to
 * res/xml/config.xml, as `cordova plugin add` would.
 */
public class ExampleActivity extends CordovaActivity {
    private final AtomicInteger runningActions = new AtomicInteger();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    @Override
    protected void loadConfig() {
        super.loadConfig();
        ConfigXmlParser parser = new ConfigXmlParser();
        try (Reader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            parser.parse(xml);
        } catch (Exception e) {
            throw new IllegalStateException("plugin.xml cannot be read", e);
        }
        pluginEntries.addAll(parser.getPluginEntries());
        // No page loads behind the bridge here, so no load timeout waits on the thread pool.
        preferences.set("LoadUrlTimeoutValue", 0);
    }

    /** The bridge that the page's cordova.js talks to. */
    CordovaBridge bridge() throws ReflectiveOperationException {
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        return (CordovaBridge) field.get(appView.getEngine());
    }

    /** Cordova's cached thread pool, counting the actions that run on it so that they can be awaited. */
    @Override
    protected CordovaInterfaceImpl makeCordovaInterface() {
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
            @Override
            public void execute(Runnable command) {
                runningActions.incrementAndGet();
                super.execute(command);
            }

            @Override
            protected void afterExecute(Runnable command, Throwable thrown) {
                runningActions.decrementAndGet();
            }
        };
        return new CordovaInterfaceImpl(this, threadPool) {
            @Override
            public Object onMessage(String id, Object data) {
                return ExampleActivity.this.onMessage(id, data);
            }
        };
    }

    void awaitThreadPool() throws InterruptedException {
        while (runningActions.get() > 0) {
            Thread.sleep(10);
        }
    }
}
