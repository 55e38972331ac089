/*
 * Learns which MOM version a node offers, keeps a local copy of its MOM XML (or the jar holding
 * it) and its DTD in a per-version cache directory, and returns the local path.
 * getMomLocalFilePath drives the work. It takes the URLs from the Configuration, and
 * getMomVersionFromNode reads the start of the MOM through getMomXmlFromNode to build a
 * name.version.release string. That string becomes a directory, and cacheIfNotCached stores files
 * there through the launcher or its own download. State carried between calls: myMomFileInsideJar
 * is set while a jar is scanned, and useNative is set on fallback and read by removeCachedMomFile.
 */
package se.elnolia.cello.emt.nodeservicestool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import se.elnolia.security.launcher.LauncherInterface;
import se.elnolia.security.launcher.eprops.EKEY;
import se.elnolia.security.launcher.eprops.EProps;
import se.elnolia.security.launcher.testmode.TmProperty;
import se.elnolia.security.launcher.testmode.TmUtilities;
import se.elnolia.security.launcher.util.EmasUtilities;
import se.elnolia.security.utils.EmLogger;

/**
 * MomDownloaderImpl Class downloads MOM from a node using a url provided using
 * Configuration. It saves the MOM locally and in node neal expects MOM file
 * location as a File to connect to a node. So MomDownloaderImpl downloads MOM
 * from node and saves locally.
 * 
 * 
 */
public class MomDownloaderImpl implements MomDownloader {

    /** Logger **/
    private static final EmLogger LOG = EmLogger.NODE_SERVICE;

    
  /** Configuration object to read MOM file URL*/
    private Configuration myConfiguration = null;
    /**
     * Location the MOM XML was last opened from; getMomXmlFromNode writes it and uses it in its
     * not-found log line and FileNotFoundException message.
     */
    private String readFrom = "dummy default";

    
    /*** Name of the parent folder */
    private static final String ERICSSON_CACHE = "Ericsson";
    
    /** Name of the Mom specific sub folder */
    private static final String MOM_CACHE = "MOM";
    
    /** Indicates that the file is a jar file **/
    private static final String JAR_FILE_INDICATOR = "jar:file:";
    
    /** The jar file gets special treatment **/
    private static final String JAR_XML_SUFFIX = "!/";

    /** The MOM xml files is encoded in latin-1, this is used for
     * retrieiving the version of the mom in the file
     */
    private static final String MOM_ENCODING = "ISO-8859-1";
    
    /** If the MOM xml is stored inside a jar; this contains the path and the name of the 
     *  mom file inside the jar file
     */
    private String myMomFileInsideJar = null;


    /**
     * cacheIfNotCached and chmodDirs cast this to the RevC and RevD sub-interfaces to reach the
     * download-and-chmod and chmod calls.
     */
    private LauncherInterface myLauncher;

    /**
     * Becomes true once cacheIfNotCached has fallen back to nativeCacheIfNotCached and is never
     * reset; while true, chmodDirs is skipped and removeCachedMomFile looks in the user-home cache
     * instead of the configured one.
     */
    private boolean useNative = false;
    
    /**
     * constructor
     * 
     * @param myConfiguration
     */
    public MomDownloaderImpl(Configuration myConfiguration, LauncherInterface launcher) {
        this.myConfiguration = myConfiguration;
        this.myLauncher = launcher;
    }

