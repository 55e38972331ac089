/*
 * Runs the node services tool once against a node given as HOST:PORT. Logging is set up first so
 * that later library messages reach the console. The properties and launcher then build a
 * ConfigurationImpl, and a MomDownloaderImpl that shares both caches the MOM on a SwingWorker
 * thread. The worker's done() removes the cache, prints an SSH buffer dump and exits with status 0
 * or 1.
 */
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

import se.elnolia.cello.emt.logservices.view.Log;
import se.elnolia.cello.emt.nodeservices.EmNealLog;
import se.elnolia.cello.emt.nodeservicestool.ConfigurationImpl;
import se.elnolia.cello.emt.nodeservicestool.MomDownloaderImpl;
import se.elnolia.cello.emt.sshsftpservice.utils.impl.SshBuf;
import se.elnolia.cello.emt.utils.guihelper.SwingWorker;
import se.elnolia.security.launcher.LocalLauncher;

/**
 * Plays the launcher's part for a node services tool: sets up logging, configures the tool for a
 * node, caches the node's MOM in the background and builds an SSH message.
 * 
 * Run after the build, with stubs/node served on loopback:
 * java -cp target/classes examples/ToolboxExample.java HOST:PORT
 */
public class ToolboxExample {
    public static void main(String[] args) {
        final String host = args.length > 0 ? args[0] : "127.0.0.1:8000";

        // Log only holds the level and handler until set() applies them to the logger, so set()
        // has to come after both.
        Log log = new Log(Logger.getLogger("se.elnolia.cello.neal"));
        log.setLevel("INFO");
        log.setConsoleHandler(new ConsoleHandler());
        log.set();
        new EmNealLog().info("Node services tool starting for " + host);

        Properties props = new Properties();
        props.setProperty("protocol", "http");
        props.setProperty("XML_FILE", "NodeMom.xml");
        props.setProperty("DTD_FILE", "mp.dtd");
        props.setProperty("address", host.substring(0, host.lastIndexOf(':')));
        LocalLauncher launcher = new LocalLauncher();
        ConfigurationImpl configuration = new ConfigurationImpl(host, props, launcher, null);
        System.out.println("Title: " + configuration.getTitle());
        System.out.println("MOM URL: " + configuration.getMomFileUrl());
        System.out.println("DTD URL: " + configuration.getDtdFileUrl());

        final MomDownloaderImpl downloader = new MomDownloaderImpl(configuration, launcher);
        SwingWorker<String, String> worker = new SwingWorker<String, String>() {
            @Override
            protected String doInBackground() {
                publish("Caching the MOM of " + host);
                // A failed download comes out as a RuntimeException, which get() in done()
                // rethrows wrapped in an ExecutionException.
                String path = downloader.getMomLocalFilePath();
                setProgress(100);
                return path;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String chunk : chunks) {
                    System.out.println(chunk);
                }
            }

            @Override
            protected void done() {
                int status = 0;
                try {
                    // get() rethrows a background failure, so the cache is removed only after a
                    // successful download.
                    System.out.println("Cached MOM: " + get());
                    downloader.removeCachedMomFile();
                    System.out.println("Removed the cached MOM");
                } catch (Exception e) {
                    e.printStackTrace();
                    status = 1;
                }

                // The buffer holds 15 bytes: one byte, a four-byte zero, then the string as a
                // four-byte length of 6 followed by its six bytes.
                SshBuf buf = new SshBuf();
                buf.putByte((byte) 94);
                buf.putUint32(0);
                buf.putString("ls -l\n");
                // toString gives a hex and text dump, printed whether or not the download worked.
                System.out.print(buf);
                System.exit(status);
            }
        };
        worker.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // The worker also fires state events, which this check skips.
                if ("progress".equals(e.getPropertyName())) {
                    System.out.println("Progress: " + e.getNewValue() + "%");
                }
            }
        });
        worker.execute();
    }
}
