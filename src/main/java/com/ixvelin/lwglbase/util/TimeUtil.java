/*
 * Formats dates with SimpleDateFormat patterns and turns a "yyyy-MM-dd HH:mm:ss" timestamp string
 * into a short Chinese relative label. translateTime normalises the input, measures the gap to now
 * in seconds through formatTime and in local day numbers, then picks 刚刚, minutes ago, hours ago,
 * today, yesterday, the day before, or a month-day form that adds the year for earlier years. sdf1
 * and sdf2 are shared static formatters used only inside translateTime, while format builds a
 * fresh formatter on each call.
 */
package com.ixvelin.lwglbase.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {
    /**
     * 标准时间格式化格式
     */
    public static final String STANDARD = "yyyy-MM-dd HH:mm:ss";

    private static String pat1 = "yyyy-MM-dd HH:mm:ss";
    private static String pat2 = "yyyy年MM月dd日 HH:mm:ss";

    private static SimpleDateFormat sdf1 = new SimpleDateFormat(pat1);
    /**
     * translateTime cuts this formatter's output at fixed character positions, which depend on
     * this exact pattern.
     */
    private static SimpleDateFormat sdf2 = new SimpleDateFormat(pat2);

    public static String format(long currentTimeMillis) {
        return format(STANDARD, new Date(currentTimeMillis));
    }

    /**
     * 格式化时间
     *
     * @param pat  yyyy-MM-dd HH:mm:ss
     */
    public static String format(String pat, Date date) {
        // A new formatter per call lets the caller choose the pattern; format(currentTimeMillis)
        // uses STANDARD.
        SimpleDateFormat sdf = new SimpleDateFormat(pat);
        return sdf.format(date);
    }

    public static String current(){
        return format(STANDARD, new Date());
    }

    public static String current(String pat){
        return format(pat, new Date());
    }

    public static String translateTime(String time) {
        if (time == null) {
            return "";
        }
        String res = time;
        Date tmpDate = new Date();
        Date date = null;
        String nowDate = sdf1.format(tmpDate);
        // String comparison works as time order here because both strings use the same zero-padded
        // layout; a time later than now is returned unchanged.
        if (nowDate.compareTo(time) < 0) {
            return time;
        }
        try {
            // Anything after the seconds is cut off at 19 characters, and a 16-character
            // minute-only value gets ":00" so sdf1 can parse it.
            if (time.length() > 19) {
                time = time.substring(0, 19);
            }
            if (time.length() == 16) {
                time = new StringBuffer(time).append(":00").toString();
            }
            date = sdf1.parse(time);
        } catch (Exception e) {
            e.printStackTrace();
            // An unparseable string is returned in its normalised form.
            return time;
        }

        // Local day numbers, used below to tell "yesterday" from "the day before", across a
        // month's end too.
        int current_date = (int) ((tmpDate.getTime() + TimeZone.getDefault().getOffset(tmpDate.getTime())) / 86400000L);
        int item_date = (int) ((date.getTime() + TimeZone.getDefault().getOffset(date.getTime())) / 86400000L);
        // Characters 5 to 11 of the sdf2 text are the "MM月dd日 " part, without the year.
        String _sdf2 = sdf2.format(date).substring(5, 12);

        String otherYear = sdf2.format(date).substring(0, 12);
        // 小于10月小于10日时的优化
        int month = Integer.valueOf(_sdf2.substring(0, 2));
        int day = Integer.valueOf(_sdf2.substring(3, 5));
        // Leading zeros are removed from month and day, for example "03月05日 " becomes "3月5日 ".
        if (month < 10 && day < 10) {
            _sdf2 = _sdf2.substring(1, 3) + _sdf2.substring(4);
        } else if (month < 10) {
            _sdf2 = _sdf2.substring(1);
        } else if (day < 10) {
            _sdf2 = _sdf2.substring(0, 3) + _sdf2.substring(4);
        }
        // 小于10月小于10日时的优化
        int month1 = Integer.valueOf(otherYear.substring(5, 7));
        int day1 = Integer.valueOf(otherYear.substring(8, 10));
        // The same trimming for the form that keeps the year, where the month starts at index 5
        // and the day at index 8.
        if (month1 < 10 && day1 < 10) {
            otherYear = otherYear.substring(0, 5) + otherYear.substring(6, 8)
                    + otherYear.substring(9);
        } else if (month1 < 10) {
            otherYear = otherYear.substring(0, 5) + otherYear.substring(6);
        } else if (day1 < 10) {
            otherYear = otherYear.substring(0, 8) + otherYear.substring(9);
        }
        // 今天的毫秒数
        float currentDate = formatTime(nowDate.substring(0, 10) + " 00:00:00");
        float itemDate = formatTime(time.substring(0, 10) + " 00:00:00");
        // 年的处理
        int current_year = Integer.valueOf(nowDate.substring(0, 4));
        int item_year = Integer.valueOf(time.substring(0, 4));

        // Whole seconds between now and the item; formatTime returns 0 when parsing fails.
        int timeStamp = (int) (formatTime(nowDate) / 1000 - formatTime(time) / 1000);// 相差的秒数
        String timeA = time.substring(11, 16);// 具体时间
        // Example: an item 90 seconds ago today gives timeStamp 90, skips this branch, and the
        // next one yields "1分钟前".
        if (timeStamp < 60) {
            System.out.println("A");
            if (itemDate < currentDate) {// 不是今天的
                res = "昨天  " + timeA;
            } else {
                res = "刚刚";
            }
        } else if (timeStamp < 3600) {
            System.out.println("B");
            if (itemDate < currentDate) {// 不是今天的
                res = "昨天  " + timeA;
            } else {
                res = timeStamp / 60 + "分钟前";
            }
        } else if (timeStamp < 86400) {
            System.out.println("C");
            int time_out = timeStamp / 3600;
            if (itemDate < currentDate) {// 不是今天的
                res = "昨天  " + timeA;
            } else if (time_out < 6) {
                res = time_out + "小时前";
            } else {
                res = "今天  " + timeA;
            }
        } else if (timeStamp < 172800) {
            System.out.println("D");
            // 昨天或前天
            if ((current_date - item_date) == 1) {
                res = "昨天  " + timeA;
            } else {
                res = "前天  " + timeA;
            }
        } else if (timeStamp < 648000) {
            System.out.println("E");
            if (current_date - item_date == 2) {
                res = "前天" + "  " + timeA;
            } else {
                if (item_year < current_year) {
                    res = otherYear + timeA;
                } else {
                    res = _sdf2 + timeA;
                }
            }
        } else {
            System.out.println("F");
            if (item_year < current_year) {
                res = otherYear + timeA;
            } else {
                res = _sdf2 + timeA;
            }
        }
        if (res == null) {
            res = time;
        }
        return res;
    }

    public static Long formatTime(String time) {
        try {
            return Date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time))
                    .getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Returns a new Date holding the same millisecond value.
     */
    public static Date Date(Date date) {
        return new Date(date.getTime());
    }

    /**
     * 获取时分秒 HH:mm:ss
     */

    public static String getHHMMSS(String time) {
        // Keeps everything after index 10, so "yyyy-MM-dd HH:mm:ss" yields the time with its
        // leading space; shorter or null input gives an empty string.
        if (time != null && time.length() > 10) {
            time = time.substring(10);
        } else {
            time = "";
        }
        return time;
    }
}
