/*
 * DeviceInfo subtype with no members of its own; its static initializer runs once when the class
 * loads and creates a HashMap.
 */
package com.obrozo.blecommunication;

import java.util.HashMap;

public class PelicanDeviceInfo extends DeviceInfo {

    static {
        new HashMap<>();
    }
}
