/*
 * Holds one compile-time debug switch, which is turned off here.
 */
package com.velterix;

public class CompilationConfig {
    public static final boolean isDebug = false;
}
