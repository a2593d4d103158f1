package com.sysafen.enhance.injection.tools;

/**
 * How the injection tool adds a block to a method.
 */
public enum InjectionMethod {
    INSERT_OR_APPEND
}
