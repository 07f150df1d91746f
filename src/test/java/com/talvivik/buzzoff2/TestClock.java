package com.talvivik.buzzoff2;

import android.os.SystemClock;

/**
 * The app reads the wall clock both directly and through java.util; Android's own classes read
 * Robolectric's clock. This sets the device clock to the wall clock, as on a phone.
 */
final class TestClock {
    private TestClock() {}

    static long sync() {
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now);
        return now;
    }
}
