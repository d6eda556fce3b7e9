package com.sylatix.mpsdk.utils.task;

/**
 * Creates the SDK's background tasks. The platform's factory is registered once, when the SDK
 * starts.
 */
public abstract class McbpTaskFactory {

    private static McbpTaskFactory sInstance;

    public static void initializeAsyncEngine(final McbpTaskFactory taskFactory) {
        sInstance = taskFactory;
    }
}
