/*
 * Checks that the hello after launch registers the device with the messaging module. The stored
 * device id and pass key must match the pair the server recorded. Tapping an app-switch link then
 * logs out and unregisters the device, even with no messaging token stored.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.config.AppConfig;

/** Job 10a: push registration after the hello, unregistration on logout. */
public class RegistrationTest extends SiteTest {

    @Test
    public void helloRegistersTheDeviceAndAnAppSwitchLogoutUnregistersIt() {
        launchHome();
        // The pass key is stored last, so its presence means that registration has completed.
        waitFor("stored pair", () -> AppConfig.getString("notifications.pass_key", null) != null);
        String deviceId = AppConfig.getString("notifications.device_id", null);
        // The server keeps pass keys by device id, so the two stored values must pair up there.
        assertEquals(server.registrations.get(deviceId), AppConfig.getString("notifications.pass_key", null));
        // the messaging module, not the parentless module listed after it
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /messaging/register.json")));

        // the unregister needs no messaging token
        AppConfig.remove("notifications.gcm.token");
        assertTrue(tap(url("home/index.html?_kgourl_siteswitch=1&_kgourl_type=app")));
        // Unregistration is seen as the device id being removed from the server's map.
        waitFor("unregister", () -> !server.registrations.containsKey(deviceId));
    }
}
