/*
 * Declares a public final class that has no declared members.
 */
package com.sylatix.upgrade.adapter;

public final class ProfileAdapters {

}
