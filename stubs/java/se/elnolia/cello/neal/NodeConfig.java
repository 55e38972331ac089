package se.elnolia.cello.neal;

/**
 * Stand-in for the node configuration of the node access library, which is not available here.
 * It holds the host of the node to connect to.
 */
public class NodeConfig {

    /** host of the node **/
    private final String host;

    public NodeConfig(String host) {
        this.host = host;
    }
}
