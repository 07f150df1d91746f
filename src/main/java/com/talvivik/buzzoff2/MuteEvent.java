/*
 * Holds one mute period as a mode number plus start and end times in epoch milliseconds, with a
 * settable flags value and note. Two events are equal when mode, start and end match, and flags
 * and note are left out of both equals and hashCode.
 */
package com.talvivik.buzzoff2;

public final class MuteEvent {
    private final int mode;
    private final long startMillis;
    private final long endMillis;
    private int flags = 0;
    private String note = "";

    /**
     * Marker for no event; with start and end both -5, isActive is false at any current time.
     */
    public final static MuteEvent NONE = new MuteEvent(0, -5, -5);
    public MuteEvent(int mode, long start, long end) {
        this.mode = mode;
        this.startMillis = start;
        this.endMillis = end;
    }

    public final int getMode() {
        return mode;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final long getStartMillis(){
        return startMillis;
    }

    public final long getEndMillis() {
        return endMillis;
    }

    public final int getFlags() {
        return flags;
    }

    public boolean isActive() {
        long now = System.currentTimeMillis();
        // Both bounds are inclusive, so an event whose end equals now still counts as active.
        return now>=startMillis && now<=endMillis;
    }

    @Override
    public final boolean equals(Object o) {
        MuteEvent me = (MuteEvent)o;
        return me.getMode()==mode && startMillis==me.getStartMillis() && endMillis==me.getEndMillis();
    }

    @Override
    public final int hashCode() {
        // Built from the same mode, start and end that equals compares.
        return (int) ((mode * 31L + startMillis) * 31L + endMillis);
    }

    public final String getNote() {
        return note;
    }

    public String describe() {

        // Formats as "[mode, start-end, 'note' ]" for log lines.
        return "[" + mode +", " +DndController.formatTimestamp(startMillis) +"-" +DndController.formatTimestamp(endMillis) +", '" +note +"' ]";
    }
}
