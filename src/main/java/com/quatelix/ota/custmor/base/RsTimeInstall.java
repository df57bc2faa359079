/*
 * Schedules installation of the update package at times the server supplies as lists of months,
 * days of month, weekdays and hours on the update entity held by the OTA manager. isInstallNow
 * broadcasts the install action to this app's own package at once when the current hour matches.
 * Otherwise it works out the next matching hour with getNextInstallTime and sets an RTC_WAKEUP
 * alarm that sends the same action later. The receiver for that action is created only while the
 * static field is null, whichever of setInstallBroadcast or startAlarm runs first. The alarm
 * manager and pending intent are kept so cancelAlarm can remove the pending alarm.
 */
package com.quatelix.ota.custmor.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaManager;
import com.quatelix.ota.util.RsLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RsTimeInstall {

    private static String TAG = "RsTimeInstall";
    /**
     * Hour precision: timestamps built from this pattern fall on the top of the hour, and minutes
     * are dropped.
     */
    private static String TIME_FORMAT = "yyyy-MM-dd HH";
    private static AlarmManager am = null;
    private PendingIntent pendingIntent = null;
    public static final String INSTALL_ALARM = "com.quatelix.ota.installalarm"; //用于设置升级安装时间的定时器
    private static final int RECEIVER_NOT_EXPORTED_FLAG = 0x4; // Context.RECEIVER_NOT_EXPORTED
    private static final int RECEIVER_NOT_EXPORTED_MIN_SDK = 33;
    /**
     * Only read for months other than February; overMaxTime handles February with the leap-year
     * rule.
     */
    private int DAYS_IN_MONTH[] = new int[] {
            31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };
    /**
     * Static, so one receiver is shared by every instance; a non-null value means registration has
     * already been attempted.
     */
    public static RsInstallAlarmReceiver mInstallAlarmReceiver;
    public static RsTimeInstall INSTANCE;
    //单例模式获取对象
    public static RsTimeInstall getInstance(){
        if (INSTANCE==null){
            INSTANCE = new RsTimeInstall();
        }
        return INSTANCE;
    }


    /**
     * @function 用于设置动态注册升级安装时间广播
     */
    public void setInstallBroadcast() {
        if (mInstallAlarmReceiver == null) {
            IntentFilter alarmFilter = new IntentFilter();
            alarmFilter.addAction(INSTALL_ALARM);
            // Assigned before registering because registerInstallReceiver reads this static field,
            // not a parameter.
            mInstallAlarmReceiver = new RsInstallAlarmReceiver();
            registerInstallReceiver(RsOtaManager.getInstance().getContext(), alarmFilter);
        }
    }

    /**
     * 注册仅接收本应用广播的升级安装时间接收器
     */
    private static void registerInstallReceiver(Context context, IntentFilter filter) {
        // From API 33 the three-argument overload is used with the flag constant; older releases
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= RECEIVER_NOT_EXPORTED_MIN_SDK) {
            context.registerReceiver(mInstallAlarmReceiver, filter, RECEIVER_NOT_EXPORTED_FLAG);
        } else {
            context.registerReceiver(mInstallAlarmReceiver, filter);
        }
    }

    /**
     * 用于判断当前时间是否正好为升级安装时间
     */
    public void isInstallNow() {
        RsLog.d(TAG, "into isInstallNow");
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        if (entity == null) {
            RsLog.d(TAG, "entity is null");
            return;
        }
        // Nothing is broadcast or scheduled unless the server requested a timed install.
        if (entity.getServerInstall()) {
            if (getInstance().isInstallTime(entity)) {
                RsLog.d(TAG, "entity 1");
                Intent intent = new Intent();
                intent.setAction(INSTALL_ALARM);
                // Setting the package limits delivery to this app, so only its own receiver sees
                // the action.
                intent.setPackage(RsOtaManager.getInstance().getContext().getPackageName());
                RsOtaManager.getInstance().getContext().sendBroadcast(intent);
            } else {
                RsLog.d(TAG, "entity 2");
                setNextInstallTime(entity);
            }
        }
    }

    /**
     * 用于判断是否进入升级安装时间
     *
     * @return true为is,false为no.
     */
    public boolean isInstallTime(RsFwUpdatePackage entity) {
        boolean isTimeRight = false;
        long nowTime = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nowTime);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7: Wednesday is 4, (4 + 6) % 7
        // = 3; Sunday is 1, (1 + 6) % 7 = 0, which becomes 7.
        int week = (cal.get(Calendar.DAY_OF_WEEK) + 6) % 7 == 0 ? 7 : (cal.get(Calendar.DAY_OF_WEEK) + 6) % 7;// 将星期天由原来的“1”改成7。
        RsLog.d(TAG, "CurTime: [mouth : " + month + "] [day :" + day + "] [weekday : " + week + "] [hour : " + hour + "]  year : " + cal.get(Calendar.YEAR));

        int[] months = entity.getInstallMonth();
        int[] days = entity.getInstallCalendarDay();
        int[] weeks = entity.getInstallWeekDay();
        int[] hours = entity.getInstallHour();

        // The date matches when both the month and the day are listed, or when the weekday is
        // listed; the hour list must then match too, and a null hour list yields false.
        if (months != null) {
            if (hasTime(months, month)) {
                RsLog.d(TAG, "time in mouths.");
                if (days != null) {
                    if (hasTime(days, day)) {
                        RsLog.d(TAG, "time in days.");
                        isTimeRight = true;
                    }
                }
            }
        }
        if (weeks != null) {
            if (hasTime(weeks, week)) {
                RsLog.d(TAG, "time in weekdays.");
                isTimeRight = true;
            }
        }
        if (hours != null) {
            if(!isTimeRight) return false;
            if (hours.length == 1) {
                // The last listed hour is also compared modulo 24, so a server value of 24 matches
                // hour 0; other hours must match exactly through hasTime.
                if (hours[0] % 24 == hour) {
                    return true;
                }
            } else {
                if(hours[hours.length-1] % 24 == hour){
                    return true;
                }
            }
            if (hasTime(hours, hour)) {
                RsLog.d(TAG, "time in hours.");
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 用于判断是哪种时间格式设置并且用于设置定时器具体时间并执行的函数
     *
     */
    private void setNextInstallTime(RsFwUpdatePackage entity) {
        RsLog.d(TAG, "start install alarm.");
        startAlarm(RsOtaManager.getInstance().getContext(), getNextInstallTime(entity));
    }

    /**
     * @provide 根据服务器的时间配置得到下次安装时间
     * @scene本函数用于通过当前时间与服务器配置时间相比较， 返回给下次安装时间
     * 可处理月份、日期、周天、小时。不考虑分秒。
     * @return得到下次安装时间
     */
    private long getNextInstallTime(RsFwUpdatePackage entity) {
        if (entity == null)
            return 0;
        long timeMap = 0;
        long nowTime = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nowTime);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int week = (cal.get(Calendar.DAY_OF_WEEK) + 6) % 7 == 0 ? 7 : (cal.get(Calendar.DAY_OF_WEEK) + 6) % 7;// 将星期天由原来的“1”改成7。
        RsLog.d(TAG, "CurTime: [mouth : " + month + "] [day :" + day + "] [weekday : " + week + "] [hour : " + hour + "]  year : " + cal.get(Calendar.YEAR));
        RsLog.d(TAG, "Date: " + new SimpleDateFormat(TIME_FORMAT).format(cal.getTime()));

        int[] months = entity.getInstallMonth();
        int[] days = entity.getInstallCalendarDay();
        int[] weeks = entity.getInstallWeekDay();
        int[] hours = entity.getInstallHour();
        // Without hours no time can be built, so 0 is returned, which startAlarm treats as already
        // past.
        if (hours == null) {
            return 0;
        }
        if (weeks != null) {
            int tempWeek = 0;
            int nextWeek = 0;
            // Finds the first listed weekday on or after today (tempWeek) and the entry after it
            // (nextWeek), wrapping to the list start when all are earlier. Example: today
            // Wednesday (3), weeks {1, 5} give tempWeek 5, nextWeek 1.
            for (int i = 0; i < weeks.length; i++) {
                if (weeks[i] >= week) {
                    tempWeek = weeks[i];
                    nextWeek = weeks[i >= weeks.length - 1 ? 0 : i + 1];
                    RsLog.d(TAG, "weekday : " + week + " nextWeekDay : " + nextWeek);
                    break;
                } else if (i == weeks.length - 1 && weeks[i] < week) {
                    tempWeek = weeks[0];
                    nextWeek = weeks[weeks.length == 1 ? 0 : 1];
                    RsLog.d(TAG, "weekday : : " + week + " nextWeekDay : " + nextWeek);
                }
            }
            // Continuing at 15:00 with hours {8, 20}: getNewTime gives 20, but Friday is not
            // today, so the hour drops to 8 and intervalsDay 2 yields Friday 08.
            int timeLock = getNewTime(hours, hour);// 时间锁，用于确保时间锁一直是最新的时间。
            // Today is the chosen weekday but its listed hours have passed, so getNewTime wrapped
            // to an earlier hour; the next listed weekday at its first hour is used.
            if (timeLock < hour && week == tempWeek) {
                tempWeek = nextWeek;
                timeLock = hours[0];
            }
            if (week != tempWeek) {
                timeLock = hours[0];
            }
            int intervalsDay;
            // Days ahead, wrapping over the week: Saturday to Monday is 1 + 7 - 6 = 2. Today, when
            // its hours have passed, is a week ahead.
            if (tempWeek > week || (tempWeek == week && timeLock >= hour)) {
                intervalsDay = tempWeek - week;
            } else {
                intervalsDay = tempWeek + 7 - week;
            }
            RsLog.d(TAG, "intervalsDay: " + intervalsDay + " hour: " + timeLock);
            // The formatted string is parsed back with the same pattern to get epoch milliseconds
            // in local time.
            String timeTypeString = getDateStr(cal, intervalsDay, timeLock);
            timeMap = getTimeStamp(timeTypeString);
            RsLog.d(TAG, "[Week]Next Time String : " + timeTypeString + "\n" + "timeMap : " + timeMap + "\n" + getStrTime(timeMap));
        }

	    // 按月份与日期配置计算下次安装时间，取较早的时间
        if (months == null || days == null){
            return timeMap;
        }
        RsLog.d(TAG, "not null "+  months.length);
        
        // Assumes both lists are ascending. The first month on or after this one is taken, and in
        // this month the first day on or after today, in another the first listed day. It
        // replaces the weekday time only if it is earlier, or if none was found (0).
        for (int i = 0; i < months.length; i++) {
            RsLog.d(TAG, "mouth cycle：" + months[i]);
            // A month is taken when it is this month or later, or when it is the last entry and
            // all are earlier, in which case later branches move the date into next year.
            if (months[i] >= month || (i >= months.length - 1&& months[i] < month)) {
                int tempM = months[i];
                int nextM = months[i >= months.length - 1 ? 0 : i + 1];
                for (int k = 0; k < days.length; k++) {
                    RsLog.d(TAG, "day cycle:" + days[k]);
                    // Example, now 2024-03-10 14:00, months {3, 6}, days {5, 20}, hours {9}: day 5
                    // is skipped, day 20 reaches the final else with hour 9, and "2024-3-20 9" is
                    // used unless the weekday time is earlier.
                    if (tempM != month || days[k] >= day || (k >= days.length - 1 && days[k] < day)) {
                        int tempD = days[k];
                        int nextD = days[k >= days.length - 1 ? 0 : k + 1];
                        int timeLock;
                        // Today is listed: if a listed hour remains today, that hour today is
                        // returned; otherwise the date moves to the next listed day, else the
                        // first day of the next listed month, else the first month and day of next
                        // year.
                        if (year == cal.get(Calendar.YEAR) && tempD == day && tempM == month) {
                            timeLock = getNewTime(hours, hour);
                            if (timeLock >= hour) {
                                String dataTemp = String.valueOf(year) + "-" + String.valueOf(month) + "-"+ String.valueOf(day) + " "+ String.valueOf(timeLock);
                                RsLog.d(TAG, "dataTemp : " + dataTemp);
                                RsLog.d(TAG, "temp : " + getTimeStamp(dataTemp));
                                if (timeMap > getTimeStamp(dataTemp) || timeMap == 0) {
                                    timeMap = getTimeStamp(dataTemp);
                                    RsLog.d(TAG, "Change time : " + dataTemp);
                                }
                                return timeMap;
                            }
                            tempD = tempD == day ? nextD : tempD;
                            if(tempD <= day){
                                timeLock = hours[0];
                                tempM = nextM;
                                tempD = days[0];
                                if(tempM <= month){
                                    timeLock = hours[0];
                                    year += 1;
                                    tempM = months[0];
                                    tempD = days[0];
                                }
                            }
                        } else if (year == cal.get(Calendar.YEAR) && tempD < day && tempM == month){
                            if (nextM > month) {
                                timeLock = hours[0];
                                tempM = nextM;
                                tempD = days[0];
                            } else {
                                timeLock = hours[0];
                                year += 1;
                                tempM = months[0];
                                tempD = days[0];
                            }
                        } else if (year == cal.get(Calendar.YEAR) && tempM < month) {
                            RsLog.d(TAG, "CASE 3");
                            timeLock = hours[0];
                            year += 1;
                            tempM = months[0];
                            tempD = days[0];
                        }else{
                            // A later month, or a year already advanced in an earlier pass, starts
                            // at the first listed hour.
                            timeLock = hours[0];
                        }
                        RsLog.d(TAG,"Setting date : "+year+"Y "+tempM+"M "+tempD+"D "+timeLock+"H");
                        // Dates that do not exist, such as April 31, are skipped and the loops try
                        // the next day or month; the first valid date ends the search.
                        if(!overMaxTime(year,tempM,tempD)){
                            String dataTemp = String.valueOf(year) + "-" + String.valueOf(tempM) + "-"+ String.valueOf(tempD) + " "+ String.valueOf(timeLock);
                            RsLog.d(TAG, "dataTemp : " + dataTemp);
                            RsLog.d(TAG, "temp : " + getTimeStamp(dataTemp));
                            // Keeps the earlier of this date and the weekday result; a weekday
                            // result of 0 counts as none.
                            if (timeMap > getTimeStamp(dataTemp) || timeMap == 0) {
                                timeMap = getTimeStamp(dataTemp);
                                RsLog.d(TAG, "Change time : " + dataTemp);
                            }
                            return timeMap;
                        }else{
                            RsLog.d(TAG,"Worng Date,Next Time.");
                        }
                    }
                }
            }
        }
        return timeMap;
    }

    /**
     * @provide时间锁，用于确保时间锁一直是当前时间数组中最新的时间。
     * @return
     */
    private int getNewTime(int[] times, int time) {
        // Returns the first listed hour later than time, or wraps to the first entry when the last
        // is not later; one entry is returned as is, an empty array gives 0. With {8, 20}: 7 gives
        // 8, 15 gives 20, 20 gives 8.
        int rang = times.length;
        if (rang > 1) {
            if (times[times.length - 1] <= time) {
                return times[0];
            }
            for (int i = 0; rang > i; i++) {
                if (times[i] > time) {
                    return times[i];
                }
            }
        } else if (rang == 1) {
            return times[0];
        }
        return 0;
    }

    /**
     * @provide 用于判断当前时间是否在最大时间之后。
     * @param year
     * @param month
     * @param day
     * @return
     */
    private boolean overMaxTime(int year, int month, int day) {
        // Days up to 28 exist in every month; above that February uses the Gregorian leap-year
        // rule (2024-2-29 exists, 2023-2-29 and 2100-2-29 do not) and other months use
        // DAYS_IN_MONTH.
        if (day <= 28) {
            return false;
        } else {
            if (month == 2) {
                if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
                    return day > 29 ? true : false;
                } else {
                    return day > 28 ? true : false;
                }
            } else {
                return DAYS_IN_MONTH[month - 1] < day;
            }
        }
    }

    /**
     * @provide 用于获取当前配置文件的下次安时间字符串
     * @param cal
     * @param dayAddNum
     * @param hour
     * @return
     */
    private String getDateStr(Calendar cal, long dayAddNum, int hour) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_FORMAT);
        Date nowDate = cal.getTime();
        RsLog.d(TAG, "curTime: " + simpleDateFormat.format(nowDate));
        // Adds whole 24-hour days to now, then sets the hour on that local date; minutes are
        // dropped when formatted.
        Date newDate2 = new Date(nowDate.getTime() + dayAddNum * 24 * 60 * 60 * 1000);
        newDate2.setHours(hour);
        return simpleDateFormat.format(newDate2);
    }

    /**
     * @function 判断时间数组中是否有该时间
     * @param times
     * @param time
     * @return
     */
    private boolean hasTime(int[] times, int time) {
        int rang = times.length;
        if (rang > 0) {
            for (int i = 0; rang > i; i++) {
                if (times[i] == time)
                    return true;
            }
        }
        return false;
    }

    /*** 将long类型的时间转换成String类型的时间*/
    private static String getStrTime(long cc_time) {
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
        return sdf.format(new Date(cc_time));
    }

    /*** 将时间字符串转换成毫秒时间戳，解析失败返回0**/
    private static long getTimeStamp(String timeStr) {
        // A parse failure gives 0, which getNextInstallTime treats as no candidate and startAlarm
        // as a past time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_FORMAT);
        Date date;
        try {
            date = simpleDateFormat.parse(timeStr);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 获取当月天数
     */
    private static int getCurrentMonthDay() {
        Calendar calendar = Calendar.getInstance();
        // Setting day 1 and rolling the date back by one wraps within the month to its last day
        // without changing the month.
        calendar.set(Calendar.DATE, 1);
        calendar.roll(Calendar.DATE, -1);
        return calendar.get(Calendar.DATE);
    }

    /**
     * @provide 根据年月获取月份天数
     * @param year
     * @param month
     * @return
     */
    private static int getDaysByYearMonth(int year, int month) {
        // Same roll as getCurrentMonthDay, for a 1-based month of the given year.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, 1);
        calendar.roll(Calendar.DATE, -1);
        return calendar.get(Calendar.DATE);
    }

    /**
     * @function 用于创建定时触发更新
     * @return void
     */
    private void startAlarm(Context context, long triggerTime) {
        if (context == null)
            return;
        // triggerTime holds an absolute wall-clock time in milliseconds, as RTC_WAKEUP expects.
        RsLog.d(TAG, "start alarm interval = " + triggerTime);
        // Registers the receiver here too, so an alarm set before setInstallBroadcast still has a
        // listener; a registration failure is only logged and the alarm is still set.
        try{
            if (mInstallAlarmReceiver == null) {
                IntentFilter alarmFilter = new IntentFilter();
                alarmFilter.addAction(INSTALL_ALARM);
                mInstallAlarmReceiver = new RsInstallAlarmReceiver();
                registerInstallReceiver(context, alarmFilter);
            }
        }
        catch (Exception e){
            RsLog.d(TAG,"registerReceiver exception");
            e.printStackTrace();
        }
        RsLog.d("TAG","NewTime:"+triggerTime);
        RsLog.d("TAG","OldTime:"+System.currentTimeMillis());
	    // 如果当前时间已经过了服务器配置的最新时间了，则直接返回，不再设置
        if (triggerTime < System.currentTimeMillis()) {
            RsLog.d(TAG, "the time is overtime, return right now!");
            return;
        }
        Intent intent = new Intent(INSTALL_ALARM);
        intent.setPackage(context.getPackageName());
        // Request code 0 and the same action give the same pending intent on every call, so a new
        // alarm replaces the previous one.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The manager goes to a static field and the pending intent to this instance so
        // cancelAlarm can remove the alarm.
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

    /**
     * @funciton 用于删除定时器任务，同时清空AlarmManager和PendingIntent
     */
    public void cancelAlarm() {
        // With no alarm set since the last cancel nothing happens; clearing both fields afterwards
        // makes a repeated call a no-op.
        if (null == am)
            return;
        am.cancel(pendingIntent);
        am = null;
        pendingIntent = null;
    }

}
