package com.jb.smartkit.smartdatabase.database;

/**
 * LIMIT of a Select; an offset of -1 means none.
 */
public class Limit {
    /**
     * -1 when the Limit is built from a limit alone, meaning no offset.
     */
    private int offset;
    private int limit;

    public Limit(int limit) {
        this(-1, limit);
    }

    public Limit(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }
}
