package com.soltaren.driver;

import com.soltaren.driver.home.MainActivity;
import com.soltaren.driver.utility.SessionManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

    @Test
    public void logsInFromTheSplashScreen() throws Exception {
        MainActivity main = loggedInDriver();
        SessionManager session = new SessionManager(app);
        assertTrue(session.getIsDriverLoggedIn());
        assertEquals(server.getDriverId("dana@example.com"), session.getDriverId());
        assertTrue(main.getSupportFragmentManager().getFragments().size() > 0);
    }
}
