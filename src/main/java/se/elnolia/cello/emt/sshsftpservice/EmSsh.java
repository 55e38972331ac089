package se.elnolia.cello.emt.sshsftpservice;

import se.elnolia.cello.emt.sshsftpservice.exception.EmSshException;
import se.elnolia.cello.emt.sshsftpservice.exception.EmSshTimeoutException;

/**
 * ssh connection service
 * 
 */
public interface EmSsh {
	/**
	 * Send String to ssh session
	 * 
	 * @param send
	 *            ssh output
	 * @param timeout
	 *            giving up when timeout(ms)
	 * @return ssh response in string format
	 * @throws EmSshTimeoutException
	 *             if no prompt found within timeout
	 * @throws EmSshException
	 *             another ssh error
	 */
	public String send(String send, long timeout) throws EmSshTimeoutException, EmSshException;
	
	/**
	 * Return the connection status
	 * 
	 * @return true if the stream is open, else false
	 */
	public boolean isOpen();
	
	/**
	 * disconnect ssh connection
	 * @throws EmSshException
	 *             if disconnecting fails
	 */
	public void exit() throws EmSshException;
}