    /**
     * Runs the steps in order: URLs, version, cache directory, MOM file, then the DTD unless the
     * MOM is a jar. The version lookup downloads the start of the MOM before the full file is
     * cached. Any exception, checked or not, reaches the catch below and leaves as a
     * RuntimeException.
     */
    public String getMomLocalFilePath() {
        EProps ep = new EProps();
        String momVersion = "dummy, not set";
        String xmlFileUrl = null;
        String dtdFileUrl = null;
        File cache = null;
        File cachedMom = null;
        File cachedDtd = null;
        String momLocalFilePath = null;

        try {
            xmlFileUrl = myConfiguration.getMomFileUrl();
            dtdFileUrl = myConfiguration.getDtdFileUrl();
            LOG.info("xmlFileUrl : " + xmlFileUrl + "; dtdFileUrl : " + dtdFileUrl);
            ep.set(EKEY.MOM_URL, xmlFileUrl);
            ep.set(EKEY.DTD_URL, dtdFileUrl);

            momVersion = getMomVersionFromNode();
            ep.set(EKEY.MOM_VER, momVersion);
            LOG.info("getMomVersionFromNode succeeded, momVersion=" + momVersion);
            
            // The version string, for example A.1.2, names a sub-directory of MOM;
            // versionDirInside rejects a value that would resolve outside it.
            cache = getMomVersionCache(momVersion);
            ep.set(EKEY.MOM_PATH, cache);
            LOG.info("getMomVersionCache succeeded, cache.getAbsolutePath()" + cache.getAbsolutePath());

            // The returned file may lie outside cache: when the launcher cannot do the download,
            // the fallback writes into the user-home cache instead.
            cachedMom = cacheIfNotCached(xmlFileUrl, cache);
            momLocalFilePath = cachedMom.getAbsolutePath();
            ep.set(EKEY.MOM_PATH, momLocalFilePath);
            LOG.info("cacheIfNotCached succeeded, momLocalFilePath=" + momLocalFilePath);
            
            // If not in jar file, cache the mom dtd too
            if (!momLocalFilePath.toLowerCase().endsWith(".jar")) {
                // For a plain XML MOM the DTD is cached beside it through the same
                // launcher-or-fallback path.
                cachedDtd = cacheIfNotCached(dtdFileUrl, cache);
                ep.set(EKEY.DTD_PATH, cachedDtd);
                LOG.info("cacheIfNotCached succeeded, cachedDtd.getAbsolutePath()=" + cachedDtd.getAbsolutePath());
            } else {
                // Builds a URL that addresses the XML entry inside the local jar. For example,
                // /c/MOM/A.1.2/m.jar with entry mom/a.xml becomes
                // jar:file:/c/MOM/A.1.2/m.jar!/mom/a.xml. This relies on myMomFileInsideJar having
                // been set by the version lookup earlier in this same call.
                momLocalFilePath = JAR_FILE_INDICATOR + momLocalFilePath + JAR_XML_SUFFIX + myMomFileInsideJar;
                ep.set(EKEY.MOM_PATH, momLocalFilePath);
                LOG.info("adapted file path for mom inside a jar file, momLocalFilePath=" + momLocalFilePath);
            }
            
            // ep holds the URLs, the version and the final paths, MOM_PATH having been overwritten
            // along the way. It is copied into the revision properties only here, after every step
            // has passed.
            EProps revProps = EProps.getRevisionProperties();
            revProps.putAll(ep);
            
            // In test mode the MOM test property gets the local path only when it has no value
            // yet, so a value set beforehand is kept.
            if (TmUtilities.isSemlaActive() && !TmProperty.MOM.isSet()) {
            	TmProperty.MOM.setValue(false, momLocalFilePath);
            }

            return momLocalFilePath;
        } catch (Exception e) {
            // The message lists the URLs and paths reached so far; any not yet reached print as
            // null, which shows how far the run got.
            final String NL = "\n   ";
            StringBuilder sb = new StringBuilder(256);
            sb.append("Download MOM/DTD failed.").append(NL);
            sb.append("MOM URL    = ").append(xmlFileUrl).append(NL);
            sb.append("DTD URL    = ").append(dtdFileUrl).append(NL);
            sb.append("MOM Cache  = ").append(momLocalFilePath).append(NL);
            sb.append("DTD Cache  = ").append(cachedDtd);
            LOG.info(sb.toString() + NL + "e.getMessage()=" + e.getMessage() + NL + e.getStackTrace());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * Copies the whole source file into destFileTo through file channels, closing both channels
     * even when the transfer throws.
     */
    public static void copyFile(File sourceFileFrom, File destFileTo) throws IOException {
        if(!destFileTo.exists()) {
            destFileTo.createNewFile();
        }

        FileChannel sourceFrom = null;
        FileChannel destinationTo = null;

        try {
            sourceFrom = new FileInputStream(sourceFileFrom).getChannel();
            // Opening the output stream truncates an existing destination, so afterwards it holds
            // only the bytes copied from the source.
            destinationTo = new FileOutputStream(destFileTo).getChannel();
            destinationTo.transferFrom(sourceFrom, 0, sourceFrom.size());
        } finally {
            if(sourceFrom != null) {
                sourceFrom.close();
            }
            if(destinationTo != null) {
                destinationTo.close();
            }
        }
    }

    /**
     * Deletes the cached MOM file and, for a non-jar MOM, its DTD. It downloads the MOM start
     * again to learn the version, so the node must be reachable. It picks the directory by
     * useNative, so it matches where this object last stored files.
     */
    public void removeCachedMomFile() {
        LOG.info("Going to remove the locally cached MOM files");
        try {
            String xmlFileUrl = myConfiguration.getMomFileUrl();
            String dtdFileUrl = myConfiguration.getDtdFileUrl();
            
            String momVersion = getMomVersionFromNode();
            File cache;
            if (useNative) {
                cache = getMomVersionUserCache(momVersion);
            } else {
                cache = getMomVersionCache(momVersion);
            }
            
            String momFileName = xmlFileUrl.substring(xmlFileUrl.lastIndexOf("/"));
            File cachedMom = new File(cache, momFileName);
            String momLocalFilePath = cachedMom.getAbsolutePath();
            
            if (!momLocalFilePath.toLowerCase().endsWith(".jar")) {
                String dtdFileName = dtdFileUrl.substring(dtdFileUrl.lastIndexOf("/"));
                File cachedDtd = new File(cache, dtdFileName);
                if (cachedDtd.exists()) {
                    cachedDtd.delete();
                }
            }
            
            // Results of delete are not checked; a file that cannot be deleted stays and no error
            // is raised.
            cachedMom = new File(momLocalFilePath);
            if (cachedMom.exists()) {
                cachedMom.delete();
            }
            
            LOG.info("Have removed the locally cached MOM files");
        } catch (Exception e) {
            LOG.info("Removal of locally cached MOM/DTD files failed, e.getMessage()=" + e.getMessage());
            throw new RuntimeException("Remove local cached MOM/DTD failed.", e);
        }
    }
    
    /**
     * Gets mom version from node and returns as string
     * 
     * @return moinName Version Release
     */
    private String getMomVersionFromNode() throws Exception {

        final String NO_VERSION = "No_version";
        String momVersion = NO_VERSION;
        
        final String NO_NAME = "No_name";
        String momName = NO_NAME;
        
        final String NO_RELEASE = "-";
        String momRelease = NO_RELEASE;
        
        // For a jar URL this stream is already positioned at the first XML entry, so the read
        // below gets that entry's bytes rather than the jar's.
        InputStream is = getMomXmlFromNode();
        ReadableByteChannel channel = Channels.newChannel(is);

        final int BUFSIZE = 24*1024;
        ByteBuffer buffer = ByteBuffer.allocate(BUFSIZE);

        // Read 24*1024 bytes from the xml file, this is enough to get the name and version
        // of the mom file
        channel.read(buffer);
        is.close();
        // One read was made, so the buffer holds at most 24 KiB and possibly fewer bytes; the mim
        // tag must lie in that part. flip limits the buffer to what was read.
        buffer.flip();
        
        Charset charset;
        // ISO-8859-1 maps every byte to a character, so decoding cannot fail with it; with the
        // default charset instead, decode may throw on malformed bytes.
        if (Charset.isSupported(MOM_ENCODING)) {
            charset = Charset.forName(MOM_ENCODING);
        } else {
            LOG.info("Could not find char set for encoding " + MOM_ENCODING + ", will try with default instead");
            charset = Charset.defaultCharset();
        }
        
        CharsetDecoder decoder = charset.newDecoder();

        CharBuffer charBuffer = decoder.decode(buffer);
        
        StringBuffer xmlContents = new StringBuffer(charBuffer.toString());

        int idxBegin = 0;
        int idxEnd = 0;
        // mim represents the whole MOM in the xml descriptor file
        idxBegin = xmlContents.indexOf("<mim name");
        // Without a mim tag the defaults stay and the result is No_name.No_version.-.
        if (idxBegin > -1) {
            idxEnd = xmlContents.indexOf(">", idxBegin);
            idxEnd++;
            String mimNameTag = xmlContents.substring(idxBegin, idxEnd);
            
            // Extract each part of the string
            // First look at the name of the MOM
            int nameStart = mimNameTag.indexOf("\"", 0) + 1;
            // Each end index points one past a closing quote so the next search starts after it,
            // and the substrings below subtract that one again. The first three quoted values are
            // taken as name, version and release in that order, whatever their attribute names, so
            // the tag must hold at least three. For <mim name="A" version="1" release="2"> the
            // quotes sit at 10, 12, 22, 24, 34 and 36, giving A, 1 and 2.
            int nameEnd = mimNameTag.indexOf("\"", nameStart) + 1;
            // Then extract the version
            int versionStart = mimNameTag.indexOf("\"", nameEnd) + 1;
            int versionEnd = mimNameTag.indexOf("\"", versionStart) + 1;
            // And the release
            int releaseStart = mimNameTag.indexOf("\"", versionEnd) + 1;
            int releaseEnd = mimNameTag.indexOf("\"", releaseStart) + 1;
            
            // Having the positions, fill in the contents
            momName = mimNameTag.substring(nameStart, nameEnd - 1);
            momVersion = mimNameTag.substring(versionStart, versionEnd - 1);
            momRelease = mimNameTag.substring(releaseStart, releaseEnd - 1);
        }
        
        LOG.info("MOM name is " + momName + ", version is " + momVersion + ", release is " + momRelease);
        
        // Result such as A.1.2, used by getMomVersionCache and getMomVersionUserCache as the
        // directory name.
        return momName + "." + momVersion + "." + momRelease;
    }

    private InputStream getMomXmlFromNode() throws Exception {

    	InputStream xmlStream = null;
        LOG.info("Trying to read XML file directly from the node.");
        
        String fileRef = myConfiguration.getMomFileUrl();
        
        LOG.info("MOM File URL is : " + fileRef);

        // If it is a xml file instead of a jar file
        if (fileRef.endsWith(".xml")) {
        	// A URL ending in .xml is streamed as is and leaves myMomFileInsideJar untouched; any
        	// other URL is read as a jar.
        	xmlStream = EmasUtilities.getInstance().getInputStreamByUrl(new URL(fileRef));
            LOG.info("Using XML file stored on node: " + fileRef);
            readFrom = fileRef;
            return xmlStream;
        }

        JarInputStream jarInStream = null;
        URL jarUrl = new URL(fileRef);

        InputStream inputStream = EmasUtilities.getInstance().getInputStreamByUrl(jarUrl);
        jarInStream = new JarInputStream(inputStream);

        LOG.info("Looking for XML file in: " + fileRef);
        JarEntry entry = null;

        // Loop through all entries in jar file, break on first XML file found
        while ((entry = jarInStream.getNextJarEntry()) != null) {
            // Only entry names are compared. The first name ending in .xml wins, and from then on
            // the returned JarInputStream reads that entry's content; the caller closes it.
            if (entry.getName().endsWith(".xml")) {
                // ZipEntry.toString gives the entry name, which getMomLocalFilePath appends after
                // !/.
                myMomFileInsideJar = entry.toString();
                LOG.info("Using XML file stored in jar file on node: " + fileRef);
                readFrom = fileRef + "/" + entry;                
                return jarInStream;
            }
        }
        // With no XML entry the jar stream is closed here, since no caller receives it.
        readFrom = fileRef;
        LOG.info("No XML file was found on node: " + readFrom);
        jarInStream.close();
        throw new FileNotFoundException(readFrom);
    }

    private File getMomVersionUserCache(final String version) {
        // Fallback location: user.home, the parent cache folder, MOM, then the version, ignoring
        // the system property that getMomVersionCache reads. A failing mkdirs is not reported, and
        // later writes into the directory then fail.
        final File home = new File(System.getProperty("user.home"));
        final File ericssoncachedir = new File(home, ERICSSON_CACHE);
        final File momcachedir = new File(ericssoncachedir, MOM_CACHE);
        final File momversiondir = versionDirInside(momcachedir, version);
        if (!momversiondir.exists()) {
            momversiondir.mkdirs();
        }

        LOG.info("Cache name=" + momversiondir.toString());
        return momversiondir;
    }

    /**
     * Joins version onto base and requires the canonical result to lie strictly below the
     * canonical base. Values such as ../x or . resolve outside base or to base itself and raise
     * IllegalArgumentException, as does an IOException while canonicalising. The version text
     * comes from the downloaded file, so this bounds where cache directories are created and files
     * deleted.
     */
    private static File versionDirInside(final File base, final String version) {
        final File dir = new File(base, version);
        try {
            final String basePath = base.getCanonicalPath();
            final String dirPath = dir.getCanonicalPath();
            // The added separator keeps a sibling from passing: base /c/MOM with version ../MOMX
            // gives /c/MOMX, which starts with /c/MOM but not with /c/MOM/.
            if (!dirPath.startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Invalid MOM version: " + version);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid MOM version: " + version, e);
        }
        return dir;
    }

    /**
     * The base comes from the launcher's cache-directory system property when set, otherwise from
     * user.home plus the parent cache folder. The result is base/MOM/version, created if missing.
     */
    private File getMomVersionCache(final String version) {
        final String home = System.getProperty("user.home");
        final String defaultCache = home + System.getProperty("file.separator") + ERICSSON_CACHE;
        final String ericssoncachedir = System.getProperties().getProperty(
            "se.elnolia.security.launcher.cachedirname", defaultCache);
        final File momcachedir = new File(ericssoncachedir, MOM_CACHE);
        final File momversiondir = versionDirInside(momcachedir, version);
        if (!momversiondir.exists()) {
            momversiondir.mkdirs();
        }

        LOG.info("Cache name=" + momversiondir.toString());
        return momversiondir;
    }

    private File nativeCacheIfNotCached(String xmlFileUri, File cache) throws Exception {
    	// Same naming as removeCachedMomFile: the text from the last slash becomes a child of
    	// cache.
    	String momFileName = xmlFileUri.substring(xmlFileUri.lastIndexOf("/"));
        File cachedMom = new File(cache, momFileName);

        // Only cache when cached file does not exist
        if (!cachedMom.exists()) {

        	// An existing file, whatever its content, is returned without contacting the node.
        	FileOutputStream fos = null;
        	InputStream is = null;
        	LOG.info("" + cachedMom + " needs to be created");
        	try {
        		URL url = new URL(xmlFileUri);

                is = EmasUtilities.getInstance().getInputStreamByUrl(url);
                ReadableByteChannel readChannel = Channels.newChannel(is);
                // Copies in 128 KiB chunks: read fills the buffer, flip exposes the filled part to
                // write, and clear readies it for the next read, until read returns -1.
                ByteBuffer buffer = ByteBuffer.allocateDirect(128 * 1024);
                fos = new FileOutputStream(cachedMom);
                FileChannel fileChannel = fos.getChannel();
                while (readChannel.read(buffer) != -1) {
                    buffer.flip();
                    fileChannel.write(buffer);
                    buffer.clear();
                }
                fileChannel.close();
                readChannel.close();
                LOG.info("" + cachedMom + " written and closed");
        	}catch (Exception iox) {
        		LOG.info("Downloading " + xmlFileUri + " failed");
        		// A partial file would pass as cached on later calls, so it is removed.
        		if (fos != null) {
        			fos.close();
        		}
        		cachedMom.delete();
        		// Only the message is kept; the original exception's type and cause are not
        		// attached.
        		throw new Exception(iox.getMessage());
        	}finally {
        		// The streams may already be closed by the catch; closing again is allowed, and
        		// errors here are ignored so they do not replace the outcome above.
        		try {
        			if (fos != null) {
        				fos.close();
        			}
        			if(is != null) {
        				is.close();
        			}
        		} catch (Exception xx) {}
        	}
        } else {
            LOG.info("" + cachedMom + " already existing");
        }
        
        return cachedMom;
    }
    
    /**
     * This method handles caching of xml and dtd files and chmods the two directories above the cached file
     * @param xmlFileUri
     *            the url to the xml or dtd file
     *
     * @param cache
     *            the directory where the file should be saved
     */
    private File cacheIfNotCached(String xmlFileUri, File cache) throws Exception {

        File cachedMom = null;
        
        Throwable throwable = null;
        try {
            URL url = new URL(xmlFileUri);
            // A launcher built against an older interface can lack this method or the RevC type,
            // which shows as AbstractMethodError or NoClassDefFoundError and triggers the
            // fallback. A launcher that does not implement RevC at all throws ClassCastException,
            // which lands in the Exception branch without a fallback.
            cachedMom = ((LauncherInterface.RevC)myLauncher).getAndChmodFile(cache, url);
        } catch (java.lang.NoClassDefFoundError e) {
            throwable = e;
            LOG.warning("Couldn't find function getAndChmodFile in launcher. Will continue with native code.");
            // The fallback ignores the cache argument, downloads the MOM start again to learn the
            // version, and stores the file in the user-home cache.
            cachedMom = nativeCacheIfNotCached(xmlFileUri, getMomVersionUserCache(getMomVersionFromNode()));
            useNative = true;
        } catch (java.lang.AbstractMethodError e) {
            throwable = e;
            LOG.warning("Couldn't find function getAndChmodFile in launcher. Will continue with native code.");
            cachedMom = nativeCacheIfNotCached(xmlFileUri, getMomVersionUserCache(getMomVersionFromNode()));
            useNative = true;
        } catch (Exception e) {
            final String msg = "Failed using launcher to cache MOM : "
                + "\n   From URI : " + xmlFileUri
                + "\n   To Cache : " + cache;
            LOG.severe(msg + "\n   Message:" + e.getMessage());
            throw new RuntimeException(msg, e);
        }

        // The two directories above the file, the version directory and MOM, get their permissions
        // changed only on the launcher path.
        if (!useNative && null != cachedMom) {
            chmodDirs(cachedMom, 2);
        }

        // Reached only when the launcher returned null without throwing; throwable is then null,
        // so the exception carries no cause.
        if (null == cachedMom) {
            final String msg = "Failed using launcher to cache MOM : "
                + "\n   From URI : " + xmlFileUri
                + "\n   To Cache : " + cache;
            LOG.severe(msg + "\n   Message:" + throwable);
            throw new RuntimeException(msg, throwable);
        }
        
        return cachedMom;
    }

    /**
     * Walks up level parents of file and asks the launcher to change each one's permissions; for
     * /c/MOM/A.1.2/m.xml with level 2 that is A.1.2, then MOM. A missing or non-directory parent,
     * and any Throwable from the launcher (including a launcher that is not a RevD), is logged as
     * a warning and the walk continues.
     */
    private void chmodDirs(File file, int level) throws IOException {
        
        File dirToChmod = file;

        for (int i = 0; i < level; ++i) {
            dirToChmod = dirToChmod.getParentFile();
            if ((dirToChmod != null) && (dirToChmod.exists()) && (dirToChmod.isDirectory())) {
                try {
                    ((LauncherInterface.RevD)myLauncher).chmodFile(dirToChmod);
                } catch (Throwable e) {
                    LOG.warning("Could not change permission of directory due to: " + e.getMessage());
                }
            } else {
                LOG.warning("Could not change permission of directory since the file did not meet the requirements");
            }
        }
    }
}
