/*
 * Checks that the CDVBrivelioHomeKit plugin rejects an action.
 */
package com.brivelio.homekit;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import com.brivelio.example.ExampleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CDVBrivelioHomeKitTest {

    @Test
    public void everyActionIsInvalid() throws Exception {
        // getHomes on callback id 1 gets status 7, INVALID_ACTION.
        assertThat(ExampleApp.launch(null).call("CDVBrivelioHomeKit", "getHomes", "[]"), containsString(" F07 CDVBrivelioHomeKit1 sInvalid action"));
    }
}
