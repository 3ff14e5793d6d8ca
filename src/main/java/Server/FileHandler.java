/*
 * Holds three properties of a file: its size, last-modified time and name. They are set only
 * through the constructors and read through getters, and the no-argument constructor gives zero,
 * zero and null.
 */
package Server;

/**
 * Класс, содержащий свойства файлов
 *
 */
public class FileHandler {
	
	// Размер файла
	long size;
	// Время последней модификации
	long lastModified;
	// Имя файла
	String filename;
	
	public FileHandler() {
		this.size = 0;
		this.lastModified = 0;
		this.filename = null;
	}
	
	public FileHandler (long size, long lastModified, String filename) {
		this.size = size;
		this.lastModified = lastModified;
		this.filename = filename;
	}
	
	public long getSize() {
		return this.size;
	}
	
	public long getLastModified() {
		return this.lastModified;
	}
	
	public String getFileName() {
		return this.filename;
	}

}
