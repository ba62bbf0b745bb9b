/*
 * Gives each thread, on its first get(), a SimpleDateFormat with underscore-separated fields and a
 * zone suffix, set to GMT.
 */
package com.obrozo.blecommunication;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

final class DateFormatHolder extends ThreadLocal {
    @Override
    protected final Object initialValue() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ssZZZZZ");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter;
    }
}
