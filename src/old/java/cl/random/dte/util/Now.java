/*
 * Formats the current time in the default time zone in three ways: a yyyy-MM-dd HH:mm:ss string, a
 * compact millisecond-precision number used in file names, and a pair of epoch milliseconds and
 * seconds since midnight. Each call builds its own SimpleDateFormat.
 */
package cl.random.dte.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Now {
	
	public String	getCurrentDate(){
		Calendar cal	= Calendar.getInstance(TimeZone.getDefault());
		SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone ( TimeZone.getDefault() );
		Date d = cal.getTime();
		return sdf.format(d);
	}
	public static String getNumber(){
		Calendar cal	= Calendar.getInstance(TimeZone.getDefault());
		// Gives 17 digits, from the year down to milliseconds.
		SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS");
		sdf.setTimeZone ( TimeZone.getDefault() );
		Date d = cal.getTime();
		return sdf.format(d);
	}
	
	/**
	 * 
	 * @return long[] con los siguientes valores (1) fecha como numero, (2) total de segundos del dia
	 */
	
	public static long[] getCurrentDateTime(){
		int segundosDelDia=0;
		Calendar cal	= Calendar.getInstance(TimeZone.getDefault());
		// The 12-hour clock with an English AM/PM marker fixes the positions: hour 11-12, minutes
		// 14-15, seconds 17-18, marker 20-21.
		SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa", java.util.Locale.ENGLISH);
		sdf.setTimeZone ( TimeZone.getDefault() );
		Date d = cal.getTime();
		String fechaHora = sdf.format(d);
		String fecha = fechaHora.substring(0, 10);
		int hora 	= new Integer(fechaHora.substring(11, 13)).intValue();
		int minutos 	= new Integer(fechaHora.substring(14, 16)).intValue();
		int segundos 	= new Integer(fechaHora.substring(17, 19)).intValue();
		String tipo		= fechaHora.substring(20, 22);
		// Converts back to a 24-hour count: 3 PM gives (3+12)*3600 = 54000 plus minutes and
		// seconds, 12 AM counts as hour 0, and 12 PM stays 12.
		if(tipo.equals("PM") && hora!=12){
			segundosDelDia = ((hora+12)*3600)+(minutos*60)+segundos;
		}else if(tipo.equals("AM") && hora==12){
			segundosDelDia = (minutos*60)+segundos;
		}else{
			segundosDelDia = (hora*3600)+(minutos*60)+segundos;
		}
		// The first value is milliseconds since the epoch.
		return new long[]{d.getTime(), segundosDelDia};
	}
	
	
	}
