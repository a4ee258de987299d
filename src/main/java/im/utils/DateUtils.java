/*
 * Formats and parses dates with SimpleDateFormat instances cached per thread, and builds display
 * strings for chat, notices, audio and call durations. Every pattern-based method goes through
 * getDateFormat, which hands each thread its own formatter per pattern, because a SimpleDateFormat
 * must not be shared between threads. The relative display methods compare against getRightTime,
 * the network-corrected clock held by AKApplication. initTimeRecorder stores that clock through
 * setInternetTime. Unless a caller passes another pattern, the text form used is "yyyy-MM-dd
 * HH:mm:ss SSS". Every method uses the default time zone, except getCallDurHms.
 */
package im.utils;

import ak.application.AKApplication;
import ak.im.sdk.manager.AppConfigManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;

import app.ids.AppContextHolder;
import app.ids.ArrayRes;
import app.StringRes;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateUtils {
	/**
	 * Each thread gets its own map from pattern hashCode to formatter. A format returned by
	 * getDateFormat should therefore stay on the thread that asked for it.
	 */
	private static ThreadLocal<SparseArray<SimpleDateFormat>> threadFormats = new ThreadLocal<>();
	/**
	 * One reusable Date per thread, handed out by cachedDate.
	 */
	private static volatile ThreadLocal<Date> threadDate = new ThreadLocal<>();

	private static Calendar newCalendar() {
		return Calendar.getInstance();
	}

	/**
	 * Returns the same Date object on every call from one thread, reset to now. Callers must not
	 * keep it, because the next call on that thread changes it.
	 */
	private static Date cachedDate() {
		Date ret = threadDate.get();
		if (ret == null) {
			ret = new Date();
			threadDate.set(ret);
		}
		ret.setTime(System.currentTimeMillis());
		return ret;
	}

	@SuppressLint("SimpleDateFormat")
	public static String date2Str(Calendar calendar) {
		return date2Str(calendar, null);
	}
	public static String dateToStr(String str) {
		// Parses the full timestamp pattern and returns the epoch milliseconds as decimal text. If
		// parsing fails, the input string is returned unchanged.
		SimpleDateFormat format = getDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		try {
			Date date = format.parse(str);
			return date.getTime()+"";
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return str;
	}

	public static String format2ymFormat(String timeS) {
		// Reformats a full timestamp to "yyyy/MM/dd HH:mm". Null is returned if the input cannot
		// be parsed.
		DateFormat mFormat = getDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		String mDateS = null;
		try {
			Date mDate = mFormat.parse(timeS);
			mDateS = date2Str(mDate, "yyyy/MM/dd HH:mm");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mDateS;
	}

	public static long formatStr2Long(String timeS,String formatter) {
		DateFormat mFormat = getDateFormat(formatter);
		// -1 marks failure. A null formatter throws NullPointerException in getDateFormat, before
		// the try.
		long time = -1;
		try {
			Date mDate = mFormat.parse(timeS);
			time = mDate.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * 获取音频文件时长
	 * 
	 * @param dur
	 */
	public static String getAudioDur(int dur) {
		String ret = null;
		// dur is in seconds, and exactly 60 falls to the last branch: 125 gives "2'5''", 3725
		// gives "1:2'5''" and 60 gives "60''". Fields are not zero-padded.
		if (dur > 60 && dur < 3600) {
			int tempMin = dur / 60;
			ret = tempMin + "'" + (dur - tempMin * 60) + "''";
		} else if (dur >= 3600) {
			int tempHour = dur / 3600;
			int tempMin = (dur - tempHour * 3600) / 60;
			ret = tempHour + ":" + tempMin + "'" + (dur - tempHour * 3600 - tempMin * 60) + "''";
		} else {
			ret = dur + "''";
		}
		return ret;
	}

	/**
	 * 获取音视频通话时间
	 * 
	 * @param duration
	 * @GMT +0
	 */
	public static String getCallDurHms(long duration) {
		SimpleDateFormat format;
		// duration is in seconds. Formatting it as milliseconds from the epoch in GMT yields the
		// elapsed time, not a local clock time: 3725 gives "01:02:05" and 125 gives "02:05". HH
		// wraps at 24 hours.
		if (duration>=3600L) {
			format = new SimpleDateFormat("HH:mm:ss");
		} else {
			format = new SimpleDateFormat("mm:ss");
		}
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(duration * 1000L);
	}

	public static long getCurDateLong() {
		Calendar calendar = newCalendar();
		return calendar.getTimeInMillis();
	}

	public static String getCurDateStr() {
		Calendar calendar = newCalendar();
		return date2Str(calendar);
	}

	public static String getDate(long t) {
		return getDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(t);
	}

	/**
	 * Uses the pattern's hashCode as the cache key. New formatters use the default locale. A null
	 * pattern throws NullPointerException.
	 */
	public static SimpleDateFormat getDateFormat(String pattern) {
		SimpleDateFormat dateFormat = null;
		SparseArray<SimpleDateFormat> sdfs = threadFormats.get();
		if (sdfs == null) {
			sdfs = new SparseArray<>();
			threadFormats.set(sdfs);
		}
		dateFormat = sdfs.get(pattern.hashCode());
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(pattern);
			sdfs.put(pattern.hashCode(), dateFormat);
		}
		return dateFormat;
	}

	public static String getDay(long time) {
		SimpleDateFormat dateFormat = getDateFormat("yyyy-MM-dd");
		return dateFormat.format(time);
	}


	public static String getDay2(long time){
		SimpleDateFormat df = getDateFormat("yyyy.MM.dd");
		return df.format(time);
	}

	public static int getDayIndexInWeek(String timeL){
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		try {
			// Expects "yyyy-MM-dd" text. If parsing fails, the calendar keeps the current date.
			c.setTime(getDateFormat("yyyy-MM-dd").parse(timeL));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// DAY_OF_WEEK is Sunday=1 to Saturday=7 whatever the first day of the week is, so setting
		// Monday first does not change this value.
		return c.get(Calendar.DAY_OF_WEEK);
	}

	public static String getDayOfWeek(String timeL,Context context){
		// Sunday maps to index 0, so the week_day array must start with Sunday and hold seven
		// entries.
		int idx = getDayIndexInWeek(timeL)-1;
		String []weekDays = context.getResources().getStringArray(ArrayRes.week_day);
		return weekDays[idx];
	}

	public static String getDisplayTime(Context context, String time) {
		// time is epoch milliseconds as decimal text. A non-numeric value throws
		// NumberFormatException out of this method.
		long sytem = Long.parseLong(time);
		long curTime = getRightTime();
		int dateFormat = StringRes.sesstion_date_format_for_calc;
		// Both instants go through the same resource pattern. Because the results are later split
		// on "-" and parsed as "yyyy-MM-dd", that pattern has to produce such text.
		String sysResult = getFormatedTime(sytem, context.getString(dateFormat));
		String curResult = getFormatedTime(curTime, context.getString(dateFormat));
		String display = "";

		// Same formatted day shows only "HH:mm". Same year and same Monday-based week shows the
		// weekday name. Same year otherwise uses the mm_dd pattern. A different year shows the
		// full date.
		if (sysResult.equals(curResult)) {
			display = getFormatedTime(sytem, "HH:mm");
		}else {
			int sysweekNum = getWeekIndex(sysResult);
			int weekNow = getWeekIndex(curResult);
			String[] weekly = curResult.split("-");
			String[] sysweekly = sysResult.split("-");
			String year = weekly[0];
			String sysyear = sysweekly[0];
			if (year.equals(sysyear)) {
				if (sysweekNum == weekNow) {
					display = getDayOfWeek(sysResult, context);
				} else {
					display = getFormatedTime(sytem, context.getString(StringRes.mm_dd));
				}
			}else {
				display = getyyyyMMdd(context, sytem);
			}
		}
		return display;
	}

	public static String getFormatedTime(long fromTime, String format) {
		SimpleDateFormat dateFormat = getDateFormat(format);
		return dateFormat.format(fromTime);
	}

	public static String getFormatedTopicTime(Context context, long fromTime) {
		int dateFormat = StringRes.topic_export_time_foramt;
		SimpleDateFormat format = getDateFormat(context.getString(dateFormat));
		return format.format(fromTime);
	}

	public static String getFullDate(long time) {
		SimpleDateFormat dateFormat = getDateFormat("yyyy-MM-dd HH:mm:ss SSS ZZZ");
		return dateFormat.format(time);
	}

	public static String getHM(long time) {
		SimpleDateFormat dateFormat = getDateFormat("HH:mm");
		return dateFormat.format(time);
	}

	public static long getInternetTimeLong() {
		// The config manager's -1 is mapped to 0, which initTimeRecorder treats as "no network
		// time".
		long recordTime = AppConfigManager.getInstance().getInternetTime();
		return recordTime == -1 ? 0 : recordTime;
	}

	public static String getMDHM(long time) {
		Context context = AppContextHolder.get();
		String pattern = context.getResources().getString(StringRes.date_format);
		SimpleDateFormat df = getDateFormat(pattern);
		return df.format(time);
	}

	public static String getMillon(long time) {
		SimpleDateFormat dateFormat = getDateFormat("yyyy-MM-dd-HH-mm-ss");
		return dateFormat.format(time);
	}

	public static String getNoticeDisplayTime(long time) {
		// user translate date to string
		SimpleDateFormat sdf = getDateFormat("yyyy-MM-dd");
		String CurDate = sdf.format(time);

		long curTime = getRightTime();
		// Both strings are calendar days in the default zone, and "now" is the network-corrected
		// time.
		String CurDateNow = sdf.format(curTime);

		if (CurDate.equals(CurDateNow)) {
			sdf = getDateFormat("HH:mm");
			CurDate = sdf.format(time);
		} else {
			sdf = getDateFormat("MM-dd HH:mm");
			CurDate = sdf.format(time);
		}
		return CurDate;
	}

	public static long getRightTime() {
		// The holder's context must be an AKApplication, or this cast throws ClassCastException.
		AKApplication app = (AKApplication) AppContextHolder.get();
		return app.getRightTime();
	}

	public static String getTimeDifference(Date start, Date end) {
		// The interval is in whole seconds, and hour is taken modulo a day, so days are dropped:
		// 90061 seconds gives 1 hour, 1 minute and 1 second. Zero parts are omitted, so an
		// interval under one second gives "".
		long timeInterval = (end.getTime() - start.getTime()) / 1000;

		long hour = timeInterval % (3600 * 24) / 3600;
		long minute = timeInterval % 3600 / 60;
		long second = timeInterval % 60;

		StringBuffer sb = new StringBuffer();
		if (hour != 0) {
			sb.append(String.format(
					Locale.getDefault(),
					AppContextHolder.get().getString(StringRes.ylt_time_hours),
					hour));
		}

		if (minute != 0) {
			sb.append(String.format(
					Locale.getDefault(),
					AppContextHolder.get().getString(StringRes.ylt_time_minutes),
					minute));
		}

		if (second != 0) {
			sb.append(String.format(
					Locale.getDefault(),
					AppContextHolder.get().getString(StringRes.ylt_time_seconds),
					second));
		}
		return sb.toString();
	}

	public static int getWeekIndex(String timeL) {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		try {
			// If parsing fails, the calendar keeps the current date, so the current week is
			// returned.
			c.setTime(getDateFormat("yyyy-MM-dd").parse(timeL));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The week number uses Monday as the first day, with the default locale's minimal days in
		// the first week.
		return c.get(Calendar.WEEK_OF_YEAR);
	}

	public static int getYear(long time) {
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime( new Date(time));
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
		return calendar.get(Calendar.YEAR);
	}



	public static int[] getYearMonthDayHour(long ts) {
		Calendar instance = Calendar.getInstance();
		instance.setTimeInMillis(ts);
		int currentYear = instance.get(Calendar.YEAR);
		int currentMonth = instance.get(Calendar.MONTH);
		int currentDay = instance.get(Calendar.DAY_OF_MONTH);
		int currentHour = instance.get(Calendar.HOUR_OF_DAY);
		// MONTH is zero-based (January is 0). The last element is the number of days in that
		// month, e.g. 29 for February 2024.
		int dayOfCurrent = instance.getActualMaximum(Calendar.DAY_OF_MONTH);

		return new int[] { currentYear, currentMonth, currentDay, currentHour, dayOfCurrent };
	}

	public static String getyyyyMMdd(Context context, long fromTime) {
		int dateFormat = StringRes.yyyy_mm_dd;
		SimpleDateFormat format = getDateFormat(context.getString(dateFormat));
		return format.format(fromTime);
	}

	public static void initTimeRecorder() throws InterruptedException {
		// 存储任务开始启动的系统时间戳
		long beginTime = System.currentTimeMillis();

		// Each read goes through getInternetTimeLong, so 0 means no network time was available.
		long recordTime = getInternetTimeLong();
		if (0 == recordTime) {
			/** 第一次获取时间失败，则额外等待一次，确保不是应为网络问题导致 */
			Thread.sleep(500);

			// 尝试获取新时间
			long tempBeginTime = System.currentTimeMillis();

			recordTime = getInternetTimeLong();

			if (0 == recordTime) {
				/** 第二次获取时间仍然失败，直接存储时间戳0 **/
				setInternetTime(0);
			} else {
				// 把第二次获取时间以来经过的时间加入
				setInternetTime(recordTime + (System.currentTimeMillis() - tempBeginTime));
			}
		} else {
			// 把获取时间以来经过的时间加入
			setInternetTime(recordTime + (System.currentTimeMillis() - beginTime));
		}
	}

	/**
	 * Synchronized on the class, like setInternetTime, so a check and a store made through these
	 * two methods do not overlap.
	 */
	public static synchronized boolean isInternetTimeRight() {
		AKApplication app = (AKApplication) AppContextHolder.get();
		return app.isInternetTimeRight();
	}

	public static boolean isTheSameDay(long date1, long date2) {
		// Compares the year, month and day fields in the default time zone.
		Calendar todayCalendar = Calendar.getInstance();
		Calendar otherCalendar = Calendar.getInstance();
		todayCalendar.setTime(new Date(date1));
		otherCalendar.setTime(new Date(date2));
		boolean yearEqual = todayCalendar.get(Calendar.YEAR) == otherCalendar.get(Calendar.YEAR);
		boolean monthEqual = todayCalendar.get(Calendar.MONTH) == otherCalendar.get(Calendar.MONTH);
		boolean dayEqual = todayCalendar.get(Calendar.DAY_OF_MONTH) == otherCalendar.get(Calendar.DAY_OF_MONTH);
		return yearEqual && monthEqual && dayEqual;
	}

	public static String long2ymFormat(long timeS) {
		String mDateS = null;
		try {
			mDateS = date2Str(new Date(timeS), "yyyy/MM/dd HH:mm");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mDateS;
	}

	/** 设置网络时间 */
	public static synchronized void setInternetTime(long recordTime) {
		AKApplication app = (AKApplication) AppContextHolder.get();
		app.initInternetTime(recordTime);
	}

	@SuppressLint("SimpleDateFormat")
	public static Date str2Date(String str) {
		return str2Date(str, null);
	}

	public static long str2Long(String time, String pattern) {
		Date d = str2Date(time, pattern);
		// A missing or unparsable string gives 0. The calendar round trip returns the same
		// milliseconds as d.getTime().
		if (d == null) return 0;

		Calendar calendar = newCalendar();
		calendar.setTime(d);
		return calendar.getTimeInMillis();
	}

	public static String date2Str(Calendar c, String fmt) {
		if (c == null)
			return null;

		// Borrows the thread's cached Date so no new Date is allocated per call.
		Date d = cachedDate();
		d.setTime(c.getTimeInMillis());

		return date2Str(d, fmt);
	}

	/** A date in ms as "yyyy-MM-dd". */
	public static String formatDate(long t) {
		return getDate(t, "yyyy-MM-dd");
	}

	@SuppressLint("SimpleDateFormat")
	public static String getDate(long t, String pattern) {
		SimpleDateFormat dateFormat = getDateFormat(pattern);
		return dateFormat.format(t);
	}

	public static Date str2Date(String str, String fmt) {
		if (str == null || str.length() == 0)
			return null;
		if (fmt == null || fmt.length() == 0) {
			fmt = "yyyy-MM-dd HH:mm:ss SSS";
		}

		Date date = null;
		try {
			DateFormat sdf = getDateFormat(fmt);
			// DateFormat.parse(String) reads from the start and ignores trailing text. A failure
			// is printed and leaves date null.
			date = sdf.parse(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	public static String date2Str(Date d, String fmt) {
		if (d == null)
			return null;

		// A null or empty fmt falls back to the full timestamp pattern, which matches str2Date's
		// default.
		if (fmt == null || fmt.length() == 0) {
			fmt = "yyyy-MM-dd HH:mm:ss SSS";
		}
		DateFormat sdf = getDateFormat(fmt);
		return sdf.format(d);
	}

	public static String getCurDateStr(String pattern) {
		Calendar calendar = newCalendar();
		return date2Str(calendar, pattern);
	}
}
