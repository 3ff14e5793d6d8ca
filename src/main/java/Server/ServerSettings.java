/*
 * Holds the server configuration, starting from built-in defaults that server.conf in the working
 * directory overrides. The constructor runs init, which loads the file through loadSettings when
 * it exists. When the file is missing, init creates it and writes the current defaults through
 * saveSettings. Keys are read one at a time, so a file that lacks some keys keeps the defaults for
 * those keys, and only the boolean result reports the gap. The getters just return the fields
 * afterwards.
 */
package Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ServerSettings {

    /**
     * This is a relative name, so it resolves against the process's working directory.
     */
    String settingsFile = "server.conf";

    private Properties properties;
    private File file;

    private String rootDir = "C:/temp/JavaFileServer/";
    private String serveraddress = "127.0.0.1";

    private int serverport = 5556;

    private String debug_enable = "no";
    
    private String keyStorePass = "key_store_password";
    
    private String keyStore = "serverKeyStore.jks";
    

    ServerSettings() {

	init();

    }

    public String getServerAddress() {
	return serveraddress;
    }

    public int getServerPort() {
	return serverport;
    }
    
    public String getRootDir() {
	return rootDir;
    }

    public String getDebugEnable() {
	return debug_enable;
    }
    
    public String getKeyStore() {
	return keyStore;
    }
    
    public String getKeyStorePass() {
	return keyStorePass;
    }

    /**
     * Returns true only when the file existed and every required key loaded; the constructor
     * ignores this result.
     */
    private boolean init() {

	boolean result = false;

	properties = new Properties();
	file = new File(settingsFile);

	if (file.exists()) { // файл найден

	    System.out.println("Файл настроек найден.");

	    if (loadSettings()) {    // загружаем настройки попытка прошла успешно
		System.out.println("Настройки загружены успешно.");
		result = true;
	    } else {
		// Keys read before a failure keep their loaded values and the rest stay at defaults; the
		// file is not rewritten.
		System.out.println("Не удалось загрузить настройки из конфигурационного файла.");
	    }

	} else {     // файл не найден

	    System.out.println("Файл настроек не найден.");

	    try {
		// createNewFile returns false if the file appeared in the meantime; saveSettings still
		// runs and overwrites it.
		boolean created = file.createNewFile();

		if (created) {
		    System.out.println("Создан новый файл настроек " + settingsFile);
		}

		System.out.println("Текущие (или по-умолчанию) настройки будут сохранены в новый файл конфигурации.");
		saveSettings();

	    } catch (IOException ex) {
		System.out.println(ex.getMessage());
	    }

	}

	return result;

    }

    /**
     * Writes all six fields, so a newly created file contains every key that loadSettings
     * requires.
     */
    private void saveSettings() {

	// если файл пуст, то записываются настройки по-умолчанию
	properties.setProperty("rootDir", rootDir);

	properties.setProperty("serveraddress", serveraddress);

	properties.setProperty("serverport", Integer.toString(serverport));

	properties.setProperty("debug_enable", debug_enable);
        
        properties.setProperty("keyStore", keyStore);
        
        properties.setProperty("keyStorePass", keyStorePass);

	try (FileOutputStream out = new FileOutputStream(file)) {
	    properties.store(out, null);
	    System.out.println("Настройки сохранены в файл " + settingsFile);

	} catch (IOException e) {
	    System.out.println("Ошибка сохранения настроек в файл " + settingsFile);
	    e.printStackTrace();
	}
    }

    /**
     * A missing or bad key sets result to false but loading continues; for example, a file without
     * serverport keeps 5556 and returns false.
     */
    private boolean loadSettings() {

	boolean result = true;

	try (FileInputStream in = new FileInputStream(file)) {
	    properties.load(in);

	    if (properties.containsKey("rootDir")) {
		rootDir = properties.getProperty("rootDir");
	    } else {
		result = false;
	    }
            
            if (properties.containsKey("keyStore")) {
		keyStore = properties.getProperty("keyStore");
	    } else {
		result = false;
	    }
            
            if (properties.containsKey("keyStorePass")) {
		keyStorePass = properties.getProperty("keyStorePass");
	    } else {
		result = false;
	    }

	    if (properties.containsKey("serveraddress")) {
		serveraddress = properties.getProperty("serveraddress");
	    } else {
		result = false;
	    }

	    if (properties.containsKey("serverport")) {
		try {
		    serverport = Integer.parseInt(properties.getProperty("serverport"));
		} catch (java.lang.NumberFormatException ex) {
		    System.out.println("Ошибка в конфигурационном файле в опции serverport.");
		    result = false;
		    ex.printStackTrace();
		}
	    } else {
		result = false;
	    }

	    // debug_enable is optional and does not affect result; only the exact text "yes" changes
	    // it, and any other value leaves the current one.
	    if (properties.containsKey("debug_enable")) {
		if (properties.getProperty("debug_enable").equals("yes")) {
		    this.debug_enable = "yes";
		}
	    }

	} catch (IOException ex) {
	    // A read error reports failure and keeps whatever fields were already set.
	    result = false;
	    System.out.println(ex.getMessage());
	}

	return result;
    }

}
