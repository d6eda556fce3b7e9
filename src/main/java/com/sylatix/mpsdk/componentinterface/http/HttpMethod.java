package com.sylatix.mpsdk.componentinterface.http;

/**
 * The HTTP methods the SDK uses.
 */
public enum HttpMethod {
    GET,
    POST
}
