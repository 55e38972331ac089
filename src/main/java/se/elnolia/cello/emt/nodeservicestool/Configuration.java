package se.elnolia.cello.emt.nodeservicestool;

/**
 * Configuration of the node services tool: where the node's MOM and its DTD are read from.
 */
public interface Configuration {

    /**
     * @return the URL of the MOM file (an xml file, or a jar holding one) on the node
     */
    String getMomFileUrl();

    /**
     * @return the URL of the MOM DTD file on the node
     */
    String getDtdFileUrl();
}
