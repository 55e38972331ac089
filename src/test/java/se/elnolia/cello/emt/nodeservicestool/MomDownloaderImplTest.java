/*
 * Serves MOM and DTD files over HTTP on loopback and drives ConfigurationImpl, MomDownloaderImpl
 * and a launcher against them. A system property points the cache base at a temporary directory
 * for each test. The tests cover caching and removing an xml MOM with its DTD, a MOM inside a jar
 * returned as a jar URL, failures for a jar without xml and for a MOM whose name leaves the cache,
 * a launcher lacking the caching calls that leads to a cache under user.home, the title and URLs
 * from ConfigurationImpl, and copyFile.
 */
package se.elnolia.cello.emt.nodeservicestool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import se.elnolia.security.launcher.LauncherInterface;
import se.elnolia.security.launcher.LocalLauncher;
import se.elnolia.security.launcher.eprops.EKEY;
import se.elnolia.security.launcher.eprops.EProps;

/**
 * Downloads the node stand-in's MOM from a node served on loopback, as a tool joins
 * ConfigurationImpl, MomDownloaderImpl and the launcher.
 */
class MomDownloaderImplTest {

    /**
     * This system property decides the cache base; each test sets it to its own cacheBase and
     * clears it afterwards.
     */
    private static final String CACHE_PROPERTY = "se.elnolia.security.launcher.cachedirname";
    /**
     * Maps request paths to response bodies; any path not in the map gets a 404.
     */
    private static final Map<String, byte[]> NODE_FILES = new HashMap<String, byte[]>();
    private static HttpServer node;
    /**
     * These bytes are read once and compared with what lands in the cache.
     */
    private static byte[] mom;
    private static byte[] dtd;

    /**
     * A fresh directory per test keeps each cache empty at the start, which the final count in the
     * failure test depends on.
     */
    @TempDir
    Path cacheBase;

    @BeforeAll
    static void startNode() throws IOException {
        // The paths are relative to the working directory, so the tests must run from the project
        // root.
        mom = Files.readAllBytes(Paths.get("stubs/node/NodeMom.xml"));
        dtd = Files.readAllBytes(Paths.get("stubs/node/mp.dtd"));
        NODE_FILES.put("/NodeMom.xml", mom);
        NODE_FILES.put("/mp.dtd", dtd);
        // The MOM sits under mom/ inside the jar, so the downloader has to find the xml entry
        // itself, giving the !/mom/NodeMom.xml suffix checked later.
        NODE_FILES.put("/NodeMom.jar", jar("mom/NodeMom.xml", mom));
        // The jar has the same bytes under a non-xml name, so it holds no xml entry and caching
        // must fail.
        NODE_FILES.put("/NoMom.jar", jar("readme.txt", mom));
        // The mim name here is ../x, so a cache directory named from it would lie outside the
        // cache.
        NODE_FILES.put("/Escape.xml",
                "<mim name=\"../x\" version=\"1\" release=\"0\">".getBytes(StandardCharsets.ISO_8859_1));
        // Port 0 lets the system pick a free port, which downloader() reads back from
        // node.getAddress().
        node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        node.createContext("/", exchange -> {
            byte[] body = NODE_FILES.get(exchange.getRequestURI().getPath());
            // cut.dtd answers 200 with length 0, meaning a body of unknown length, writes ten DTD
            // bytes and then throws, so the download breaks partway.
            if (exchange.getRequestURI().getPath().equals("/cut.dtd")) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(dtd, 0, 10);
                exchange.getResponseBody().flush();
                throw new IOException("The node drops the connection partway through the body");
            } else if (body == null) {
                // A length of -1 sends no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Only the 404 and full-body paths reach this close; cut.dtd has already thrown.
            exchange.close();
        });
        node.start();
    }

    @AfterAll
    static void stopNode() {
        node.stop(0);
    }

    @BeforeEach
    void pointCacheAtTempDir() {
        // Setting this before each test makes every downloader cache into that test's own
        // cacheBase.
        System.setProperty(CACHE_PROPERTY, cacheBase.toString());
    }

    @AfterEach
    void clearCacheProperty() {
        System.clearProperty(CACHE_PROPERTY);
    }

    /**
     * Builds a jar in memory with a single entry holding content.
     */
    private static byte[] jar(String entry, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(out);
        jar.putNextEntry(new JarEntry(entry));
        jar.write(content);
        jar.close();
        return out.toByteArray();
    }

    private static Properties props(String xmlFile, String dtdFile) {
        Properties props = new Properties();
        props.setProperty("protocol", "http");
        props.setProperty("XML_FILE", xmlFile);
        props.setProperty("DTD_FILE", dtdFile);
        props.setProperty("address", "127.0.0.1");
        return props;
    }

    /**
     * The host and port come from the running server, and the address for the title is 127.0.0.1.
     * The configuration and the downloader share one launcher.
     */
    private static MomDownloaderImpl downloader(String xmlFile, String dtdFile, LauncherInterface launcher) {
        String host = "127.0.0.1:" + node.getAddress().getPort();
        return new MomDownloaderImpl(
                new ConfigurationImpl(host, props(xmlFile, dtdFile), launcher, null), launcher);
    }

