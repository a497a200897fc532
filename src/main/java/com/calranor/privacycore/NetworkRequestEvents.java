/*
 * A single callback through which a finished network request delivers its status code, body and
 * response headers.
 */
package com.calranor.privacycore;

/**
 * Implemented by the native caller and handed to NetworkRequestExecutor. callback and state come
 * back as they were given; headers are flat name/value pairs.
 */
public interface NetworkRequestEvents {

    void OnResponseReceived(long callback, long state, int code, String body, String[] headers);

}
