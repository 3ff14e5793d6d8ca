/*
 * Interprets one text command from a connected client and carries it out inside that user's root
 * directory, talking back through the SSLClientHandler2 it was built with. commandAction matches
 * the message against the command patterns and calls a handler. Each handler exchanges further
 * request and reply messages with the client in a fixed order before and after any file transfer.
 * Client paths have their separators converted and are confined to the root by resolveInRoot
 * before use. A successful delete, mkdir, rename, upload or download then increments the sync
 * counter that DBHelper keeps for the value from getUserCN.
 */
package Server;

import Server.db.DBHelper;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Protocol2 {

	SSLClientHandler2 sslclienthandler;

	/**
	 * Each pattern is used with find(), so it may match anywhere in the message. FILE carries the
	 * size (up to 10 digits), the timestamp (up to 20 digits) and the path, in groups 1 to 3.
	 */
	Pattern p_delfile = Pattern.compile("DELFILE:(.*)");
	Pattern p_mkdir = Pattern.compile("MKDIR:(.*)");
	Pattern p_rename = Pattern.compile("RENAME:(.*)");
	Pattern p_file = Pattern.compile("FILE:([0-9]{1,10}):([0-9]{1,20}):(.*)");
	Pattern p_getfile = Pattern.compile("GETFILE:(.*)");
	Pattern p_setsyncversion = Pattern.compile("SET_SYNC_VERSION:([0-9]{1,20})");
	Pattern p_client_ready = Pattern.compile("CLNT_READY");
	/**
	 * The platform name separator, read once in the constructor so fixSeparator can rewrite client
	 * paths into the local form.
	 */
	private String separator;

	Protocol2(SSLClientHandler2 sslclienthandler) {
		this.sslclienthandler=sslclienthandler;
		separator = FileSystems.getDefault().getSeparator();
	}


	/**
	 * The checks are independent ifs run in this order, not an else chain, so every pattern that
	 * finds a match triggers its handler. Handlers send their own replies to the client; this
	 * method only logs the outcome and bumps the sync version on success.
	 */
	public void commandAction(String msg) {
		Matcher m_delfile = p_delfile.matcher(msg);
		Matcher m_mkdir = p_mkdir.matcher(msg);
		Matcher m_rename = p_rename.matcher(msg);
		Matcher m_file = p_file.matcher(msg);
		Matcher m_getfile = p_getfile.matcher(msg);
		Matcher m_setsyncversion = p_setsyncversion.matcher(msg);
		Matcher m_client_ready = p_client_ready.matcher(msg);

		if (m_delfile.find()) {
			String filename = m_delfile.group(1);
			if (deleteFile(fixSeparator(filename))) {
				Logger.console("Файл \""+filename+"\" удален.");
				incrementSyncVersion();
			} else {
				Logger.console("Ошибка удаления файла \""+filename+"\".");
			}
		}

		if (m_mkdir.find()) {
			String filename = m_mkdir.group(1);
			if (makeDir(fixSeparator(filename))) {
				Logger.console("Директория \""+filename+"\" создана.");
				incrementSyncVersion();
			} else {
				Logger.console("Ошибка создания директории \""+filename+"\".");
			}
		}

		if (m_rename.find()) {
			String filename = m_rename.group(1);
			if (rename(fixSeparator(filename))) {
				Logger.console("Файл \""+filename+"\" переименован.");
				incrementSyncVersion();
			} else {
				Logger.console("Ошибка переименования файла \""+filename+"\".");
			}
		}

		if (m_file.find()) {
			String filename = fixSeparator(m_file.group(3));
			Long size = Long.valueOf(m_file.group(1));
			Logger.console("Принимается файл: \""+filename+"\" ("+size+" байт).");
			if (receiveFile(size, Long.valueOf(m_file.group(2)), filename)) {
				Logger.console("Файл \""+filename+"\" получен.");
				incrementSyncVersion();
			} else {
				Logger.console("Ошибка отправки файла \""+filename+"\".");
			}
		}

		if (m_getfile.find()) {
			String filename = fixSeparator(m_getfile.group(1));
			if (sendFile(filename)) {
				Logger.console("Файл \""+filename+"\" отправлен.");
				incrementSyncVersion();
			} else {
				Logger.console("Ошибка отправки файла \""+filename+"\".");
			}
		}

		// group(1) allows up to 20 digits, but Integer.valueOf rejects anything beyond the int
		// range. For example, 3000000000 throws here and is answered with SYNC_VERSION_ERROR.
		if (m_setsyncversion.find()) {
			try {
				setSyncVersion(Integer.valueOf(m_setsyncversion.group(1)));
			} catch (NumberFormatException e) {
				sslclienthandler.sendMessage("SYNC_VERSION_ERROR");
			}
		}

		if (m_client_ready.find()) {
			clientReadyResponse();
		}
	}


	/**
	 * Rewrites both separator styles to the local one. For example, "dir\sub/a.txt" becomes
	 * "dir/sub/a.txt" on a '/' system; any other separator leaves the name unchanged.
	 */
	private String fixSeparator(String filename) {
		if (separator.equals("/"))
			return filename.replace('\\', '/');
		else if (separator.equals("\\"))
			return filename.replace('/', '\\');
		else return filename;
	}


	// Файл внутри корневой директории пользователя, либо null
	private File resolveInRoot(String filename) {
		// The client name is appended directly to the root string, so names are expected to begin
		// with a separator. After normalizing, Path.startsWith compares whole name elements: with
		// root /data/u1, "/../u2/x" normalizes to /data/u2/x and is refused, and so is
		// /data/u10/x. Malformed paths also give null.
		String root = sslclienthandler.getRootDir();
		File file = new File(root + filename);
		try {
			Path base = Paths.get(root).toAbsolutePath().normalize();
			if (file.toPath().toAbsolutePath().normalize().startsWith(base)) {
				return file;
			}
		} catch (InvalidPathException e) {
			return null;
		}
		return null;
	}


	/**
	 * Download handshake: send FILEINFO:length:lastModified, expect a REPLY echoing the same size
	 * and timestamp, send READY, and wait for the client's READY. Then stream the file and read
	 * FILE_RECEIVED or FILE_RECEIVING_ERROR. A missing or non-regular file is answered with
	 * NO_FILE.
	 */
	private boolean sendFile(String filename) {
		File file = resolveInRoot(filename);
		if (file != null && file.isFile()) { // просто на всякий случай
			sslclienthandler.sendMessage("FILEINFO:" + file.length() + ":" + file.lastModified());
			String msg = sslclienthandler.getSimpleMessage();
			// проверяем ответ клиента на FILEINFO
			Pattern p = Pattern.compile("REPLY:([0-9]{1,10}):([0-9]{1,16})");
			Matcher m = p.matcher(msg);
			if (m.find()) {
				Long size = Long.valueOf(m.group(1));
				Long timestamp = Long.valueOf(m.group(2));
				if (file.length() == size && file.lastModified() == timestamp) {
					sslclienthandler.sendMessage("READY");
					if (sslclienthandler.waitForMessage("READY")) { // Ожидаем когда клиент будет готов принять данные
						if (sslclienthandler.sendFile(file)) {
							msg = sslclienthandler.getSimpleMessage();
							if (msg.equals("FILE_RECEIVED")) {
								return true;
							} else if (msg.equals("FILE_RECEIVING_ERROR")) {
								Logger.syscons("Клиент считает, что произошла ошибка при приеме им файла.");
								return false;
							} else {
								Logger.syscons("Неожиданное сообщение от клиента (код E3_1)");
								return false;
							}
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					Logger.debug("Неожиданное сообщение от клиента (1): " + msg);
					sslclienthandler.sendMessage("ERROR_REPLY");
					return false;
				}
			} else {
				Logger.debug("Неожиданное сообщение от клиента (2): " + msg);
				sslclienthandler.sendMessage("ERROR_REPLY");
				return false;
			}
		} else { // Если файла нет
			// Сообщаем клиенту что не удалось найти файл на сервере
			sslclienthandler.sendMessage("NO_FILE");
			return false;
		}
	}


	/**
	 * A rename takes two messages. The RENAME command carries the old path, and the next message
	 * read here must be RENAME_TO with the new path. If that message lacks RENAME_TO, or either
	 * path leaves the root, RENAME_ERROR is sent without touching the disk.
	 */
	private boolean rename(String old_filename) {
		String new_filename=null;
		Pattern p_rename_to = Pattern.compile("RENAME_TO:(.*)");

		String msg = sslclienthandler.getSimpleMessage();
		Matcher m_rename_to = p_rename_to.matcher(msg);
		if (m_rename_to.find()) {
			new_filename=fixSeparator(m_rename_to.group(1));
		}
		File old_file = resolveInRoot(old_filename);
		File new_file = new_filename == null ? null : resolveInRoot(new_filename);

		if (old_file!=null && new_file!=null) {
			if(sslclienthandler.moveFile(old_file, new_file)) {
				sslclienthandler.sendMessage("RENAME_OK");
				return true;
			} else {
				sslclienthandler.sendMessage("RENAME_ERROR");
				return false;
			}
		} else {
			sslclienthandler.sendMessage("RENAME_ERROR");
			return false;
		}
	}


	/**
	 * Sends a different reply for each case: a file, a directory (removed recursively by the
	 * handler), or nothing at the path. The last case also covers paths outside the root, since
	 * resolveInRoot returns null for them.
	 */
	private boolean deleteFile(String filename) {
		File file = resolveInRoot(filename);
		if (file != null && file.isFile()) { // Файл - штатная ситуация
			if (sslclienthandler.deleteFile(file)) {
				sslclienthandler.sendMessage("FILE_DELETED");
				return true;
			} else { // не удалось удалить файл
				sslclienthandler.sendMessage("FILE_DELETE_ERROR");
				return false;
			}
		} else if (file != null && file.isDirectory()) { // Директория - удаляем рекурсивно
			if (sslclienthandler.deleteDir(file)) {
				sslclienthandler.sendMessage("DIR_DELETED");
				return true;
			} else {
				sslclienthandler.sendMessage("DIR_DELETE_ERROR");
				return false;
			}
		} else { // На диске такого объекта нет
			sslclienthandler.sendMessage("NO_FILE_ON_SERVER");
			return false;
		}
	}


	// Создание директории на сервере
	private boolean makeDir(String dirname) {
		// A path outside the root gets DIR_CREATE_ERROR, the same reply as a failed creation.
		File dir = resolveInRoot(dirname);
		if (dir != null && sslclienthandler.createDir(dir)) {
			sslclienthandler.sendMessage("DIR_CREATED");
			return true;
		} else {
			sslclienthandler.sendMessage("DIR_CREATE_ERROR");
			return false;
		}
	}


	/**
	 * Upload handshake: reply REPLY:size, expect READY, and answer READY. The handler then reads
	 * size bytes into a temporary file, which is moved into place under the root and given the
	 * client's timestamp. ERROR_WRONG_SIZE or any other answer ends the exchange with only a log
	 * line and no reply.
	 */
	public boolean receiveFile(Long size, Long timestamp, String filename) {
		sslclienthandler.sendMessage("REPLY:" + size);
		String msg = sslclienthandler.getSimpleMessage();
		if (msg.equals("READY")) {
			sslclienthandler.sendMessage("READY");
			File tmpFile = sslclienthandler.receiveFile(size); // получаем файл
			if (tmpFile != null) { // положительный кейс
				File newFile = resolveInRoot(filename);
				if (newFile != null && sslclienthandler.moveFile(tmpFile, newFile)) { // если удалось переместить файл
					// Set after the move so the client's timestamp lands on the final file.
					newFile.setLastModified(timestamp); // Устанавливаем последнее время модификации
					sslclienthandler.sendMessage("FILE_RECEIVED");
					return true;
				} else { // если не удалось переместить файл
					Logger.syscons("Содержимое файла было принято (временный файл " + tmpFile.getName()
					+ "), но не удалось его в файл " + (newFile != null ? newFile.getName() : filename));
					sslclienthandler.sendMessage("FILE_RECEIVING_ERROR");
					return false;
				}
			} else { // если tmpFile == null
				Logger.syscons("Содержимое файла " + filename + " не было получено");
				sslclienthandler.sendMessage("FILE_RECEIVING_ERROR");
				return false;
			}
		} else if (msg.equals("ERROR_WRONG_SIZE")) {
			Logger.syscons("Ошибка согласования передачи файла от клиента. Сообщение клиента: " + msg);
			return false;
		} else {
			Logger.syscons("Ошибка при приеме файла от клиента. Получено неожиданное сообщение от клиента: " + msg
					+ ". Выход из текущего режима.");
			return false;
		}
	}


	/**
	 * Echoes the accepted version, e.g. SYNC_VERSION:7, or sends SYNC_VERSION_ERROR if the handler
	 * refuses it.
	 */
	private void setSyncVersion(int version) {
		// Устанавливаем версию синхронизации
		if (sslclienthandler.setServerSyncVersion(version)) {
			sslclienthandler.sendMessage("SYNC_VERSION:" + version);
		} else {
			sslclienthandler.sendMessage("SYNC_VERSION_ERROR");
		}
	}


	private int getSyncVersion() {
		return DBHelper.getSyncNum(sslclienthandler.getUserCN());
	}


	/**
	 * An SQLException is printed and yields false. commandAction ignores this result, so the reply
	 * already sent for the file operation stands either way.
	 */
	private boolean incrementSyncVersion() {
		try {
			DBHelper.incrementSyncNum(sslclienthandler.getUserCN());
			Logger.debug("Версия синхронизации (user: " + sslclienthandler.getUserCN() + "): " + getSyncVersion());
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Answer to CLNT_READY; no state is changed.
	 */
	private void clientReadyResponse() {
		sslclienthandler.sendMessage("SRV_READY");
	}
}
