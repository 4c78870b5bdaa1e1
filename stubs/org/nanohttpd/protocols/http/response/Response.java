// Stand-in for NanoHTTPD 3's response API: wraps a response of nanohttpd 2.3.1.
package org.nanohttpd.protocols.http.response;

import fi.iki.elonen.NanoHTTPD;

public class Response {
    /**
     * Unlike NanoHTTPD 3's Response, this exposes the wrapped 2.3.1 response.
     */
    public final NanoHTTPD.Response response;

    public Response(NanoHTTPD.Response response) {
        this.response = response;
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String txt) {
        return new Response(NanoHTTPD.newFixedLengthResponse(status.status, mimeType, txt));
    }

    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }
}
