// Stand-in for NanoHTTPD 3's status API: the statuses MyHttp answers with, as nanohttpd 2.3.1 has them.
package org.nanohttpd.protocols.http.response;

import fi.iki.elonen.NanoHTTPD;

public enum Status {
    OK(NanoHTTPD.Response.Status.OK),
    FORBIDDEN(NanoHTTPD.Response.Status.FORBIDDEN),
    NOT_FOUND(NanoHTTPD.Response.Status.NOT_FOUND);

    final NanoHTTPD.Response.Status status;

    Status(NanoHTTPD.Response.Status status) {
        this.status = status;
    }
}
