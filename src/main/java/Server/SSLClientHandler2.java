package Server;

import Server.db.DBHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Класс обрабатывает все данные с сокета (исключение - SSL). Обеспечивает
 * чтение/запись фалов и директорий.
 */

public class SSLClientHandler2 implements Runnable {

	/* Входной поток данных */
	private BufferedInputStream bis;
	
	/* Выходной поток данных */
	private BufferedOutputStream bos;
	
	/* Корень файловой системы */
	private String rootDir;
	
	/* Выходной поток (сообщения) */
	private PrintWriter outMessage1;
	private BufferedWriter outMessage;
	
	/* Входной поток (сообщения) */
	private BufferedReader inMessage;
	
	/* Счетчик соединений */
	private static int clients_count = 0;
	
	
	Pattern p;
	Matcher m;
	
	private ArrayList<FileHandler> cfiles = new ArrayList<FileHandler>();
	
	
	boolean receiving_flag = false;
	boolean sending_flag = false;
	
	/* Используемый канал связи */
	public String channelType = "commandType";
	
	/* inputStream */
	private InputStream inputStream;
	
	/* outputStream */
	private OutputStream outputStream;
	
	/* Версия синхронизации файлов */
	private int serverSyncVersion;
	
	private boolean error = false;

	private String userCN;

	/* Вывод отладочной информации */
	private boolean debug_enable = false;

	/* Сокет клиента и сервер, в списке которого стоит обработчик */
	private SSLSocket sslSocket;
	private SSLServer server;
	
