package com.fensavan.iphoneringtone.iringtonex;

import java.util.Locale;

final class TimeFormatter {
    /** Milliseconds as m:ss; a negative time reads 0:00. */
    static String format(int millis) {
        // Truncates and never caps minutes: 59,999 ms reads 0:59 and 3,600,000 ms reads 60:00.
        int seconds = Math.max(0, millis) / 1000;
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
