package com.obtevo.gmrpm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start as it is used: the app under Robolectric, one cordova.exec from the page, and every
 * bridge message that comes back. Not part of the plain test run:
 * mvn -B test -Dtest=Start -Dservice=RefitSdk -Daction=disconnect -Dargs='[]' [-Dwait=1000]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void exec() throws Exception {
        Host host = new Host();
        String service = System.getProperty("service", "RefitSdk");
        String action = System.getProperty("action", "disconnect");
        String args = System.getProperty("args", "[]");
        host.exec(service, action, service + "1", args);
        System.out.println("exec " + service + "." + action + " " + args);
        List<String> messages = host.messagesWithin(Long.getLong("wait", 1000));
        for (String message : messages) {
            System.out.println("message " + message);
        }
        if (messages.isEmpty()) {
            System.out.println("no message");
        }
    }
}
