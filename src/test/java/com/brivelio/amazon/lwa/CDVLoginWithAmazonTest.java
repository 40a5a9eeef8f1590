/*
 * Drives the CDVLoginWithAmazon plugin through ExampleApp against the Login with Amazon stub and
 * matches the raw strings that Cordova's bridge queue returns. A reply such as " S01
 * CDVLoginWithAmazon2 s..." reads as follows: S or F for success or failure, 0 or 1 for
 * keepCallback, the status (1 OK, 7 INVALID_ACTION, 9 ERROR), the callback id, then the payload,
 * where s marks a string and a JSON object has no prefix. Callback ids count from 1 for each app,
 * and the @Before signOut takes 1, so each test's first call is 2.
 */
package com.brivelio.amazon.lwa;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.brivelio.example.ExampleApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CDVLoginWithAmazonTest {
    private static final String SERVICE = "CDVLoginWithAmazon";
    /**
     * Captures the token value up to the next double quote.
     */
    private static final Pattern ACCESS_TOKEN = Pattern.compile("\"accessToken\":\"([^\"]+)\"");

    private ExampleApp app;

    @Before
    public void launchSignedOut() throws Exception {
        app = ExampleApp.launch(null);
        // The stand-in's account lives as long as the process: each test starts signed out.
        app.call(SERVICE, "signOut", "[]");
    }

    /** Signs in for the profile scope; returns the access token that the page receives. */
    private String signIn() throws Exception {
        // The stub completes an authorization only at the context's next onResume, so authorize
        // itself answers nothing and the token arrives with resume().
        assertEquals("", app.call(SERVICE, "authorize", "[{\"scopes\":[\"profile\"]}]"));
        Matcher token = ACCESS_TOKEN.matcher(app.resume());
        assertTrue(token.find());
        return token.group(1);
    }

    @Test
    public void authorizeAnswersThePageWhenTheAppResumes() throws Exception {
        // The null and empty scope entries do not stop the sign-in; the profile entry is enough
        // for the success reply checked below.
        assertEquals("", app.call(SERVICE, "authorize", "[{\"scopes\":[\"profile\", null, \"\"], \"grantType\":\"accessToken\"}]"));
        String reply = app.resume();
        assertThat(reply, containsString(" S01 CDVLoginWithAmazon2 {\"accessToken\":\""));
        assertThat(reply, containsString("\"redirectUri\":\"amzn:\\/\\/" + app.activity().getPackageName() + "\""));
        assertThat(reply, containsString("\"user\":{\"user_id\":\""));
    }

    @Test
    public void aPendingAuthorizeAnswersItsOwnCallAfterOtherCalls() throws Exception {
        // While authorize (id 2) waits, calls 3 and 4 are answered at once; getUserProfile fails
        // because the @Before signOut cleared every granted scope.
        assertEquals("", app.call(SERVICE, "authorize", "[{\"scopes\":[\"profile\"]}]"));
        assertThat(app.call(SERVICE, "isDeeplinkCaptureEnabled", "[]"), containsString(" S01 CDVLoginWithAmazon3 sfalse"));
        assertThat(app.call(SERVICE, "getUserProfile", "[]"), containsString(" F09 CDVLoginWithAmazon4 sget user profile error: "));
        // resume() answers the waiting request on its own id 2, not on the latest id.
        assertThat(app.resume(), containsString(" S01 CDVLoginWithAmazon2 {\"accessToken\":\""));
    }

    @Test
    public void authorizeFailingOrCancelledReachesThePageAsAnError() throws Exception {
        // An empty scope list makes the stub call onError, which reaches the page as status 9 on
        // id 2.
        app.call(SERVICE, "authorize", "[{\"scopes\":[]}]");
        assertThat(app.resume(), containsString(" F09 CDVLoginWithAmazon2 sauthorize error: "));

        // Sets a one-shot flag in the stub, so the authorize below (id 3) ends in onCancel and the
        // flag is cleared.
        AuthorizationManager.cancelNextAuthorization();
        app.call(SERVICE, "authorize", "[{\"scopes\":[\"profile\"]}]");
        assertThat(app.resume(), containsString(" F09 CDVLoginWithAmazon3 sauthorize cancelled: "));
    }

    @Test
    public void authorizeAVSGetsAnAuthorizationCode() throws Exception {
        assertEquals("", app.call(SERVICE, "authorizeAVS",
            "[{\"deviceSerialNumber\":\"SN-1\", \"productID\":\"speaker\", \"codeChallenge\":\"q1w2e3\", \"extraScopes\":[{\"name\":\"profile\"}]}]"));
        String reply = app.resume();
        assertThat(reply, containsString(" S01 CDVLoginWithAmazon2 {\"authorizationCode\":\""));
        // The code grant leaves the stub's token null, so no accessToken key appears.
        assertThat(reply, not(containsString("accessToken")));
    }

    @Test
    public void authorizeAVSRejectsMissingOptionsOrFields() throws Exception {
        assertThat(app.call(SERVICE, "authorizeAVS", "[]"), containsString(" F09 CDVLoginWithAmazon2 sAVS Authorization options object required"));
        // A missing codeChallenge reaches the page as org.json's exception text on id 3.
        assertThat(app.call(SERVICE, "authorizeAVS", "[{\"deviceSerialNumber\":\"SN-1\", \"productID\":\"speaker\"}]"),
            containsString(" F09 CDVLoginWithAmazon3 scaught JSON exception: org.json.JSONException: No value for codeChallenge"));
        // An empty resume() shows that neither rejected call left an authorization waiting.
        assertEquals("", app.resume());
    }

    @Test
    public void getTokenGivesTheTokenForGrantedScopesOnly() throws Exception {
        String token = signIn();
        // signIn took id 2; with no scopes the stub's check loop runs zero times and reports the
        // token as granted.
        assertThat(app.call(SERVICE, "getToken", "[]"), containsString(" S01 CDVLoginWithAmazon3 {\"accessToken\":\"" + token + "\""));
        // alexa:all was never granted, so the stub gives a null token.
        assertThat(app.call(SERVICE, "getToken", "[{\"scopes\":[\"profile\", \"alexa:all\"]}]"), not(containsString("accessToken")));
    }

    @Test
    public void getUserProfileGivesTheSignedInUser() throws Exception {
        assertThat(app.call(SERVICE, "getUserProfile", "[]"), containsString(" F09 CDVLoginWithAmazon2 sget user profile error: "));
        signIn();
        // signIn took id 3, so the profile reply comes on id 4.
        assertThat(app.call(SERVICE, "getUserProfile", "[]"), containsString(" S01 CDVLoginWithAmazon4 {\"user_id\":\""));
    }

    @Test
    public void signOutForgetsTheSignIn() throws Exception {
        signIn();
        assertThat(app.call(SERVICE, "signOut", "[]"), containsString(" S01 CDVLoginWithAmazon3 ssign out success"));
        // signOut nulled the stub's token, so even a call with no scopes gets none.
        assertThat(app.call(SERVICE, "getToken", "[]"), not(containsString("accessToken")));
    }

    @Test
    public void deeplinkCaptureFlagIsReportedAsAString() throws Exception {
        assertThat(app.call(SERVICE, "isDeeplinkCaptureEnabled", "[]"), containsString(" S01 CDVLoginWithAmazon2 sfalse"));
        assertThat(app.call(SERVICE, "setDeeplinkCaptureEnabled", "[true]"), containsString(" S01 CDVLoginWithAmazon3 strue"));
        assertThat(app.call(SERVICE, "isDeeplinkCaptureEnabled", "[]"), containsString(" S01 CDVLoginWithAmazon4 strue"));
        // The flag travels as a string payload; the non-boolean "yes" ends up as false.
        assertThat(app.call(SERVICE, "setDeeplinkCaptureEnabled", "[\"yes\"]"), containsString(" S01 CDVLoginWithAmazon5 sfalse"));
    }

    @Test
    public void anUnknownActionIsInvalid() throws Exception {
        // An unknown action yields status 7, INVALID_ACTION.
        assertThat(app.call(SERVICE, "refresh", "[]"), containsString(" F07 CDVLoginWithAmazon2 sInvalid action"));
    }
}
