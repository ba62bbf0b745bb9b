/*
 * Starts the app through Host and checks the plugin table its PluginManager built: eight named
 * services must each map to the class of the same name under ca.com.veldetra.
 */
package com.obtevo.gmrpm;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithEveryPluginFromConfig() throws Exception {
        Map<String, String> services = new TreeMap<>();
        for (PluginEntry entry : new Host().pluginManager().getPluginEntries()) {
            services.put(entry.service, entry.pluginClass);
        }
        for (String name : new String[] {"ObrozoSdk", "PM10Sdk", "RefitSdk", "SironaSdk",
                "SolmitechU6U7Sdk", "SolmitechU7Sdk", "TattooSdk", "ValberiaWatchSdk"}) {
            // A service missing from the map yields null, and the name passed as the message shows
            // which one failed.
            assertEquals(name, "ca.com.veldetra." + name, services.get(name));
        }
    }
}
