package com.sysafen.enhance.injection.tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose bracketed block the build-time injection tool inserts; no run-time work.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Inject {
    InsertionLocation insertion();

    InjectionMethod method();
}
