/*
 * Converts between epoch milliseconds and a text timestamp of the form "yyyy.MM.dd AD HH:mm:ss
 * ±hhmm" using its own Gregorian arithmetic. parseDate adds up whole years, months and days from
 * 1970 and then subtracts the written zone offset. formatDate adds the device's raw zone offset
 * and peels off whole years, months and days in turn. Both rely on the shared leap-year and
 * month-length helpers, and padTwo pads the output fields.
 */
package appmain;

import java.util.TimeZone;

class DateFormatter {
  /**
   * Fields must be separated by single spaces: the dotted date, a second field that is skipped,
   * the colon-separated time, and a sign followed by four offset digits.
   */
  static long parseDate(String text) throws Exception {
    long millis = 0L;
    String[] fields =
        GameCanvas.split(text.trim(), " ");
    String[] dateParts = GameCanvas.split(fields[0], ".");
    String[] timeParts = GameCanvas.split(fields[2], ":");
    int year = Integer.parseInt(dateParts[0]);
    int month = Integer.parseInt(dateParts[1]);
    int day = Integer.parseInt(dateParts[2]);
    int hour = Integer.parseInt(timeParts[0]);
    int minute = Integer.parseInt(timeParts[1]);
    int second = Integer.parseInt(timeParts[2]);
    // The loop skips any year before 1970; February length comes from the target year.
    for (int y = 1970; y < year; y++) millis += 86400000L * daysInYear(y);
    for (int mon = 1; mon < month; mon++) millis += 86400000L * daysInMonth(year, mon);
    millis += 86400000L * (day - 1) + 3600000L * hour + 60000L * minute + 1000L * second;
    int sign = 1;
    if (fields[3].charAt(0) == '-') sign = -1;
    else if (fields[3].charAt(0) == '+') sign = 1;
    // Subtracting the offset turns local time into UTC: "+0130" removes 3,600,000 plus 1,800,000
    // ms.
    millis -= sign * Integer.parseInt(fields[3].substring(1, 3), 10) * 3600000L;
    millis -= sign * Integer.parseInt(fields[3].substring(3, 5), 10) * 60000L;
    return millis;
  }

  static String formatDate(long paramLong) throws Exception {
    int i = 1970;
    int j = 1;
    long l = paramLong;
    int i2;
    try {
      // getRawOffset leaves out daylight saving; any exception falls back to an offset of 0.
      i2 = TimeZone.getDefault().getRawOffset();
    } catch (Exception localException) {
      i2 = 0;
    }
    l += i2;
    String str1;
    // The sign is taken before the offset is made positive, so -19,800,000 ms prints as "-0530".
    if (i2 < 0) {
      str1 = "-";
      i2 *= -1;
    } else {
      str1 = "+";
    }
    int k = i2 / 3600000;
    int m = i2 % 3600000 / 60000;
    int n;
    // Whole years and then whole months are removed, so afterwards less than one month remains.
    while (l >= 86400000L * daysInYear(i)) {
      n = daysInYear(i);
      i++;
      l -= n * 86400000L;
    }
    while (l >= 86400000L * daysInMonth(i, j)) {
      n = daysInMonth(i, j);
      j++;
      l -= n * 86400000L;
    }
    // The day of the month is 1-based, while hours, minutes and seconds are 0-based.
    int i1 = (int)(l / 86400000L) + 1;
    l %= 86400000L;
    int i3 = (int)(l / 3600000L);
    l %= 3600000L;
    int i4 = (int)(l / 60000L);
    l = l % 60000L / 1000L;
    int i5 = (int)l;
    String str2 =
        i
            + "."
            + padTwo(j)
            + "."
            + padTwo(i1)
            + " AD "
            + padTwo(i3)
            + ":"
            + padTwo(i4)
            + ":"
            + padTwo(i5)
            + " "
            + str1
            + padTwo(k)
            + padTwo(m);
    return str2;
  }

  /**
   * Drops the sign and left-pads to at least two digits: 7 becomes "07", while 123 stays "123".
   */
  static String padTwo(int value) {
    String str;
    if (value < 0) value *= -1;
    for (str = value + ""; str.length() < 2; str = "0" + str);
    return str;
  }

  /**
   * A year divisible by 4 is a leap year unless it is divisible by 100, but divisibility by 400
   * makes it a leap year again.
   */
  static boolean isLeapYear(int paramInt) {
    boolean bool = false;
    if (paramInt % 4 == 0) bool = true;
    if (paramInt % 100 == 0) bool = false;
    if (paramInt % 400 == 0) bool = true;
    return bool;
  }

  static int daysInYear(int year) {
    if (isLeapYear(year)) return 366;
    return 365;
  }

  static int daysInMonth(int year, int month) {
    switch (month) {
      case 1:
      case 3:
      case 5:
      case 7:
      case 8:
      case 10:
      case 12:
        return 31;
      case 2:
        if (isLeapYear(year)) return 29;
        return 28;
      case 4:
      case 6:
      case 9:
      case 11:
        return 30;
    }
    // A month outside 1 to 12 has 0 days.
    return 0;
  }
}
