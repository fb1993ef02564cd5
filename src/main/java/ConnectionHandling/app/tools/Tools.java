package ConnectionHandling.app.tools;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class Tools {

	/**
	 * @return	String	-	now, as the database stores it (yyyy-MM-dd HH:mm:ss)
	 */
	public static String getTimeStamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * @param date	String	-	DB day yyyyMMdd
	 * @return	String	-	day as dd.MM.yyyy
	 */
	public static String parseDBDate(String date) {
		return date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(0, 4);
	}

	/**
	 * @param date	String	-	DB day yyyyMMdd
	 * @return	int	-	the next calendar day as yyyyMMdd
	 */
	public static int advanceDay(String date) {
		LocalDate day = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1);
		return Integer.parseInt(day.format(DateTimeFormatter.BASIC_ISO_DATE));
	}

	/**
	 * @param minutes	long	-	minutes
	 * @return	String	-	minutes as HH:MM, negative values with a leading '-'
	 */
	public static String parseDBTime(long minutes) {
		String sign = (minutes < 0) ? "-" : "";
		minutes = Math.abs(minutes);
		return sign + String.format("%02d:%02d", minutes / 60, minutes % 60);
	}

	/**
	 * @param minutes	String	-	DB value in minutes, may carry decimals
	 * @return	String	-	minutes as HH:MM
	 */
	public static String parseDBTime(String minutes) {
		return parseDBTime((long) Double.parseDouble(minutes));
	}
}
