package com.jb.smartkit.smartdatabase.annotations.datasmart;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Table of a model; without it the table is named after the class's simple name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableName {
    /**
     * Written unquoted into the SQL text, so it has to be a plain SQL identifier.
     */
    String value();
}
