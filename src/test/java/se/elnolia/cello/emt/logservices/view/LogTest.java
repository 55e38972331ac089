/*
 * Checks that Log keeps a level name and console and file handlers without touching the logger
 * until set() applies them, that the remove calls detach them again, that repeated set() calls add
 * no extra handler, and that an unknown level name throws.
 */
package se.elnolia.cello.emt.logservices.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTest {

    /**
     * getHandlers gives no order to rely on, so handlers are compared as sets.
     */
    private static HashSet<Handler> handlers(Logger logger) {
        return new HashSet<Handler>(Arrays.asList(logger.getHandlers()));
    }

    @Test
    void levelAndHandlersReachTheLoggerOnlyAtSet(@TempDir Path dir) throws Exception {
        // Each test uses its own logger name because Logger.getLogger returns one shared logger
        // per name for the whole JVM.
        Logger logger = Logger.getLogger("se.elnolia.cello.emt.logservices.view.LogTest");
        logger.setLevel(Level.INFO);
        Log log = new Log(logger);
        ConsoleHandler console = new ConsoleHandler();
        FileHandler file = new FileHandler(dir.resolve("tool.log").toString());

        log.setLevel("FINE");
        log.setConsoleHandler(console);
        log.setFileHandler(file);

        // Three setters have run, yet the logger still has its earlier INFO level and no handlers.
        assertEquals(Level.INFO, logger.getLevel());
        assertEquals(0, logger.getHandlers().length);

        log.set();

        assertEquals(Level.FINE, logger.getLevel());
        assertEquals("FINE", log.getLevel());
        assertEquals(new HashSet<Handler>(Arrays.asList(console, file)), handlers(logger));

        log.removeFileHandler();
        assertEquals(new HashSet<Handler>(Arrays.asList(console)), handlers(logger));
        log.removeConsoleHandler();
        assertEquals(0, logger.getHandlers().length);
        file.close();
    }

    @Test
    void setAttachesEachHandlerOnce() {
        Logger logger = Logger.getLogger("se.elnolia.cello.emt.logservices.view.LogTest.once");
        // The handler added straight to the logger is the only one, and two set() calls must leave
        // the count at one.
        logger.addHandler(new ConsoleHandler());
        Log log = new Log(logger);

        log.set();
        log.set();

        assertEquals(1, logger.getHandlers().length);
    }

    @Test
    void unknownLevelNameThrows() {
        Log log = new Log(Logger.getLogger("se.elnolia.cello.emt.logservices.view.LogTest.level"));
        // LOUD is no Level name, and setLevel rejects it at once rather than at set().
        assertThrows(IllegalArgumentException.class, () -> log.setLevel("LOUD"));
    }
}
