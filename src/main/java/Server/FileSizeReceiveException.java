/*
 * Checked exception that passes its message to Exception and records the actual and expected byte
 * counts.
 */
package Server;

@SuppressWarnings("serial")
public class FileSizeReceiveException extends Exception {

	String message=null;
	long factsize = 0;
	long expectedsize = 0;

	public FileSizeReceiveException(String message, long factsize, long expectedsize) {
		super(message);
		this.factsize = factsize;
		this.expectedsize = expectedsize;
	}

}
