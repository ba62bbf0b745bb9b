/*
 * Carries version and type fields for a header packet. The setters take bytes and widen them into
 * the fields with sign extension, so a byte of 0xFF is stored as -1, not 255. UxParser fills only
 * the major, minor and build numbers, from a firmware reply.
 */
package com.dalnevel.uxprotocol;

public class DeviceInfo {
    private int majorVersion;
    private int minorVersion;
    private int buildVersion;
    private byte runTime;
    private byte deviceType;

    public int getBuildVersion() {
        return buildVersion;
    }

    public byte getDeviceType() {
        return deviceType;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public byte getRunTime() {
        return runTime;
    }

    public void setBuildVersion(byte buildVersion) {
        this.buildVersion = buildVersion;
    }

    public void setDeviceType(byte deviceType) {
        this.deviceType = deviceType;
    }

    public void setMajorVersion(byte majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(byte minorVersion) {
        this.minorVersion = minorVersion;
    }

    public void setRunTime(byte runTime) {
        this.runTime = runTime;
    }
}
