/*
 * Entry point that starts the default stub API server, which has authentication set to NONE, and
 * blocks until the server stops.
 */
package io.confluent.rbacapi.stubs;

import io.confluent.rbacapi.app.RbacApiApplication;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubRbacApiMain {

    private static final Logger log = LoggerFactory.getLogger(StubRbacApiMain.class);

    public static void main(String[] args) throws IOException {
        try {
            RbacApiApplication stubApp = StubApplicationUtil.createStub();

            stubApp.start();
            log.info("Stub Api Server started, listening for requests...");

            // join keeps the main thread waiting for as long as the server runs.
            stubApp.join();
        } catch (Exception e) {
            // Any failure during creation, start or join is logged with its stack trace, and the
            // JVM exits with status 1.
            log.error("Stub Api Server died unexpectedly: ", e);
            System.exit(1);
        }
    }

}
