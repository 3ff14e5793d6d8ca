/*
 * Static utilities shared by the transfer code. They copy a file's bytes to a socket channel or
 * buffered stream in FILE_BUFF chunks, convert between long values and their eight-byte form,
 * write a ByteBuffer to a stream, and delete files or whole directory trees. I/O errors are
 * printed to standard error and reported through a false result rather than thrown.
 */
package Server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;

/**
 * Вспомогательный класс
 *
 */
public class Helper {

	// Скопировать файл в сокет-канал.
	public static boolean copyFileToChannel(File fileToSend, SocketChannel sc) {
		// Reads chunks of up to FILE_BUFF bytes and writes each one to the socket until read
		// reports end of file with -1; try-with-resources closes the file channel but leaves the
		// socket open.
		try (SeekableByteChannel fChan = Files.newByteChannel(fileToSend.toPath())) {
			ByteBuffer buff = ByteBuffer.allocate(Config.FILE_BUFF);
			int bytesread = 0;
			while (bytesread != -1) {
				buff.rewind();
				bytesread = fChan.read(buff); // Cчитываем контент в буфер памяти
				buff.flip();
				if (bytesread != -1) {
					sc.write(buff);
					buff.rewind();
				}
			}
			buff.clear();
			return true;
		} catch (IOException e) {
			System.err.println(e.getMessage());
			return false;
		}
	}

	// Скопировать файл в выходной поток.
	public static boolean copyFileToStream(File fileToSend, BufferedOutputStream bos) {
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileToSend))) {
			int bytesread = 0;
			byte buff[] = new byte[Config.FILE_BUFF];
			while ((bytesread = in.read(buff)) > 0) {
				bos.write(buff, 0, bytesread);
				if (bytesread < Config.FILE_BUFF) {
					return true;
				}
			}
			return true;
		} catch (IOException e) {
			System.err.println(e.getMessage());
			return false;
		}
	}

	// Конвертирование байтов в long
	public static long bytesToLong(byte[] bytes) {
		// Uses big-endian order, the ByteBuffer default, matching longToBytes. The array must hold
		// exactly eight bytes: more overflow on put and fewer underflow on getLong.
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.put(bytes);
		buffer.flip();// need flip
		return buffer.getLong();
	}

	// Конвертирование long в байты
	public static byte[] longToBytes(long x) {
		// Example: 258 becomes {0,0,0,0,0,0,1,2}, and bytesToLong turns that array back into 258.
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.putLong(x);
		return buffer.array();
	}

	// Запись буфера потока
	public static void writeBuffer(ByteBuffer buffer, BufferedOutputStream stream) {
		// Writes the bytes from the buffer's position up to its limit; a failure is only printed
		// and the caller is not told.
		WritableByteChannel channel = Channels.newChannel(stream);
		try {
			channel.write(buffer);
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Returns false for a path that is neither a directory nor a file, such as one that does not
	 * exist.
	 */
	public static boolean delFile(String filename) {
		boolean result = false;
		File f = new File(filename);

		if (f.isDirectory()) {
			delDir(f);
			if (f.exists()) {
				System.out.println("(delLocalFile) Не удалось удалить директорию.");
				result = false;
			} else if (!f.exists()) {
				result = true;
			}
		} else if (f.isFile()) {
			if (f.delete()) {
				System.out.println("(delLocalFile) File deleted successfully");
				result = true;
			} else {
				System.out.println("(delLocalFile) Failed to delete the file");
			}
		}
		return result;
	}

	public static boolean delDir(File file) {
		boolean result = false;
		if (!file.exists()) {
			return true;
		} else if (file.isDirectory()) {
			// Children are deleted first because File.delete cannot remove a non-empty directory.
			// Their results are ignored, and only the final delete of this entry decides the
			// return value.
			for (File f : file.listFiles()) {
				delDir(f);
			}
		}
		result =  file.delete();
		System.out.println("Deleted file/folder: " + file.getAbsolutePath());
		return result;
	}
}
