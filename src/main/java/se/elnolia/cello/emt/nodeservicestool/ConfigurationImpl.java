package se.elnolia.cello.emt.nodeservicestool;

import java.awt.Image;
import java.util.Properties;

import se.elnolia.cello.emt.utils.guihelper.IconHelper;
import se.elnolia.cello.neal.NodeConfig;
import se.elnolia.security.launcher.Launchable;
import se.elnolia.security.launcher.LauncherInterface;
import se.elnolia.security.utils.EmLogger;

/**
 * Configuration for node services tool application
 * 
 * 
 */
public class ConfigurationImpl implements Configuration {

    /** Logger **/
    private static final EmLogger LOGGER = EmLogger.NODE_SERVICE;
    
    /** host, never changed after   **/
    private String myHost;

     /** Tool window title of application  **/
    private String title;

    /** Property keys and defaults **/
    static final String XML_FILE_KEY = "XML_FILE";
    /**
     * Property keys read from the props passed to the constructor. The DEFAULT_ values are used
     * when a key is absent.
     */
    static final String DTD_FILE_KEY = "DTD_FILE";
    static final String NODESERVICES_TITLE_KEY = "CUSTOM_APPL_NAME";
    public static final String MANAGER_TITLE_KEY = "MANAGER_TITLE";
    public static final String DEFAULT_MANAGER_TITLE = "CPP Element Manager";
    static final String TOOL_ICON_KEY = "TOOL_ICON";
    static final String DEFAULT_TITLE = "Node Services ";

    /**
     * Holds the node's IP address (IPv4 or IPv6). It is used in the title, while URLs are built
     * from the host.
     */
    private static final String PROPERTY_ADDRESS = "address";

    /** Icon used for window of tool **/
    private Image iconImage = null;

    /**
     * The raw icon property value, kept so it can be handed on to other windows. It may be null.
     */
    private String iconToPassOn = null;

    /** Properties for this application **/
    private Properties myProperties = null;
    
    /**
     * Initializes the tool properties and the node host
     * 
     * @param host
     * @param props
     * @param launcher
     * @param launchable
     */
    public ConfigurationImpl(String host, Properties props,
            final LauncherInterface launcher, final Launchable launchable) {

        myHost = host;
        myProperties = props;
        
        // Check myHost
        if ((myProperties == null) || (myHost == null)) {
            // Both values are required: every URL and the title are derived from them.
            throw new RuntimeException("ConfigurationImpl.constructor: "
                    + "(myProperties == null) || (myHost == null)");
        }
        
        // This check always passes here, because null props have already thrown above.
        if (props != null) {
            title = getHostAddress() + " - " + props.getProperty(MANAGER_TITLE_KEY, DEFAULT_MANAGER_TITLE) + " - "
                    + props.getProperty(NODESERVICES_TITLE_KEY, DEFAULT_TITLE);

            LOGGER.fine(ConfigurationImpl.class + " reads the property title");
            iconToPassOn = props.getProperty(TOOL_ICON_KEY);

            // Get the icon filename and convert it to Image for window icon
            IconHelper helper = new IconHelper();
            iconImage = helper.getIconImage(iconToPassOn);

            LOGGER.fine(ConfigurationImpl.class + " reads the property icon");
        }
    }

    public String getMomFileUrl() {
        // If XML_FILE is missing, the placeholder text becomes the path, so the resulting URL
        // fails later rather than here.
        return generateUrlString(myProperties.getProperty(XML_FILE_KEY,
                XML_FILE_KEY + " is not defined"));
    }

    public String getDtdFileUrl() {
        return generateUrlString(myProperties.getProperty(DTD_FILE_KEY,
                DTD_FILE_KEY + " is not defined"));
    }

    private String generateUrlString(String path) {
        String protocol = myProperties.getProperty("protocol");
        LOGGER.fine("Protocol is : " + protocol);
        final StringBuffer buf = new StringBuffer(protocol);
        buf.append("://");
        buf.append(getHost());
        if (!path.startsWith("/")) {
            buf.append("/");
        }
        buf.append(path);
        return buf.toString();
    }

    public NodeConfig getNodeConfig() {
        if (myHost != null) {
            return new NodeConfig(myHost);
        }
        throw new RuntimeException("The host is not set.");
    }

    public String getTitle() {
        return title;
    }

    public Image getIconImage() {
        return iconImage;
    }

    public String getIconToPassOn() {
        return iconToPassOn;
    }

    public String getHost() {
        return myHost;
    }

    /**
     * This method return the ip address IPv4 or IPv6 of myHost
     * 
     * @return the ip address of myHost
     */
    public String getHostAddress() {
        return myProperties.getProperty(PROPERTY_ADDRESS, "");
    }
}