    @Test
    void cachesXmlMomAndDtdThroughTheLauncherAndRemovesThem() throws IOException {
        MomDownloaderImpl downloader = downloader("/NodeMom.xml", "mp.dtd", new LocalLauncher());

        String path = downloader.getMomLocalFilePath();

        // The expected layout is cacheBase/MOM/NodeMom.1.0, holding both the MOM and its DTD.
        File version = cacheBase.resolve("MOM").resolve("NodeMom.1.0").toFile();
        File cachedMom = new File(version, "NodeMom.xml");
        File cachedDtd = new File(version, "mp.dtd");
        assertEquals(cachedMom.getAbsolutePath(), path);
        assertArrayEquals(mom, Files.readAllBytes(cachedMom.toPath()));
        assertArrayEquals(dtd, Files.readAllBytes(cachedDtd.toPath()));
        // The downloader also records the path and version in the revision properties, which are
        // shared across the whole process.
        assertEquals(path, EProps.getRevisionProperties().get(EKEY.MOM_PATH));
        assertEquals("NodeMom.1.0", EProps.getRevisionProperties().get(EKEY.MOM_VER));

        downloader.removeCachedMomFile();

        assertFalse(cachedMom.exists());
        assertFalse(cachedDtd.exists());
    }

    @Test
    void momInJarGivesJarUrlThatOpens() throws IOException {
        String path = downloader("/NodeMom.jar", "mp.dtd", new LocalLauncher()).getMomLocalFilePath();

        File cachedJar = cacheBase.resolve("MOM").resolve("NodeMom.1.0").resolve("NodeMom.jar").toFile();
        // For example jar:file:/tmp/junit1/MOM/NodeMom.1.0/NodeMom.jar!/mom/NodeMom.xml, with the
        // absolute path of the cached jar.
        assertEquals("jar:file:" + cachedJar.getAbsolutePath() + "!/mom/NodeMom.xml", path);
        JarURLConnection connection = (JarURLConnection) new URL(path).openConnection();
        // With caching off, the JarFile belongs to this connection alone, so closing it below
        // releases the cached jar.
        connection.setUseCaches(false);
        assertNotNull(connection.getJarEntry());
        connection.getJarFile().close();
    }

    @Test
    void jarWithoutXmlAndNameLeavingTheCacheFail() throws IOException {
        for (String xmlFile : new String[] { "/NoMom.jar", "/Escape.xml" }) {
            MomDownloaderImpl downloader = downloader(xmlFile, "mp.dtd", new LocalLauncher());
            // Both cases fail with a RuntimeException whose message starts with Download MOM/DTD
            // failed.
            RuntimeException e = assertThrows(RuntimeException.class, downloader::getMomLocalFilePath);
            assertTrue(e.getMessage().startsWith("Download MOM/DTD failed."), e.getMessage());
        }
        // After either failure nothing is left under cacheBase, not even a MOM directory.
        assertEquals(0, Files.list(cacheBase).count());
    }

    @Test
    void oldLauncherFallsBackToUserHomeCache(@TempDir Path home) {
        // The proxy throws AbstractMethodError on every call, getAndChmodFile included, so the
        // downloader has to fetch the files without the launcher.
        LauncherInterface oldLauncher = (LauncherInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { LauncherInterface.RevC.class },
                (proxy, method, args) -> {
                    throw new AbstractMethodError(method.getName());
                });
        String userHome = System.getProperty("user.home");
        // user.home is swapped for a temporary directory so that the cache lands there; the
        // finally block restores it.
        System.setProperty("user.home", home.toString());
        try {
            // cut.dtd breaks partway through; the files checked below show that this failed
            // attempt left no cut.dtd behind.
            assertThrows(RuntimeException.class,
                    downloader("/NodeMom.xml", "cut.dtd", oldLauncher)::getMomLocalFilePath);
            MomDownloaderImpl downloader = downloader("/NodeMom.xml", "mp.dtd", oldLauncher);

            File cachedMom = new File(downloader.getMomLocalFilePath());

            assertTrue(cachedMom.toPath().startsWith(home), cachedMom.toString());
            assertTrue(cachedMom.toPath().endsWith(Paths.get("MOM", "NodeMom.1.0", "NodeMom.xml")));
            assertTrue(new File(cachedMom.getParentFile(), "mp.dtd").exists());
            assertFalse(new File(cachedMom.getParentFile(), "cut.dtd").exists());
            downloader.removeCachedMomFile();
            assertFalse(cachedMom.exists());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void configurationBuildsTitleAndUrlsFromHostAndProperties() {
        ConfigurationImpl configuration = new ConfigurationImpl("node:8080",
                props("/NodeMom.xml", "mp.dtd"), null, null);

        assertEquals("127.0.0.1 - CPP Element Manager - Node Services ", configuration.getTitle());
        assertEquals("http://node:8080/NodeMom.xml", configuration.getMomFileUrl());
        assertEquals("http://node:8080/mp.dtd", configuration.getDtdFileUrl());
        // A null host is refused with a RuntimeException.
        assertThrows(RuntimeException.class,
                () -> new ConfigurationImpl(null, props("/NodeMom.xml", "mp.dtd"), null, null));
    }

    @Test
    void copyFileCopiesTheBytes(@TempDir Path dir) throws IOException {
        File from = dir.resolve("from").toFile();
        File to = dir.resolve("to").toFile();
        Files.write(from.toPath(), mom);

        MomDownloaderImpl.copyFile(from, to);

        assertArrayEquals(mom, Files.readAllBytes(to.toPath()));
    }
}
