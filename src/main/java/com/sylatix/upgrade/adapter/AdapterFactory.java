/*
 * Declares a final class whose body is empty, so it adds no behavior.
 */
package com.sylatix.upgrade.adapter;

public final class AdapterFactory {
}
