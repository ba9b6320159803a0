package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: the launch, from the splash through the hello and its follow-up requests to the home page.
 */
public class LaunchTest extends SiteTest {

    @Test
    public void launchShowsTheHomePageAfterTheHelloAndItsFollowUps() {
        launchHome();
        assertTrue(pageData().data.contains("<title>Home</title>"));
        assertTrue(server.requests.get(0).startsWith("GET /kurogo/hello.json"));
        waitFor("registration", () -> !server.registrations.isEmpty());
        assertEquals(1, server.registrations.size());
    }
}
