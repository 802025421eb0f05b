/*
 * Sends an HTTP POST whose body is the form-encoded list of pairs collected by addArgument.
 * sendRequest builds the body and writes it on a connection opened with fixed 15-second timeouts.
 * It then records the status in responseCode and the body text in response, which getResponseCode
 * and getResponse return afterwards. Each call resets both fields first, so the getters reflect
 * only the latest call. The pair type is GetRequestStandalone.KeyValuePair.
 */
package com.ibm.coderally.autonomous;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Does POST web requests
 */
public class PostRequestStandalone {
    public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n"
            + "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"
            + "conditions in the IBM International License Agreement for non warranted IBM\n"
            + "software (ILA).\n"
            + "\n"
            + "Code Rally\n"
            + "\n"
            + "\u00a9 Copyright IBM Corporation 2012.\n"
            + "\n"
            + "U.S. Government Users Restricted Rights:  Use, duplication or disclosure"
            + "restricted by GSA ADP Schedule Contract with IBM Corp.\n"
            + "From the ILA for non warranted IBM software:\n"
            + "\n"
            + "SOURCE COMPONENTS AND SAMPLE MATERIALS\n"
            + "\n"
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
     * Logger named "coderally", used only to report a failure while closing the streams.
     */
    private static final Logger log = Logger.getLogger("coderally");

    /**
     * Base URL, never changed. Each sendRequest re-encodes every pair, so arguments added between
     * calls are sent too.
     */
    private final URL url;

    /**
     * Kept in insertion order, which is the order of the pairs in the body.
     */
    List<GetRequestStandalone.KeyValuePair> args = new ArrayList<GetRequestStandalone.KeyValuePair>();

    /**
     * A malformed URL surfaces here as an unchecked exception instead of as a null response later.
     */
    public PostRequestStandalone(String url) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public PostRequestStandalone(URL url) {
        this.url = url;
    }

    public void addArgument(GetRequestStandalone.KeyValuePair kvp) {
        args.add(kvp);
    }

    /**
     * Stores the pair as given. A null key or value is accepted here and skipped when the body is
     * built.
     */
    public void addArgument(String key, String value) {
        args.add(new GetRequestStandalone.KeyValuePair(key, value));
    }
    
    /**
     * Both fields are reset at each call: a failed call leaves response null, and responseCode
     * stays -1 until a status is read.
     */
    private int responseCode = -1;
    String response = null;

    /**
     * Sends the non-null pairs form-encoded in the body. Returns the full response text, or null
     * on an I/O error. At least one argument is required: with
     * none, args.get(0) throws an uncaught IndexOutOfBoundsException.
     */
    public String sendRequest() {
        // Resetting first keeps an earlier call's status and text from showing through when this
        // call fails.
        responseCode = -1;
        response = null;
        OutputStreamWriter out = null;
        InputStream in = null;
        try {
            String data = "";
            GetRequestStandalone.KeyValuePair first = args.get(0);
            // For pairs (a, "x"), (b, null), (c, "y") the body is "a=x&c=y". Pair b is dropped,
            // and the separator comes from c not being the first pair.
            for (GetRequestStandalone.KeyValuePair kvp : args) {
                if (kvp.key != null && kvp.value != null) { // Don't send an
                                                            // empty string when
                                                            // it's null
                    if (kvp != first) {
                        data += "&";
                    }
                    data += URLEncoder.encode(kvp.key, "UTF-8");
                    data += "="
                            + URLEncoder.encode(kvp.value, "UTF-8");
                }
            }

            // Nothing is sent until the output stream is requested and written below. If every
            // pair was skipped, the body is empty but is still sent.
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Enabling output is what makes an HttpURLConnection send a POST instead of a GET.
            conn.setDoOutput(true);
            // The writer uses the platform default charset. This does not change the bytes,
            // because URLEncoder output is plain ASCII.
            out = new OutputStreamWriter(conn.getOutputStream());
            
            out.write(data);
            out.flush();
            
            // This comes after the flush because getResponseCode completes the request. For status
            // 400 and above, getInputStream throws IOException, so response stays null while
            // responseCode holds the new status.
            if (conn instanceof HttpURLConnection) {
                try {
                    HttpURLConnection httpConn = (HttpURLConnection) conn;
                    responseCode = httpConn.getResponseCode();
                }
                catch (Throwable t) {
                    // Ignore this; the response code is optional.
                }
            }

            in = conn.getInputStream();
            // The \A delimiter makes the whole body one token, and an empty body gives "". The
            // Scanner itself is not closed; closing in below releases the stream.
            final Scanner s = new Scanner(in).useDelimiter("\\A");
            response = s.hasNext() ? s.next() : "";
        } catch (IOException e) {
            // Don't do anything - return the null response below.
        } finally {
            try {
                // out is closed before in. A close error is logged, not thrown, so a response that
                // was already read is still returned.
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                log.log(Level.WARNING, "Unable to close POST input/output stream.", e);
            }
        }
        return response;
    }
    
    /**
     * Returns -1 when no status was read in the latest call, for example when opening the
     * connection or writing the body failed.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The same value the latest sendRequest returned: the body text, "" for an empty body, or null
     * after a failure.
     */
    public String getResponse() {
        return response;
    }
}
