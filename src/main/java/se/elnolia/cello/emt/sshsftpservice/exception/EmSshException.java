package se.elnolia.cello.emt.sshsftpservice.exception;

/**
 * Thrown when an ssh operation fails.
 * 
 */
public class EmSshException extends Exception {
	/**
	 * A fixed id keeps serialized instances readable across builds while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;
}
