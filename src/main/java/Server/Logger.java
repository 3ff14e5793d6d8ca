/*
 * Prints server messages to standard output. console and log both prefix each line with the
 * current local time in the two-digit day.month.year hours:minutes:seconds pattern, syscons prints
 * the text unchanged, and debug produces no output.
 */
package Server;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Класс - логгер работы сервера
 *
 */
public class Logger {
	
	Logger() {
		
	}

	public static void console(String strLog) {
		LocalDateTime ldt = LocalDateTime.now();
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.uu HH:mm:ss");
		System.out.println(ldt.format(dtf)+" "+strLog);
	}
	
	public static void log(String strLog) {
		LocalDateTime ldt = LocalDateTime.now();
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.uu HH:mm:ss");
		System.out.println(ldt.format(dtf)+" "+strLog);
	}
	
	public static void syscons(String message) {
		System.out.println(message);
	}
	
	public static void debug(String message) {

	}
}
