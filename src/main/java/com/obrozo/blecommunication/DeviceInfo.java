/*
 * Abstract base type with no state or behavior beyond an empty no-argument constructor.
 */
package com.obrozo.blecommunication;

public abstract class DeviceInfo {

    public DeviceInfo() {

    }

}
