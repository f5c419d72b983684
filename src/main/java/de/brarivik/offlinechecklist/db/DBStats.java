/*
 * Holds mutable counts of folders and entries, compares them by value and renders them as text on
 * one line or on two lines.
 */
package de.brarivik.offlinechecklist.db;

public class DBStats {
    public long folders, entries;

    public DBStats(long folders, long entries) {
        this.folders = folders;
        this.entries = entries;
    }

    public DBStats() {
        this.folders = 0;
        this.entries = 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        // Returns false for null or for any object that is not a DBStats; otherwise both counts
        // must match.
        if (o != null && o instanceof DBStats) {
            DBStats other = (DBStats)o;
            ret = (folders == other.folders && entries == other.entries);
        }

        return ret;
    }

    @Override
    public String toString() {
        return folders + " folders, " + entries + " entries";
    }

    public String toMultilineString() {
        return folders + " folders\n" + entries + " entries";
    }
}
