package se.elnolia.security.launcher.eprops;

/**
 * Stand-in for the launcher's keys of the revision properties. The launcher, the host program
 * that starts the tools, is not available here.
 */
public enum EKEY {
    MOM_URL, DTD_URL, MOM_VER, MOM_PATH, DTD_PATH
}
