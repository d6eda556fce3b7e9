package com.sylatix.mpsdk.componentinterface;

/**
 * The logger the SDK writes to. The wallet application may give its own through
 * {@code McbpInitializer.usingOptionalMcbpLogger}.
 */
public interface McbpLogger {

    void d(String message);

    void w(String message);

    void e(String message);
}
