package se.elnolia.cello.emt.nodeservicestool;

/**
 * Downloads the MOM of a node and keeps it in a local cache.
 */
public interface MomDownloader {

    /**
     * Caches the MOM of the node, and its DTD when the MOM is not a jar.
     * 
     * @return the local path of the cached MOM file
     */
    String getMomLocalFilePath();

    /**
     * Removes the locally cached MOM and DTD files.
     */
    void removeCachedMomFile();
}
