/*
 * Sends an HTTP GET built from a base URL and an ordered list of query pairs added with
 * addArgument. sendRawRequest URL-encodes the pairs into a query string and opens the connection
 * with the configured timeouts. It returns the body stream only for status 200. sendRequest wraps
 * that call, reads the stream fully into a string and closes it. Failures inside the request, such
 * as a refused connection, an I/O error or another status, come back as null rather than as an
 * exception.
 */
package com.ibm.coderally.autonomous;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Does GET web requests
 */
public class GetRequestStandalone {
    private static final boolean DEBUG = false;

    public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n"
            + "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"
            + "conditions in the IBM International License Agreement for non warranted IBM\n"
            + "software (ILA).\n"
            + "\n"
            + "Code Rally\n"
            + "\n"
            + "(c) Copyright IBM Corporation 2014.\n" + "\n"
            + "U.S. Government Users Restricted Rights:  Use, duplication or disclosure"
            + "restricted by GSA ADP Schedule Contract with IBM Corp.\n"
            + "From the ILA for non warranted IBM software:\n" + "\n"
            + "SOURCE COMPONENTS AND SAMPLE MATERIALS\n" + "\n"
            + "The Program may include some components in source code form (\"Source\n"
            + "Components\") and other materials identified as Sample Materials. Licensee\n"
            + "may copy and modify Source Components and Sample Materials for internal use\n"
            + "only provided such use is within the limits of the license rights under this\n"
            + "Agreement, provided however that Licensee may not alter or delete any\n"
            + "copyright information or notices contained in the Source Components or Sample\n"
            + "Materials. IBM provides the Source Components and Sample Materials without\n"
            + "obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n"
            + "EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n"
            + "NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n"
            + "AND FITNESS FOR A PARTICULAR PURPOSE.\n" + "\n"
            + "PROHIBITED USES\n" + "\n"
            + "Licensee may not use or authorize others to use the Program or any part of\n"
            + "the Program, alone or in combination with other products, in support of any\n"
            + "of the following High Risk Activities: design, construction, control, or\n"
            + "maintenance of nuclear facilities, mass transit systems, air traffic control\n"
            + "systems, weapons systems, or aircraft navigation or communications, or any\n"
            + "other activity where program failure could give rise to a material threat of\n"
            + "death or serious personal injury.\n";

    /**
     * Base URL without the query. The arguments are appended anew at each sendRawRequest call, so
     * the object can be sent repeatedly, and pairs added between calls are included.
     */
    private final URL url;

    List<KeyValuePair> args = new ArrayList<KeyValuePair>();
    /**
     * Used for both the connect timeout and the read timeout. The String and URL constructors keep
     * this 15000 ms value.
     */
    private int timeoutInMsecs = 15000; // Default is 15seconds

    /**
     * A malformed URL is rethrown unchecked here, at construction, rather than showing up as a
     * null from the send methods.
     */
    public GetRequestStandalone(String url, int timeoutInMsecs) {
        this.timeoutInMsecs = timeoutInMsecs;
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public GetRequestStandalone(String url) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public GetRequestStandalone(URL url) {
        this.url = url;
    }
    
    public void addArgument(KeyValuePair kvp) {
        args.add(kvp);
    }

    public void addArgument(String key, String value) {
        addArgument(new KeyValuePair(key, value));
    }
    
    public InputStream sendRawRequest() {
        try {
            URL currUrl = url;
            if (args.size() > 0) {
                String data = "";
                KeyValuePair first = args.get(0);
                for (KeyValuePair kvp : args) {
                    // The test compares identity, so "&" goes before each pair that is not the
                    // very object stored first.
                    if (kvp != first) {
                        data = data + "&";
                    }
                    data = data + URLEncoder.encode(kvp.key, "UTF-8");
                    data = data + "=" + URLEncoder.encode(kvp.value, "UTF-8");
                }
                currUrl = new URL(currUrl + "?" + data);
            }
            HttpURLConnection conn = (HttpURLConnection) currUrl.openConnection();
            // Zero or a negative value skips both calls and leaves the connection's own defaults
            // in place.
            if (timeoutInMsecs > 0) {
                conn.setConnectTimeout(timeoutInMsecs);
                conn.setReadTimeout(timeoutInMsecs);
            }
            // getResponseCode sends the request. Any status other than 200 falls through to the
            // null at the end.
            if (conn.getResponseCode() == 200) {
                // The caller owns this stream and must close it, as sendRequest does.
                return conn.getInputStream();
            }
        } catch (MalformedURLException malformed) {
            return null;
        } catch (ConnectException c) {
            // Connection refused; return null below.
        } catch (IOException io) {
            return null;
        }
        return null;
    }

    /**
     * Send request to server and retrieve text response
     * 
     * @return server's text response or <code>null</code> if an error occurred
     */
    public String sendRequest() {
        InputStream stream = sendRawRequest();
        if (stream != null) {
            try {
                return streamToString(stream);
            } finally {
                try {
                    // This runs even when reading throws before streamToString reaches its own
                    // close. After a normal read, the stream has already been closed through the
                    // Scanner.
                    stream.close();
                } catch (IOException ignore) {
                }
            }
        }
        return null;
    }

    /**
     * The \A delimiter (start of input) makes the whole stream one token, and an empty body gives
     * "". Closing the Scanner also closes the stream.
     */
    private static String streamToString(InputStream in) {
        Scanner s = new Scanner(in).useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";
        s.close();
        return result;
    }

    /**
     * Public mutable pair, also used by PostRequestStandalone; both send methods read its fields
     * directly.
     */
    public static class KeyValuePair {
        public String key;
        public String value;
        
        /**
         * Both fields start as empty strings, so a pair built this way adds a bare "=" to the
         * query.
         */
        public KeyValuePair() {
            value = ""; key = "";
        }

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public URL getUrl() {
        return url;
    }
}
