package se.elnolia.security.launcher.testmode;

/**
 * Stand-in for the launcher's test mode utilities. The launcher, the host program that starts the
 * tools, is not available here. Test mode is off unless the system property
 * se.elnolia.security.launcher.testmode is true.
 */
public final class TmUtilities {

    private TmUtilities() {
    }

    public static boolean isSemlaActive() {
        return Boolean.getBoolean("se.elnolia.security.launcher.testmode");
    }
}
