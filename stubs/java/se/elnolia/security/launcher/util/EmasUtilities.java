package se.elnolia.security.launcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the launcher's utilities. The launcher, the host program that starts the tools, is
 * not available here. URLs are opened as they are.
 */
public final class EmasUtilities {

    private static final EmasUtilities INSTANCE = new EmasUtilities();

    private EmasUtilities() {
    }

    public static EmasUtilities getInstance() {
        return INSTANCE;
    }

    public InputStream getInputStreamByUrl(URL url) throws IOException {
        return url.openStream();
    }
}
