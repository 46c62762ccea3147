// Launcher of the replacement servers (test and start support): starts the city backend with the transit API, the CRWS journey planner and Google's directions on free loopback ports over a data folder, and points the app's endpoint properties at them.
package com.ralnobex.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Servers {
    private static final List<HttpServer> running = new ArrayList<>();
    private static volatile File dataDir;

    private Servers() {
    }

    /**
     * Starts the servers once and sets trnava.backend.url, trnava.transit.url, trnava.crws.url and
     * trnava.google.url. While they run, a later call only switches them to another data folder:
     * the app keeps its first adapters, so the addresses must not change.
     */
    public static synchronized void start(File dir) throws IOException {
        dataDir = dir;
        if (running.isEmpty()) {
            running.add(Http.start(new BackendServer()));
            running.add(Http.start(new CrwsServer()));
            running.add(Http.start(new GoogleServer()));
        }
        // set on each call: another class loader (a test sandbox) may have pointed them at its own servers
        System.setProperty("trnava.backend.url", url(0));
        System.setProperty("trnava.transit.url", url(0) + BackendServer.TRANSIT);
        System.setProperty("trnava.crws.url", url(1) + "/");
        System.setProperty("trnava.google.url", url(2) + "/maps/api");
    }

    static File dataDir() {
        return dataDir;
    }

    private static String url(int server) {
        return "http://127.0.0.1:" + running.get(server).getAddress().getPort();
    }
}
