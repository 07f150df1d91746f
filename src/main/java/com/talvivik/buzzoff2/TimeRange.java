/*
 * Holds a start and end that count as unset when both are negative; matches compares each modulo
 * 24*60, so 1500 equals 60.
 */
package com.talvivik.buzzoff2;

public class TimeRange {
    int start=-1, end=-1;

    TimeRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    boolean isUnset() { return start < 0 && end < 0; }
    boolean matches(TimeRange other) {
        return other.start%(24*60) == start%(24*60) &&
                other.end%(24*60) == end%(24*60);
    }
}
