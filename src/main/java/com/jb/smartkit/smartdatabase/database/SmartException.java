/*
 * Checked exception that wraps another throwable, such as a failed reference fetch.
 */
package com.jb.smartkit.smartdatabase.database;

@SuppressWarnings("unused")
public class SmartException extends Exception{

    public SmartException(Throwable throwable) {
        super(throwable);
    }
}
