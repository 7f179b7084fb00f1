package com.afollestad.inquiry.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Part of the stand-in for the Inquiry library (see Inquiry): marks a model field as the column
 * of that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /**
     * Only the name is declared; Inquiry's Column also offers primaryKey and autoIncrement flags.
     */
    String name();

}
