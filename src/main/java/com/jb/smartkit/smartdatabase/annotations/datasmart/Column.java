package com.jb.smartkit.smartdatabase.annotations.datasmart;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a stored field. value is the column name; a field whose type is a SmartModel is a foreign
 * key stored as the referenced model's primary key columns. Several primary key fields make a
 * composite key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * Also the name that queries and conditions use for this column, including a foreign key's
     * name.
     */
    String value();

    /**
     * A SmartModel-typed field with primaryKey set still counts as a foreign key and stays in the
     * table's keys.
     */
    boolean primaryKey() default false;
}
