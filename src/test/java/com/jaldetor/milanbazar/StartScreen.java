package com.jaldetor.milanbazar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/**
 * The start, not a test: starts the API stand-in on this machine, opens PointAddActivity as the
 * launcher does for the user given by -Duser (default 1), waits for its two loading calls and
 * prints what the screen shows. Run: mvn -B -q test -Dtest=StartScreen -Duser=1
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(0, System.getProperty("data", "stubs/apiserver/data.json"));
        System.setProperty("api.url", server.url());
        PointAddActivity screen = PointAddActivityTest.open(System.getProperty("user", "1"));
        PointAddActivityTest.waitFor(() -> screen.upi_payment_id != null && screen.max_amt != 0);
        System.out.println("Last request: " + screen.tvrequestnumber.getText() + ", " + screen.tvrequestamount.getText()
                + ", " + screen.tvrequestday.getText() + ", " + screen.tvrequeststatus.getText());
        System.out.println("Points allowed: " + screen.min_amt + " to " + screen.max_amt);
        server.stop();
    }
}
