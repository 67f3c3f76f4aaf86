package com.branovel;

import com.branovel.data.InstagramApi;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A service address that answers every request alike, with what the stand-in server never sends: an
 * error page, an empty body, or a body cut off before its announced length (a dropped connection).
 * While open, it keeps what the app's network threads throw, which on a device ends the app.
 */
public final class FailingService implements AutoCloseable {
    public final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final InstagramApi service = InstagramApi.instance;
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    public FailingService(int code, String body, boolean cutOff) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : cutOff ? bytes.length * 2 : bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (thread.getName().startsWith("OkHttp")) crashes.add(e);
        });
    }

    /** From now on the app's API calls come here, as with the setting branovel.api.base. */
    public void use() {
        String base = System.getProperty("branovel.api.base");
        System.setProperty("branovel.api.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/");
        new InstagramApi();
        System.setProperty("branovel.api.base", base);
    }

    @Override
    public void close() {
        InstagramApi.instance = service;
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }
}
