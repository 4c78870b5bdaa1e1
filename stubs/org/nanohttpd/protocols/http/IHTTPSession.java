// Stand-in for NanoHTTPD 3's request API, which no registry serves: the members MyHttp calls.
// org.nanohttpd.webserver.SimpleWebServer hands the requests of nanohttpd 2.3.1 on through it.
package org.nanohttpd.protocols.http;

import java.util.Map;

public interface IHTTPSession {
    String getUri();

    void setUri(String uri);

    byte[] getBody();

    Map<String, String> getHeaders();
}
