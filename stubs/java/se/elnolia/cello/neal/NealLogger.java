package se.elnolia.cello.neal;

/**
 * Stand-in for the logger interface of the node access library, which is not available here.
 * It holds the logging calls that the toolbox implements in EmNealLog.
 */
public interface NealLogger {

    void config(String msg);

    void entering(String sourceClass, String sourceMethod);

    void entering(String sourceClass, String sourceMethod, Object param1);

    void entering(String sourceClass, String sourceMethod, Object params[]);

    void exiting(String sourceClass, String sourceMethod);

    void exiting(String sourceClass, String sourceMethod, Object result);

    void fine(String msg);

    void finer(String msg);

    void finest(String msg);

    void info(String msg);

    void severe(String msg);

    void warning(String msg);
}