	/**
	 * Конструктор
	 * @param sslSocket
	 * @param server
	 */
	public SSLClientHandler2(SSLSocket sslSocket, SSLServer server) {

		this.rootDir = server.getRootDir();
		this.sslSocket = sslSocket;
		this.server = server;
		
		// The do/while(false) block lets any failed check leave setup with break; clientEnabled
		// then stays false, and run() returns at once.
		do {

			// Debug output is turned on only by the exact setting value "yes".
			if (server.settings().getDebugEnable().equals("yes")) {
				debug_enable = true;
				System.out.println("\n*****************\ndebug_enable: " + debug_enable + "\n*****************\n");
			}

			try {

				clientIP = sslSocket.getInetAddress();

				Logger.console("Подключение клиента: " + clientIP.toString());

				clients_count++;

				// The 15-second limit covers the handshake, the certificate checks and the
				// database check. It is lifted to 0 only once the client is accepted.
				sslSocket.setSoTimeout(15000);
				sslSocket.startHandshake();
	
				SSLSession sslSession = sslSocket.getSession();

				if (debug_enable) {
					System.out.println("SSLSession:");
					System.out.println("\tProtocol : " + sslSession.getProtocol());
					System.out.println("\tCipher suite : " + sslSession.getCipherSuite());
				}
				
				// The CA certificate is the last entry of the server's own local chain and is null
				// when that chain has one entry. With a null CA, checkClientCertificate catches
				// the exception and returns false, so the client is refused.
				X509Certificate caCertificate = getSessionCACertificate(sslSession);
				getSessionServerCertificate(sslSession);
				X509Certificate clientCertificate = getSessionClientCertificate(sslSession);
	
				boolean clientCertIsVerified = checkClientCertificate(clientCertificate, caCertificate);

				if (!clientCertIsVerified) {
					throw new ClientCertCheckException("Не удалось проверить сертификат клиента. Дальнейшая работа невозможна.");
				}

				if (debug_enable) {
					System.out.println("Клиентский сертифкат прошел проверку.");
				}
	
				// Each line of revoked_certs.txt, read from the working directory, must hold a
				// serial number in decimal, which is what BigInteger.toString() yields. If the
				// file is missing, ClientCertCheckException ends setup through the catch below.
				if(isCertRevoked(clientCertificate)) {
					Logger.console("Клиентский сертифкат " + getCommonName(clientCertificate) + " находится в списке отозванных. Дальнейшая работа невозможна.");
					break;
				}

				clientCN = getCommonName(clientCertificate);

				System.out.println("Клиентский сертификат, поле Common Name (CN): " + clientCN);

				if (debug_enable) {
					System.out.println("Клиентский сертификат, serial number: " + clientCertificate.getSerialNumber().toString());
				}

				userCN = getCommonName(clientCertificate);

				// From here on, rootDir points at the per-user subdirectory and ends with a
				// separator, for example root/alice/. With an empty CN it stays the shared root.
				if (userCN != null && userCN.length() > 0) {
					File clientRootDir = new File(rootDir, userCN);
					
					if (clientRootDir.exists()) {
						rootDir = clientRootDir.getAbsolutePath() + File.separator;
					} else {
						if (clientRootDir.mkdirs()) {
							rootDir = clientRootDir.getAbsolutePath() + File.separator;
						} else {
							throw new UserDirNotAvailableException(rootDir);
						}
					}
				}
				
				// This check runs after the user directory is created, so a directory can exist
				// for a CN that has no database record.
				if (!DBHelper.checkIfUserRecordExists(userCN)) {
					System.out.println("В базе данных нет записи для пользователя \"" + userCN + "\". Дальнейшая работа невозможна.");
					break;
				}
				
				/* Устанавливается бесконечное время ожидания сообщений */
				sslSocket.setSoTimeout(0);
				
				// Text and byte streams wrap the same socket streams, so messages and file
				// contents share one connection in sequence.
				inputStream = sslSocket.getInputStream();
				outputStream = sslSocket.getOutputStream();
				
				/* Входной поток (для сообщений) */
				inMessage = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
				
				/* Выходной поток (для сообщений) */
				outMessage1 = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
				
				/* Входной поток */
				bis = new BufferedInputStream(inputStream);
				
				/* Выходной поток */
				bos = new BufferedOutputStream(outputStream);
				
				// This is set only when every step above succeeded. It is the sole signal run()
				// uses to decide whether to serve the client.
				clientEnabled = true;
				
			} catch (UserDirNotAvailableException e) {
				/* Не удалось создать рабочий каталог клиента */
				e.printStackTrace(); break;				
				
			} catch (SocketException e) {
				/*** Если произошла ошибка соединения с сокетом */
				error = true;
				System.out.println("Socket Exception: "); e.printStackTrace(); break;
				
			} catch (IOException e) {
				/*** Если произошла ошибка I/O */
				e.printStackTrace(); break;
			} catch (ClientCertCheckException e) {
				e.printStackTrace(); break;
			} finally {
				// Only a SocketException sets error, so only that path closes the socket here;
				// run() closes it in the other cases.
				if (error) {
					try {
						System.out.println("Аварийное завершение соединения с клиентом!");
						sslSocket.close();
					} catch (IOException e) {
						System.out.println("Ошибка! Соединение с клиентом не было завершено!");
						e.printStackTrace();
					}
				}
			}
		} while (false);
	}
	
