/*
 * Date and time helpers. getCurrentDate always uses a fixed GMT-4 zone, while getNumber,
 * getCurrentDateTime and getStringDate use the JVM default zone. getDate and getPastDate parse
 * "yyyy-MM-dd HH:mm:ss" text.
 */
package cl.random.dte.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Now{
	public String getCurrentDate(){//formato string: 2010-01-02 13:48:01
		// The zone is a fixed offset, with no daylight saving rules.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-4"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT-4"));
		return sdf.format(calendar.getTime());
	}
	/**
	 * Gives 17 digits down to milliseconds in the default zone.
	 */
	public static String getNumber(){//formato string: 20100102134801000 (20100102-134801-000)
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(calendar.getTime());
	}
	// Returns the current timestamp and the seconds elapsed since midnight
	public static long[] getCurrentDateTime(){
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa", java.util.Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getDefault());
		Date date=calendar.getTime();
		String currentDateTime=sdf.format(date);
		//2010-01-02 10:30:33 AM
		currentDateTime.substring(0,10);
		Integer hours=new Integer(currentDateTime.substring(11,13));
		Integer minutes=new Integer(currentDateTime.substring(14,16));
		Integer seconds=new Integer(currentDateTime.substring(17,19));
		String ampm=currentDateTime.substring(20,22);
		int dateTS=0;
		// The 12-hour clock is folded back to seconds since midnight. For "01:30:33 PM":
		// (1+12)·3600 + 30·60 + 33 = 48633. For "12:05:00 AM": 5·60 = 300. For "12:10:00 PM":
		// 12·3600 + 600 = 43800.
		if(ampm.equals("PM") && hours.intValue() != 12) dateTS=(hours.intValue()+12)*3600+minutes*60+seconds;
		else if(ampm.equals("AM") && hours.intValue() == 12) dateTS=minutes*60+seconds;
		else dateTS=hours.intValue()*3600+minutes*60+seconds;
		return new long[]{date.getTime(),dateTS};		
	}
	public static Date getDate(String fecha) throws Exception{
		// The text is parsed in the default zone, with SimpleDateFormat's default lenient parsing.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//2010-01-02 13:48:01
		return sdf.parse(fecha);
	}
	public static Date getPastDate(String fecha, int millis) throws Exception{
		Date date = getDate(fecha);
		// The offset is subtracted in milliseconds; an int allows up to about 24.8 days.
		date.setTime(date.getTime()-millis);//millis e.g. 3600000 - 1 hora
		return date;
	}
	public static String getStringDate(Date d){
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(d);

	}
	public static long getCurrentTS(){
		Date hoy = new Date();
		return(hoy.getTime());
	}
}
