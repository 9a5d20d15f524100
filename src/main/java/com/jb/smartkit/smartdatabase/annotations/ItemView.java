package com.jb.smartkit.smartdatabase.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Layout resource of an item class, read by LibUtils.getLayoutRes; -1 means not assigned.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ItemView {
    /**
     * Left at -1 so an item class without a value can be told apart from one with a real layout.
     */
    int value() default -1;
}
