/*
 * A checked exception that stores an unavailable user directory; toString builds the message from
 * that directory, and getMessage stays null.
 */
package Server;

public class UserDirNotAvailableException extends Exception {
    
    String directory;
    
    public UserDirNotAvailableException(String directory) {
	
	this.directory = directory;
	
    }
    
    @Override
    public String toString() {
	
	String msg = "Ошибка: директория пользователя " + directory + " недоступна. Дальнейшая работа невозможна.";
	
	return msg;
	
    }
    
}
