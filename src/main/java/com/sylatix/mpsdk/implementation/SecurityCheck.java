/*
 * Declares one check, isCompromised, which reports whether the execution environment is
 * compromised.
 */
package com.sylatix.mpsdk.implementation;

public interface SecurityCheck {

    boolean isCompromised();
}
