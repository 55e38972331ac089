package se.elnolia.security.launcher.testmode;

/**
 * Stand-in for the launcher's test mode properties, kept as system properties. The launcher, the
 * host program that starts the tools, is not available here.
 */
public enum TmProperty {
    MOM;

    private String key() {
        return "se.elnolia.security.launcher.testmode." + name();
    }

    public boolean isSet() {
        return System.getProperty(key()) != null;
    }

    /**
     * @param save whether the launcher would also store the value; nothing is stored here
     */
    public void setValue(boolean save, String value) {
        System.setProperty(key(), value);
    }
}
