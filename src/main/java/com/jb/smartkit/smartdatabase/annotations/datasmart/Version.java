package com.jb.smartkit.smartdatabase.annotations.datasmart;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a no-argument method of the updater class that returns the SQL of one step: an upgrade
 * step reaching version value, or with upgrade = false a downgrade step.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Version {
    int value();

    /**
     * Set to false to mark the method as a downgrade step instead of an upgrade step.
     */
    boolean upgrade() default true;
}
