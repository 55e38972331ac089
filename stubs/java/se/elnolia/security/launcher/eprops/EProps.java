package se.elnolia.security.launcher.eprops;

import java.util.EnumMap;

/**
 * Stand-in for the launcher's revision properties, values kept under an EKEY. The launcher, the
 * host program that starts the tools, is not available here.
 */
public class EProps extends EnumMap<EKEY, Object> {

    private static final long serialVersionUID = 1L;

    /** The revision properties of this process **/
    private static final EProps REVISION_PROPERTIES = new EProps();

    public EProps() {
        super(EKEY.class);
    }

    public void set(EKEY key, Object value) {
        put(key, value);
    }

    public static EProps getRevisionProperties() {
        return REVISION_PROPERTIES;
    }
}