	/**
	 * run()
	 * Переопределенный метод Runnable для запуска в отдельном потоке
	 */
	@Override
	public void run() {

		try {

			/* Если клиент не активирован, выходим из потока */
			if (!clientEnabled) return;

			/* Объект файла файловой системы сервера */
			File fileServerTree;
			/* Путь в файловой системе сервера передается в rootDir */
			fileServerTree = new File(rootDir);

			/*** Синхронизация файлов */
			/* 1. Получаем текущую версию синхронизации из базы данных */

			/* Серверная версия синхронизации файлов */
			serverSyncVersion = DBHelper.getSyncNum(userCN);

			/* Клиентсткая версия синхронизации файлов */
			int clientSyncVersion = 0;

			/* Посылаем серверную версию синхронизации клиенту */
			sendMessage("SYNC_VERSION:" + serverSyncVersion);

			// Start-up order: SYNC_VERSION, wait for SYNC_VERSION_RECEIVED, then the file list
			// between the two markers, then wait for FILES_LIST_RECEIVED. Other lines are only
			// logged. If the stream ends, the next step goes ahead anyway.
			String msg;

			/* Проверка на получение подтвреждения от клиента о том,
			 * что версия синхронизации получена на клиенте */
			while ((msg = inMessage.readLine()) != null) {
				if (msg.equals("SYNC_VERSION_RECEIVED")) {
					break;
				}
				
				System.out.println("Неожиданное сообщение от клиента.");
			}

			/* 2. Отправляем клиенту список файлов и папок.
			 * Формат: DIR:время_изменения:путь; FILE:размер:время_изменения:путь */

			/* Отправляем признак того, что начинается список
			 * файлов сервера */
			sendMessage("FILES_ON_SERVER");
			/* Отправляем список файловой системы сервера клиенту */
			sendList(rootDir);
			/* Отправляем признак окончания списка файлов */
			sendMessage("END_OF_FILES_ON_SERVER");

			/* Ожидаем от клиента подтверждения получения списка */
			while ((msg = inMessage.readLine()) != null) {
				if (msg.equals("FILES_LIST_RECEIVED")) {
					break;
				}
				
				System.out.println("Неожиданное сообщение от клиента.");
			}

			/* Цикл обработки команд клиента */
			Protocol2 protocol;
			protocol = new Protocol2(this);

			// The command loop ends when getSimpleMessage returns null, which happens at end of
			// stream or on a non-socket IOException.
			while ((msg = getSimpleMessage()) != null) {
				protocol.commandAction(msg);
			}

			System.out.println("Обмен данными завершен.");

		} catch (SocketException e) {
			System.out.println("Ошибка соединения с клиентом (socket read/write error)");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Logger.console("Клиент отключился.");
			server.removeClient(this);
			try {
				sslSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean setServerSyncVersion(int val)  {
		try {
			// The database is written first. The field changes only when that write reports
			// success, so the two never disagree after a failed update.
			boolean dbUpdateStatus = DBHelper.setSyncNum(userCN, val);
			if (!dbUpdateStatus) {
				return false;
			}
			serverSyncVersion = val;
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	
	
	
	/**
	 * sendList(String path) - метод для рекурсивной отправки списка файлов и каталогов
	 * @param path  Путь на сервере к каталогу для формирования списка файлов
	 */
	public void sendList(String path) {
		/* Получаем корень */
		Path rootPath = Paths.get(rootDir);

		File dir = new File(path);
		
		/* Формат списка:
		 * DIR:время_изменения:путь
		 * FILE:размер:время_изменения:путь
		 * Путь указывается относительно rootDir */

		File[] files = dir.listFiles();  /* Поиск всех содержимых в папке */


		// listFiles gives null for a non-directory or on an I/O error, so that branch is skipped
		// silently.
		if (files == null) {// Either dir does not exist or is not a directory
			return;
		}
		for (File f : files) { // Одна итерация - один файл или папка
			if (f.isDirectory()) { // Check if it is directory...
				// Directories are listed before their contents, with paths relative to rootDir.
				// With rootDir /d/alice/ and file /d/alice/docs/a.txt, this gives
				// "FILE:1024:1700000000000:docs/a.txt", with the time in epoch milliseconds.
				sendMessageSilent("DIR:" + f.lastModified() + ":" + rootPath.relativize(f.toPath()));
				sendList(f.getAbsolutePath()); // Recursive call
			} else {
				sendMessageSilent("FILE:" + f.length() + ":" + f.lastModified() + ":" + rootPath.relativize(f.toPath()));
			}
		}
	}
	
	/* Отправить сообщения */
	public void sendMessage(String message) {
		
		/* Отправляем сообщение */
		
		outMessage1.println(message);
		
		/* Запись с принудительным сбросом в канал */
		outMessage1.flush(); 

	}
	
	/* Отправить сообщения ("Приглушенно", без вывода) */
	public void sendMessageSilent(String message) {
		
		/* Отправляем сообщение */

		outMessage1.println(message);
		
		/* Запись с принудительным сбросом в канал */

		outMessage1.flush();

	}
	
	/* Метод для получения строки с параметром канала */
	public String getChannelType() {
		String res = "commandType"; /* Значение по-умолчанию */
		// Any value other than "dataType" is reported as "commandType".
		if (channelType.equals("dataType")) {
			res = "dataType";
		}
		return res;
	}
	
	
	/* Создание новой директории */
	public boolean createDir(File dir) {
			
			/* mkdirs() создает также все недостающие родительские папки */
			
			if (dir.mkdirs()) {
				return true;
			} else {
				return false;
			}
	}
	
	
	
	/**
	 * Отправляет файл, читая его порциями по 4096 байт
	 * и записывая их в выходной поток
	 */
	public boolean sendFile(File file){

		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
			int bytesread = 0;
			byte[] buff = new byte[Config.FILE_BUFF];

			Logger.syscons("Передается файл \"" + file.getName() + "\" (" + file.length() + " байт)");

			// No length or terminator is written, so the receiver must learn the size separately.
			// Each chunk is flushed straight away, and a read shorter than 4096 bytes ends the
			// transfer.
			while ((bytesread = in.read(buff)) > 0) {

				/* Пишем порцию файла в выходной поток */
				bos.write(buff, 0, bytesread); bos.flush();
				
				/* Если считали данных меньше, чем 4096 байт */
				if (bytesread < Config.FILE_BUFF) break;
			}
			
			file = null;
			return true;
		} catch (IOException e) {
			e.printStackTrace(); return false;
		}
	}
	
	
	
	
	
	/*** Работа с файлами ***/
	
	/**
	 * Создание уникального имени для временного файла
	 * @return путь к временному файлу или null
	 */
	private Path tmpFileName() {
		// Stays null when java.io.tmpdir does not exist or any error occurs, and receiveFile
		// treats that as failure. createTempFile with a null prefix gives a generated name ending
		// in .raw.
		Path tempFilePath = null;
		try {
			/* Системный каталог для временных файлов */
			String tmpSystemDir = System.getProperty("java.io.tmpdir");
			
			if (debug_enable) Logger.syscons("Temp system dir: " + tmpSystemDir);

			File tmpDir = new File(tmpSystemDir);
			if (tmpDir.exists()) {
				// The path is tmpdir/javaclient/<CN>. mkdir creates only the last level, so
				// javaclient must already exist; otherwise the file is made directly in the system
				// temp directory.
				File tmpDirClient = new File(tmpSystemDir
						+ FileSystems.getDefault().getSeparator() + "javaclient"
						+ FileSystems.getDefault().getSeparator() + clientCN);
				if(tmpDirClient.isDirectory() || tmpDirClient.mkdir()) {
					tempFilePath = Files.createTempFile(tmpDirClient.toPath(),
							null, ".raw");
				} else {
					if(tmpDirClient.mkdir()) {
						tempFilePath = Files.createTempFile(tmpDirClient.toPath(),
								null, ".raw");
					} else {
						tempFilePath = Files.createTempFile(tmpDir.toPath(),
								null, ".raw");
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			/* Прочие ошибки игнорируются, возвращается null */
		}
		return tempFilePath;
	}
	
	
	/**
	 * Принимает файл из входного потока во временный файл,
	 * читая данные порциями по 4096 байт.
	 * 
	 * @param filesize ожидаемый размер файла
	 * @return временный файл или null, если размер не совпал или произошла ошибка
	 */
	public File receiveFile(Long filesize) {
		
		File file = null;
		
		Path tempFilePath = null;
		
		try {
			/* Получение имени временного файла */
			tempFilePath = tmpFileName();

			if (tempFilePath == null) {
				if (debug_enable) Logger.syscons("Ошибка создания временного файла!");
				return null;
			}
			
			if (debug_enable) Logger.syscons("TMP FILE: " + tempFilePath);
				
			/* Получим объект File */
			file = tempFilePath.toFile();

			OutputStream os = null;
			
			/* Long! А то будет не хватать для размеров */
			long bytestotal = 0;
			
			/* Если filesize > 0 (файл не пустой) */
			if (filesize > 0L) {
				try {
					os = new FileOutputStream(file);
					/* Промежуточный буфер между входным потоком и файлом */
					byte[] buffer = new byte[Config.FILE_BUFF];
					int length = 0; /* Длина прочитанных данных */
					// Each read asks for no more than the bytes still missing, so the loop stops
					// on reaching exactly filesize or at end of stream; a read shorter than the
					// buffer in the middle of the file only means the rest is still on its way.
					while ((length = bis.read(buffer, 0, (int) Math.min(buffer.length, filesize - bytestotal))) > 0) {
						
						/* Записываем данные из буфера в файл */
						os.write(buffer, 0, length);
						
						/* Увеличиваем счетчик полученных байт */
						bytestotal += length;
						
						if (length < buffer.length && bytestotal == filesize) {
							/* Последняя порция меньше буфера - прочитали все */
							os.close();
							
							if (debug_enable) Logger.syscons("Получен файл (var1) (" + bytestotal + " байт)");
							
							break;
						} else if (bytestotal == filesize) {
							/* Получили ровно столько, сколько ожидали */
							os.close();
							
							if (debug_enable) Logger.syscons("Получен файл (var2) (" + bytestotal + " байт)");
							
							break;
							
						} else if (bytestotal > filesize) {
							
							os.close();
							
							// Overrunning filesize returns null from the catch below without the
							// deletion done in the later length check.
							throw new FileSizeReceiveException("Expected and actual filesize not equals", bytestotal, filesize);
						}
					}
					
					os.close();
				} catch (FileSizeReceiveException e) {
					/* Получено больше данных, чем ожидалось */
					
					e.printStackTrace();
					
					Logger.syscons("Внимание! Ожидаемый (" + filesize + ") и фактичекий (" + file.length() + ") размеры файла не совпадают! (1)");
					
					return null;
				} finally {
					if (os != null) os.close();
				}
			}

			// A size mismatch deletes the temp file and returns null, so callers only ever get a
			// file of exactly filesize bytes.
			if (file.length() != filesize) {
				Logger.syscons("Внимание! Ожидаемый (" + filesize + ") и фактичекий (" + file.length() + ") размеры файла не совпадают! (2)");
				/* Удаляем временный файл с неверным размером */
				if (!file.delete()) {
					Logger.syscons("(receiveFile) Failed to delete the temporary file " + file.getName());
				}
				file = null;
			}
			
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}
	
	
	
	/**
	 * Перемещает файл. Существующий файл назначения предварительно удаляется.
	 * @param oldFile
	 * @param newFile
	 */
	public boolean moveFile(File oldFile, File newFile) {
		
		/* 1) Существует ли файл? */
		if (newFile.exists()) {
			
			if (debug_enable) Logger.syscons("Удаляем старый файл " + newFile.toString());

			/* Удаляем файл */
			if(!newFile.delete()) {
				Logger.syscons("Ошибка: существующий файл " + newFile.toString() + " не был удален.");
				return false;
			}
		}

		try {
			Files.move(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			oldFile = null;
			newFile = null;
			return true;

		} catch (NoSuchFileException e) {
			Logger.syscons("Ошибка: файл " + oldFile.toString() + " не найден.");

			oldFile = null;
			newFile = null;
			return false;

		} catch (IOException e) {
			e.printStackTrace();
			oldFile = null;
			newFile = null;
			return false;
		}
		
	}
	
	public boolean renameFile(File oldFile, File newFile){
		return moveFile(oldFile, newFile);
	}
	
	
	/* Удаление файла */
	public boolean deleteFile(File file) {
		if (file.exists()) {
			if(file.delete()) {
				return true;
			} else {
				return false;
			}
		} else return false;
	}
	
	/* Удаление папки (рекурсивно) */
	public boolean deleteDir(File file) {
		boolean result = false;
		/* Если файл не существует */
		if (!file.exists()){
            // A path that does not exist counts as already deleted.
            return true;
        }
		/* Если файл есть директория */
        if (file.isDirectory()){
            // Children go first because File.delete removes only empty directories. The result
            // reflects only the deletion of the top-level entry.
            for(File f : file.listFiles()){
                deleteDir(f);
            }
            
        }
        /* Удаляем сам файл или папку */
        result = file.delete();
        
        Logger.syscons("Deleted file/folder: " + file.getAbsolutePath());
        
        
        return result;
	}
	
	/**
	 * Метод получает сообщение из основного входящего потока и
	 * выводит его в отладочный лог
	 * @return сообщение или null при ошибке ввода-вывода
	 */
	public String getSimpleMessage() {

		String msg = "";

		try {
			msg = inMessage.readLine();
			if (msg == "")
				return msg;
			
			Logger.debug("CLIENT> " + msg);
			return msg;

		} catch (SocketException e) {
			Logger.syscons("Ошибка получения сообщения из сокета");
			// On a SocketException this returns the initial empty string rather than null, so the
			// command loop in run() does not stop on it.
			return msg;

		} catch (IOException e) {
			Logger.syscons("Ошибка получения сообщения (IOException)");
			return null;
		}
	}
	
	
	
	/** Ожидает заданное сообщение из входящего потока без таймаута
	 *  и возвращает результат true/false.
	 * 
	 * @param message - ожидаемое сообщение
	 * @return 'true' - сообщение получено, 'false' - ошибка
	 */
	public boolean waitForMessage(String message) {
		
		boolean result = false;
		
		try {
			String msg;

			// Lines that do not match are read and discarded. The method returns false at end of
			// stream or on an I/O error.
			while ((msg = inMessage.readLine()) != null) {
				Logger.debug("CLIENT> " + msg);
				
				if (msg.equals(message)) {
					result = true;
					break;
				}
			}

		} catch (IOException e) {
			Logger.syscons("Ошибка при ожидании команды.");
		}
		
		return result;
	}
	
	
	
	public String getRootDir() {
		return rootDir;
	}
	
	private X509Certificate getSessionServerCertificate(SSLSession sslSession) {

		try {
			
			Certificate[] serverCertificates = sslSession.getLocalCertificates();
			
			if (serverCertificates.length <= 0) {
				return null;
			}
			
			return (X509Certificate) serverCertificates[0];

		} catch (Throwable ex) {
			return null;
		}
	}

	private X509Certificate getSessionClientCertificate(SSLSession sslSession) {

		try {
			Certificate[] clientCertificates = sslSession.getPeerCertificates();
			
			if (clientCertificates.length <= 0) {
				return null;
			}
			
			return (X509Certificate) clientCertificates[0];

		} catch (Throwable ex) {
			return null;
		}
	}
	
	private X509Certificate getSessionCACertificate(SSLSession sslSession) {
		
		Certificate[] serverCertificates = null;

		serverCertificates = sslSession.getLocalCertificates();
		
		if (serverCertificates.length > 1) {
			/* Корневой сертификат будет последним в списке */
			return (X509Certificate) serverCertificates[serverCertificates.length - 1];
		} else {
			return null;
		}
	}
	
	/* Serial numbers of revoked certs */
	private boolean isCertRevoked(X509Certificate clientCertificate) throws ClientCertCheckException {
		
		List<String> revokedCerts = null;
	    try {
			File file = new File("revoked_certs.txt");
			if (!file.exists() || file.isDirectory()) {
				System.out.println("Недоступен файл со списком запрещенных сертификатов. Дальнейшая работа невозможна.");
				throw new ClientCertCheckException();
			}
			revokedCerts = Files.readAllLines(file.toPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (clientCertificate != null) {
			String clientSerialNumber = clientCertificate.getSerialNumber().toString();
			
			for (String revokedCertString : revokedCerts) {
				if (revokedCertString.equals(clientSerialNumber)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Метод проверяет, подписан ли сертификат клиента уполномоченным центром сертификации
	 * @param clientCertificate
	 * @param caCertificate
	 */
	private boolean checkClientCertificate(X509Certificate clientCertificate, X509Certificate caCertificate) {

		try {
			clientCertificate.verify(caCertificate.getPublicKey());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private String getCommonName(X509Certificate certificate) {
		
		String name = certificate.getSubjectX500Principal().getName();

		// The text after the first "CN=" up to the next comma. "CN=alice,O=Org" gives "alice", and
		// a CN at the end of the name is taken whole.
		int start = name.indexOf("CN=");
		
		String cn = "";
		
		String tmpName = name.substring(start + 3);
		
		int end = tmpName.indexOf(",");

		// When the comma follows "CN=" directly, end is 0 and the empty string is returned.
		if (end > 0) {
			cn = tmpName.substring(0, end);
		} else if (end < 0) {
			/* CN - последний компонент имени */
			cn = tmpName;
		}
		
		return cn;
	}
	
	private boolean clientEnabled = false;
	
	/* IP адрес клиента */
	private InetAddress clientIP = null;
	
	/* Common name (cn) клиента, берется из сертификата, обязательно */
	private String clientCN = null;
	
	public String getUserCN() {
		return userCN;
	}

}
