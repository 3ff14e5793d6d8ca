/*
 * Checked exception whose toString returns only the stored message, with a fixed Russian default
 * text when none is given.
 */
package Server;

@SuppressWarnings("serial")
public class ClientCertCheckException extends Exception {

	String message;

	public ClientCertCheckException(String message) {
		this.message = message;
	}
	
	public ClientCertCheckException() {
		this.message = "Сертификат клиента не прошел проверку. Дальнейшая работа невозможна.";
	}
	
	public String toString() {
		return message;
	}
}
