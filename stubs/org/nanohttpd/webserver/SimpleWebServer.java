// Stand-in for NanoHTTPD 3's SimpleWebServer, which no registry serves: it keeps the API that
// MyHttp uses and hands the serving on to fi.iki.elonen.SimpleWebServer of nanohttpd-webserver 2.3.1.
package org.nanohttpd.webserver;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.response.Response;

public class SimpleWebServer {
    private final Server server;

    public SimpleWebServer(String host, int port, File wwwroot, boolean quiet) {
        server = new Server(host, port, wwwroot, quiet);
    }

    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    // Serves the file under the root that the session's URI names.
    public Response serve(IHTTPSession session) {
        // Only sessions built by this stub's Server get through: any other IHTTPSession fails the
        // cast with a ClassCastException, while NanoHTTPD 3's SimpleWebServer serves any session.
        return new Response(server.serveFile(((Session) session).withUri()));
    }

    private class Server extends fi.iki.elonen.SimpleWebServer {
        Server(String host, int port, File wwwroot, boolean quiet) {
            super(host, port, wwwroot, quiet);
        }

        @Override
        public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
            return SimpleWebServer.this.serve(new Session(session)).response;
        }

        NanoHTTPD.Response serveFile(NanoHTTPD.IHTTPSession session) {
            return super.serve(session);
        }
    }

    private static class Session implements IHTTPSession {
        private final NanoHTTPD.IHTTPSession session;
        private String uri;

        Session(NanoHTTPD.IHTTPSession session) {
            this.session = session;
            this.uri = session.getUri();
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public byte[] getBody() {
            try {
                byte[] body = new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))];
                new DataInputStream(session.getInputStream()).readFully(body);
                return body;
            } catch (IOException e) {
                return new byte[0];
            }
        }

        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }

        // The request as nanohttpd 2.3.1 sees it, with the URI as set.
        NanoHTTPD.IHTTPSession withUri() {
            return (NanoHTTPD.IHTTPSession) Proxy.newProxyInstance(NanoHTTPD.IHTTPSession.class.getClassLoader(),
                    new Class<?>[] { NanoHTTPD.IHTTPSession.class },
                    (proxy, method, args) -> method.getName().equals("getUri") ? uri : method.invoke(session, args));
        }
    }
}
