package se.elnolia.security.launcher;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Stand-in for the interface that the launcher, the host program that starts the tools, hands to
 * each tool. Later revisions of the launcher add the nested interfaces.
 */
public interface LauncherInterface {

    /**
     * Launchers that cache files for the tools.
     */
    interface RevC extends LauncherInterface {

        /**
         * Downloads the URL into the directory and makes the file readable by all.
         * 
         * @return the downloaded file
         */
        File getAndChmodFile(File dir, URL url) throws IOException;
    }

    /**
     * Launchers that also open up the permissions of the cache directories.
     */
    interface RevD extends RevC {

        /**
         * Makes the file readable and writable by all.
         */
        void chmodFile(File file) throws IOException;
    }
}
