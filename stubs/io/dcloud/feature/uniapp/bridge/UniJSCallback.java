package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app runtime: a JS function handed to a module method. */
public interface UniJSCallback {
    /** Calls the JS function once; it is released after. */
    void invoke(Object data);

    /** Calls the JS function and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}
