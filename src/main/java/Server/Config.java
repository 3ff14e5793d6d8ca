package Server;

/**
 * Содержит основные константы
 *
 */
public class Config {
	
	// Размер буфера чтения имени файла
	static final int FILENAME_BUFF = 512;
	
	// Размер буфера чтения файла
	static final int FILE_BUFF = 4096;
	
	// Размер буфера приема/передачи сообщений клиента
	static final int COMMAND_BUFF = 1024;

	// Путь к сертификату сервера
	static final String CERT_PATH = "server.cer";
	
	// Уровень выводимых сообщений
	public static final int VERBOSE = 0;

}
