/*
 * Drives the CDVBrivelioDeeplinks plugin through ExampleApp. onDeepLink registers a listener that
 * gets the launch link and each link that a later intent delivers, setEnabled gates delivery, and
 * removing or replacing the listener ends its callback with a failure. Listener replies read S11,
 * where the 1 is keepCallback, so one callback id serves every link. Ids start at 1 because no
 * call precedes a test's own calls.
 */
package com.brivelio.deeplinks;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import android.content.Intent;
import android.net.Uri;

import com.brivelio.example.ExampleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CDVBrivelioDeeplinksTest {
    private static final String SERVICE = "CDVBrivelioDeeplinks";

    @Test
    public void onDeepLinkGetsTheLaunchLinkThenEachLaterLink() throws Exception {
        ExampleApp app = ExampleApp.launch("brivelio://devices/lamp?room=kitchen#power");
        // The launch link is parsed into url, path (after the host), queryString, scheme, host and
        // fragment; an intent without extras gives "extra":{}.
        assertThat(app.call(SERVICE, "onDeepLink", "[]"), containsString(" S11 CDVBrivelioDeeplinks1 {\"url\":\"brivelio:\\/\\/devices\\/lamp?room=kitchen#power\","
            + "\"path\":\"\\/lamp\",\"queryString\":\"room=kitchen\",\"scheme\":\"brivelio\",\"host\":\"devices\",\"fragment\":\"power\",\"extra\":{}}"));

        Intent later = new Intent(Intent.ACTION_VIEW, Uri.parse("brivelio://scenes/evening"));
        later.putExtra("source", "widget");
        later.putExtra("ids", new int[] {4, 2});
        // The later link reuses listener id 1 and has no queryString or fragment keys, since its
        // URI has neither.
        String reply = app.link(later);
        assertThat(reply, containsString(" S11 CDVBrivelioDeeplinks1 {\"url\":\"brivelio:\\/\\/scenes\\/evening\","
            + "\"path\":\"\\/evening\",\"scheme\":\"brivelio\",\"host\":\"scenes\",\"extra\":{"));
        // The extras are checked apart from the rest, so their order inside extra does not matter;
        // the int array arrives as a JSON array.
        assertThat(reply, containsString("\"ids\":[4,2]"));
        assertThat(reply, containsString("\"source\":\"widget\""));
    }

    @Test
    public void removeDeepLinkListenerEndsTheListener() throws Exception {
        ExampleApp app = ExampleApp.launch(null);
        // A launch without a link gives the new listener nothing yet.
        assertEquals("", app.call(SERVICE, "onDeepLink", "[]"));
        String reply = app.call(SERVICE, "removeDeepLinkListener", "[]");
        // Removal fails the listener's own callback (id 1) and succeeds on the removal call (id
        // 2).
        assertThat(reply, containsString(" F09 CDVBrivelioDeeplinks1 scallback removed"));
        assertThat(reply, containsString(" S01 CDVBrivelioDeeplinks2 sOK"));
        // With no listener left, a new link produces no reply.
        assertEquals("", app.link("brivelio://scenes/evening"));
    }

    @Test
    public void linksThatArriveWhileDisabledAreDropped() throws Exception {
        ExampleApp app = ExampleApp.launch(null);
        app.call(SERVICE, "onDeepLink", "[]");
        // The flag is a boolean payload: t or f, default true.
        assertThat(app.call(SERVICE, "isEnabled", "[]"), containsString(" S01 CDVBrivelioDeeplinks2 t"));
        assertThat(app.call(SERVICE, "setEnabled", "[false]"), containsString(" S01 CDVBrivelioDeeplinks3 f"));
        // While disabled, the link produces no reply.
        assertEquals("", app.link("brivelio://scenes/dropped"));
        assertThat(app.call(SERVICE, "setEnabled", "[true]"), containsString(" S01 CDVBrivelioDeeplinks4 t"));
        assertThat(app.link("brivelio://scenes/evening"), containsString(" S11 CDVBrivelioDeeplinks1 {\"url\":\"brivelio:\\/\\/scenes\\/evening\""));
    }

    @Test
    public void setEnabledRejectsAValueThatIsNotABoolean() throws Exception {
        ExampleApp app = ExampleApp.launch(null);
        assertThat(app.call(SERVICE, "setEnabled", "[\"maybe\"]"), containsString(" F09 CDVBrivelioDeeplinks1 serror: "));
        // The rejected value leaves the flag true.
        assertThat(app.call(SERVICE, "isEnabled", "[]"), containsString(" S01 CDVBrivelioDeeplinks2 t"));
    }

    @Test
    public void aSecondListenerEndsTheFirst() throws Exception {
        ExampleApp app = ExampleApp.launch(null);
        app.call(SERVICE, "onDeepLink", "[]");
        // The first listener (id 1) gets the failure, and later links go to the second listener
        // (id 2).
        assertThat(app.call(SERVICE, "onDeepLink", "[]"), containsString(" F09 CDVBrivelioDeeplinks1 scallback overwritten"));
        assertThat(app.link("brivelio://scenes/evening"), containsString(" S11 CDVBrivelioDeeplinks2 {"));
    }

    @Test
    public void anUnknownActionIsInvalid() throws Exception {
        // An unknown action yields status 7, INVALID_ACTION.
        assertThat(ExampleApp.launch(null).call(SERVICE, "openLink", "[]"), containsString(" F07 CDVBrivelioDeeplinks1 sInvalid action"));
    }
}
