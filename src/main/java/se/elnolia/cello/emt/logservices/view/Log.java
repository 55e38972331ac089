package se.elnolia.cello.emt.logservices.view;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps one java.util.logging Logger. It keeps a pending level and the console and file handlers
 * separately, and applies them to the logger only when set() is called.
 */
public class Log {

    /*
     * Handler utility
     */

    private Logger logger;
    private Level level;
    private FileHandler fileHandler = null;
    private ConsoleHandler consoleHandler = null;

    /**
     * This constructor initialize member variables for easier read and assign
     * initial values
     * 
     * @param l
     *                The logger object that initialize the internal logger
     */
    public Log(Logger l) {
        logger = l;
        // When object is created, it's assumed that the logger is about to write
        // to screen. Messages filtered out by parent logger will not pass
        // through with this setLevel that is below the parent's level.
        l.setLevel(getLoggerLevel());
        level = l.getLevel();
        // Only the last ConsoleHandler and the last FileHandler already attached are remembered.
        // Handlers of other types are ignored here.
        Handler[] foundHandlers = l.getHandlers();
        for (int i = 0; i < foundHandlers.length; i++) {
            if (foundHandlers[i] instanceof ConsoleHandler) {
                consoleHandler = (ConsoleHandler) foundHandlers[i];
            } else if (foundHandlers[i] instanceof FileHandler) {
                fileHandler = (FileHandler) foundHandlers[i];
            }
        }
        // Turns off parent handlers, so records reach output only through the handlers this object
        // manages. Without this, a record could also print through the parent's handlers.
        l.setUseParentHandlers(false);
    }

    /**
     * Return the name of the level held by this object
     * 
     * @return Level of logger handled by this object
     */
    public String getLevel() {
        return level.getName();
    }

    /*
     * When logger level is null, get parents level until a value is reached
     */
    private Level getLoggerLevel() {
        // Walks up the parent chain until it finds an explicit level. This assumes some ancestor,
        // normally the root logger, has a level set.
        Logger l = logger;
        Level lvl = l.getLevel();
        while (lvl == null) {
            l = l.getParent();
            lvl = l.getLevel();

        }
        return lvl;
    }

    /**
     * Set logger level
     * 
     * @param sArg
     *                The string representing the level for the logger
     */
    public void setLevel(String sArg) {
        // Only records the level. The logger is not changed until set() is called. Level.parse
        // throws IllegalArgumentException for an unknown name.
        level = Level.parse(sArg);
    }

    /**
     * Actual set of logger level to the level setting saved in member variable
     * This method also adds handlers if set earlier
     */
    public void set() {
        // Applies the pending level and re-adds the remembered handlers. The remove methods detach
        // a handler immediately, but a new one is attached only here. A handler already attached is
        // detached first, because the logger would otherwise hold it twice.
        logger.setLevel(level);
        if (consoleHandler != null) {
            logger.removeHandler(consoleHandler);
            logger.addHandler(consoleHandler);
        }
        if (fileHandler != null) {
            logger.removeHandler(fileHandler);
            logger.addHandler(fileHandler);
        }
    }

    /**
     * Set the file handler for the logger
     * 
     * @param file
     *                Actual file of the file handler
     */
    public void setFileHandler(FileHandler file) {
        // Detaches the previous handler from the logger first, so that replacing it never leaves
        // two file handlers attached.
        if (fileHandler != null) {
            removeFileHandler();
        }
        fileHandler = file;
    }

    /**
     * Remove the file handler from logger
     */
    public void removeFileHandler() {
        if (fileHandler != null) {
            logger.removeHandler(fileHandler);
        }
        fileHandler = null;
    }

    /**
     * Set the console handler for the logger
     * 
     * @param console
     *                ConsoleHandler
     */
    public void setConsoleHandler(ConsoleHandler console) {
        // Detaches the previous console handler first, for the same reason as in setFileHandler.
        if (consoleHandler != null) {
            removeConsoleHandler();
        }
        consoleHandler = console;
    }

    /**
     * Remove the console handler from logger
     */
    public void removeConsoleHandler() {
        if (consoleHandler != null) {
            logger.removeHandler(consoleHandler);
        }
        consoleHandler = null;
    }

    public Logger getLogger() {
        return logger;
    }
}
