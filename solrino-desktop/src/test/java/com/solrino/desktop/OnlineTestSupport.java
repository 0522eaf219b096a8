package com.solrino.desktop;

import com.solrino.stubs.apiserver.ApiServerStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The online source against the API stand-in (stubs/api-server) on a free loopback port, as a user runs it:
 * -Dsolrino.server points at the stand-in before SolrinoAppSettings is first created, then the program starts
 * as DesktopTestSupport starts it.
 */
public final class OnlineTestSupport {
    public static final File CATALOGUE = new File("../stubs/api-server/catalogue");
    private static HttpServer server;
    private static int port;

    private OnlineTestSupport() {
    }

    public static synchronized void start(String answeredVersion) throws Exception {
        if (server != null) return;
        server = ApiServerStub.start(0, CATALOGUE, answeredVersion);
        port = server.getAddress().getPort();
        startProgram(port);
    }

    /** The program pointed at a server on this loopback port. */
    public static void startProgram(int serverPort) throws Exception {
        System.setProperty("solrino.server", "http://127.0.0.1:" + serverPort);
        DesktopTestSupport.startProgram();
        // an owner window for the program's notifications
        DesktopTestSupport.fx(() -> { Stage s = new Stage(); s.setScene(new Scene(new Group(), 200, 100)); s.show(); return s; });
    }

    /** Starts the stand-in again on the same port, answering check_update with the given version. */
    public static synchronized void restartServer(String answeredVersion) throws Exception {
        server.stop(0);
        server = ApiServerStub.start(port, CATALOGUE, answeredVersion);
    }

    /** Stops the stand-in: the program now meets a server that is not there. */
    public static synchronized void stopServer() {
        server.stop(0);
    }

    public static File catalogueFile(String library, String name) {
        return new File(new File(CATALOGUE, library), name);
    }
}
