/*
 * Runs one generic HTTP request described by its constructor arguments. These are the URI, method,
 * name/value header pairs, a timeout in seconds and an optional POST payload. run() reads the
 * status, body and response headers and passes them to NetworkRequestEvents.OnResponseReceived
 * along with the caller's callback and state values. On an exception the listener gets the status
 * reached so far (-2 if none), the exception text and an empty header array. Nothing is reported
 * when events is null.
 */
package com.calranor.privacycore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NetworkRequestExecutor implements Runnable {
    private final boolean debugLog;
    private final NetworkRequestEvents events;
    /**
     * callback and state are never read here; they are handed back with the response so the caller
     * can match it to its request.
     */
    private final long callback;
    private final long state;
    private final String uri;
    private final String method;
    private final String[] requestHeaders;
    private final int timeout;
    private final String payload;

    public NetworkRequestExecutor(final boolean debugLog, final NetworkRequestEvents events, final long callback, final long state,
                                  final String uri, final String method,
                                  final String[] requestHeaders,
                                  final int timeout, final String payload) {
        this.debugLog = debugLog;
        this.events = events;
        this.callback = callback;
        this.state = state;
        this.uri = uri;
        // Upper-casing with Locale.ROOT makes "post" pass the POST check below, whatever the
        // device locale.
        this.method = method.toUpperCase(Locale.ROOT);
        this.requestHeaders = requestHeaders;
        this.timeout = timeout;
        this.payload = payload;
    }

    @Override
    public void run()
    {
        // Stays -2 if anything throws before the server's status code is read.
        int code = -2;
        try {
            // Seconds to milliseconds: 30 becomes 30000. A timeout of 0 means HttpURLConnection
            // waits indefinitely.
            final int timeoutMs = timeout * 1000;
            final URL url = new URL(uri);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);

            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);

            // Caller headers are set afterwards, so one with the same name replaces these
            // defaults.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept", "*/*");

            // headers are given as consecutive name/value pairs
            for (int i = 0; i < requestHeaders.length - 1; i+=2) {
                // The bound length - 1 skips a trailing unpaired name: with 5 entries, i takes
                // only 0 and 2.
                Logger.logVerbose(debugLog, "Write Header [" + requestHeaders[i] + "] = " + requestHeaders[i + 1]);
                connection.setRequestProperty(requestHeaders[i] , requestHeaders[i + 1]);
            }

            // The payload is sent only for POST and ignored for other methods; setDoOutput must
            // come before getOutputStream.
            if (method.equals("POST") && payload != null) {
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    final byte[] input = payload.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
            }

            // getOutputStream has already connected when a payload was written, and connect() then
            // does nothing.
            connection.connect();

            code = connection.getResponseCode();
            Logger.logVerbose(debugLog, "Response Code: " + code);
            // A status of 400 or above reads from the error stream, which may be null. A null
            // stream leaves the body empty.
            InputStream is = code < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream()
                    : connection.getErrorStream();

            StringBuilder sb = new StringBuilder();
            if (is != null) {
                char[] buffer = new char[1024];
                Reader in = new BufferedReader(new InputStreamReader(is));
                // Reads 1024 chars at a time until read returns -1 at end of stream, decoding with
                // the platform default charset.
                for (int numRead; (numRead = in.read(buffer, 0, buffer.length)) > 0; ) {
                    sb.append(buffer, 0, numRead);
                }
            }

            // get response headers
            final Map<String, List<String>> headerFields = connection.getHeaderFields();
            final List<String> headerList = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {

                final List<String> vList = entry.getValue();
                final String value = vList == null ? "" : vList.get(0);
                final String key = entry.getKey();
                headerList.add(key == null ? "" : key);
                headerList.add(value == null ? "" : value);
                Logger.logVerbose(debugLog, "Read Header [" + key + "] = " + value);
            }

            final String [] resultsHeaders = new String[headerList.size()];
            headerList.toArray(resultsHeaders);

            connection.disconnect();

            // A status of 400 or above is still delivered as a normal response; only the log level
            // differs.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                Logger.logError(debugLog, "Response Code: " + code + ", Response Error: " + sb);
            } else {
                Logger.logVerbose(debugLog, "Response Payload: " + sb);
            }

            if(events != null) {
                events.OnResponseReceived(callback, state, code, sb.toString(), resultsHeaders);
            }

        } catch (final Exception e) {
            e.printStackTrace();
            if(events != null) {
                // e.toString() gives the exception class name followed by its message.
                events.OnResponseReceived(callback, state, code, e.toString(), new String [] {});
            }
        }
    }

}
