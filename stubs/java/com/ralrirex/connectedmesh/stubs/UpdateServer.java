package com.ralrirex.connectedmesh.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's update server (AppUpdate): a small HTTP server on 127.0.0.1, at a port the
 * system picks, that serves pl_connected_mesh.json as [{"pl_connected_mesh":"<version>"}] and the
 * APK file it is given as Connected_mesh_To_Server.apk (with stall set, only its first kilobyte, and
 * then nothing more, as a stalled network does); anything else is 404. A run points
 * AppUpdate at it with the system property connectedmesh.update.server set to url() before the app
 * starts. After stop() the server is unreachable.
 */
public final class UpdateServer {
    private final String version;
    private final File apk;
    private final HttpServer server;
    public volatile boolean stall;

    public UpdateServer(String version, File apk) throws IOException {
        this.version = version;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's address, ending in "/" as AppUpdate's UPDATE_SERVER does. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/pl_connected_mesh.json")) {
            body = ("[{\"pl_connected_mesh\":\"" + version + "\"}]").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/Connected_mesh_To_Server.apk") && apk.isFile()) {
            body = Files.readAllBytes(apk.toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        if (stall && path.endsWith(".apk")) {
            exchange.getResponseBody().write(body, 0, 1024);
            exchange.getResponseBody().flush();
            return;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
