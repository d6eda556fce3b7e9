package com.sylatix.mpsdk.utils.task;

/**
 * The task factory of the Android platform.
 */
public class AndroidMcbpAsyncTaskFactory extends McbpTaskFactory {

    public static final AndroidMcbpAsyncTaskFactory INSTANCE = new AndroidMcbpAsyncTaskFactory();

    private AndroidMcbpAsyncTaskFactory() {
    }
}
