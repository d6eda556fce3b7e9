package com.sylatix.mpsdk.implementation;

import android.content.Context;

/**
 * Internal source for application context
 *
 * Methods in this class should NEVER be exposed as public.
 */
interface ContextProvider {

    /**
     * getter for the application context needed for Android specific interfaces.
     *
     * @return the application Context
     */
    Context getContext();

}
