/*
 * Holds the selected event's oid in one static field shared across the process; any caller can
 * read or replace it, and null clears it.
 */
package com.pelnenix.bearing.client.model;

/**
 * The event that the user has selected.
 */
public class Event {

    private static String selectedEventOid;

    /**
     * @return the selected event's oid, null while none is selected
     */
    public static String getSelectedEventOid() {
        return selectedEventOid;
    }

    public static void setSelectedEventOid(String eventOid) {
        selectedEventOid = eventOid;
    }
}
