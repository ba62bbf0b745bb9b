/*
 * Process-wide mutable text holders, one static field per data kind, visible to any code in the
 * process.
 */
package com.dalnevel.bluetoothlibrary.ble;

public class Constants {
    public static String ecgData = "";
    public static String actData = "";
    public static String hrData = "";
    public static String stepCountData = "";
    public static String battData = "";
    public static String respData = "";
}
