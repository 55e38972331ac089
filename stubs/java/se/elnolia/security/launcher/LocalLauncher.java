package se.elnolia.security.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import se.elnolia.security.launcher.util.EmasUtilities;

/**
 * Stand-in for the launcher, the host program that starts the tools, which is not available here.
 * It does the launcher's part in caching: it downloads files into a cache directory and opens up
 * their permissions.
 */
public class LocalLauncher implements LauncherInterface.RevD {

    public File getAndChmodFile(File dir, URL url) throws IOException {
        String path = url.getPath();
        File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
        InputStream in = EmasUtilities.getInstance().getInputStreamByUrl(url);
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
        if (!file.setReadable(true, false)) {
            throw new IOException("Could not make " + file + " readable");
        }
        return file;
    }

    public void chmodFile(File file) throws IOException {
        if (!file.setReadable(true, false) || !file.setWritable(true, false)) {
            throw new IOException("Could not change the permissions of " + file);
        }
    }
}
