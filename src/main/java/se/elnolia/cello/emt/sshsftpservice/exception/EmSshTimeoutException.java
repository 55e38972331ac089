package se.elnolia.cello.emt.sshsftpservice.exception;

/**
 * Thrown when no prompt is found within the timeout of an ssh operation.
 * 
 */
public class EmSshTimeoutException extends EmSshException {
	/**
	 * A fixed id keeps serialized instances readable across builds while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;
}
