/*
 * Attaches a recording handler to the se.elnolia.cello.neal logger and checks that EmNealLog calls
 * land there with the matching level, where entering becomes a FINER record with the message
 * ENTRY.
 */
package se.elnolia.cello.emt.nodeservices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import se.elnolia.cello.neal.NealLogger;

class EmNealLogTest {

    @Test
    void callsReachTheNealLoggerWithTheirLevel() {
        final List<String> records = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record.getLevel() + " " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger("se.elnolia.cello.neal");
        // Level.ALL lets the FINER entering record pass the logger's level check.
        logger.setLevel(Level.ALL);
        logger.addHandler(handler);
        try {
            NealLogger log = new EmNealLog();
            log.info("connected");
            log.severe("lost");
            log.entering("Node", "connect");
        } finally {
            logger.removeHandler(handler);
            // A null level makes the logger inherit its parent's level again, so later tests see
            // the shared logger as before.
            logger.setLevel(null);
        }
        assertEquals("[INFO connected, SEVERE lost, FINER ENTRY]", records.toString());
    }
}
