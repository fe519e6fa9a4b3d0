/*
 * One row of the locks table as StreamDatabase.getLockStatuses reads it. Both values stay as text,
 * and getLockCount counts only rows whose status is exactly "1".
 */
package com.cynorix.iptvsmarterstvbox.model.database;

/** A category's lock: lock status "1" hides its channels. */
public class CategoryRecord {
    private final String categoryId, lockStatus;

    public CategoryRecord(String categoryId, String lockStatus) {
        this.categoryId = categoryId;
        this.lockStatus = lockStatus;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getLockStatus() {
        return lockStatus;
    }
}
