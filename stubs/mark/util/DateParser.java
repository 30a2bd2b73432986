/*
 * Stands in for the mark.util date-parser library, which no registry serves: a small working
 * replacement written from the calls that gate.slam.ScoreOnDate makes.
 */
package mark.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one date starting at the index of a ParsePositionEx: numbers split by "/", "." or "-"
 * with day and month in the order of the locale's short date pattern, day and month names of the
 * locale, or today, yesterday and tomorrow. What the text leaves out is taken from the reference
 * date. The features "accurate" and "inferred" hold bits, 1 day, 2 month, 4 year, of what the
 * text fixes and of what was taken from the reference; "relative" tells a relative date.
 */
public class DateParser {
  private static final Pattern NUMBERS = Pattern.compile(
    "(\\d{4}|\\d{1,2})([/.-])(\\d{1,2})(?!\\d)(?:\\2(\\d{4}|\\d{2})(?!\\d))?");
  private static final Pattern RELATIVE = Pattern.compile(
    "(today|yesterday|tomorrow)(?!\\p{L})", Pattern.CASE_INSENSITIVE);
  private static final String DAY = "(\\d{1,2})(?:st|nd|rd|th)?(?![\\d\\p{L}])";

  private boolean dayFirst;
  private String[] months;
  private String[] shortMonths;
  private Pattern names;

  public DateParser(Locale locale) {
    String pattern = ((SimpleDateFormat)
      DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
    dayFirst = pattern.indexOf('d') < pattern.indexOf('M');

    DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
    months = symbols.getMonths();
    shortMonths = symbols.getShortMonths();
    StringBuilder month = new StringBuilder("(");
    for(int i = 0; i < 12; i++) {
      shortMonths[i] = shortMonths[i].replaceAll("\\.$", "");
      month.append(i == 0 ? "" : "|").append(Pattern.quote(months[i]))
        .append('|').append(Pattern.quote(shortMonths[i]));
    }
    month.append(")\\.?(?!\\p{L})");

    // day month year ("12th March 2010", "5 June") or month day, year ("March 12, 2010",
    // "January 2009")
    names = Pattern.compile(
      DAY + "\\s+(?:of\\s+)?" + month + "(?:,?\\s+(\\d{4}|\\d{2})(?!\\d))?|"
        + month + "(?:\\s+" + DAY + ")?(?:,?\\s+(\\d{4})(?!\\d))?",
      Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  /**
   * Parses one date at pos.getIndex(), with a null reference meaning today. On success the index
   * is moved just past the date; otherwise null is returned, the index is left and the error
   * index is set.
   */
  public Date parse(String text, ParsePositionEx pos, Date reference) {
    int start = pos.getIndex();
    Calendar ref = new GregorianCalendar();
    if(reference != null) { ref.setTime(reference); }

    String day = null, month = null, year = null;
    int monthIndex = -1;
    int shift = 0;
    boolean relative = false;
    Matcher m = RELATIVE.matcher(text).region(start, text.length());
    if(m.lookingAt()) {
      relative = true;
      String word = m.group(1).toLowerCase(Locale.ENGLISH);
      shift = word.equals("yesterday") ? -1 : word.equals("tomorrow") ? 1 : 0;
    } else if((m = NUMBERS.matcher(text).region(start, text.length())).lookingAt()) {
      if(m.group(1).length() == 4) {
        year = m.group(1);
        month = m.group(3);
        day = m.group(4);
      } else {
        day = m.group(dayFirst ? 1 : 3);
        month = m.group(dayFirst ? 3 : 1);
        year = m.group(4);
      }
      // a year first needs its day
      if(day == null) { month = null; }
    } else if((m = names.matcher(text).region(start, text.length())).lookingAt()) {
      boolean numberFirst = m.group(2) != null;
      day = m.group(numberFirst ? 1 : 5);
      year = m.group(numberFirst ? 3 : 6);
      String name = m.group(numberFirst ? 2 : 4);
      for(int i = 0; i < 12; i++) {
        if(name.equalsIgnoreCase(months[i]) || name.equalsIgnoreCase(shortMonths[i])) {
          monthIndex = i;
        }
      }
    }
    if(month != null) { monthIndex = Integer.parseInt(month) - 1; }

    int accurate = 7;
    int inferred = 0;
    Calendar c = new GregorianCalendar();
    c.clear();
    c.setLenient(false);
    if(relative) {
      accurate = 0;
      inferred = 7;
      c.set(ref.get(Calendar.YEAR), ref.get(Calendar.MONTH), ref.get(Calendar.DATE));
      c.add(Calendar.DATE, shift);
    } else if(monthIndex >= 0) {
      if(day == null) { accurate -= 1; }
      int y = ref.get(Calendar.YEAR);
      if(year == null) {
        accurate -= 4;
        inferred = 4;
      } else if(year.length() == 2) {
        // the century that puts the year from 80 years before the reference to 19 after it
        int full = y - y % 100 + Integer.parseInt(year);
        y = full >= y + 20 ? full - 100 : full < y - 80 ? full + 100 : full;
      } else {
        y = Integer.parseInt(year);
      }
      c.set(y, monthIndex, day == null ? 1 : Integer.parseInt(day));
    } else {
      pos.setErrorIndex(start);
      return null;
    }

    Date date;
    try {
      date = c.getTime();
    } catch(IllegalArgumentException e) {
      pos.setErrorIndex(start);
      return null;
    }
    pos.setIndex(m.end());
    pos.getFeatures().put("accurate", accurate);
    pos.getFeatures().put("inferred", inferred);
    pos.getFeatures().put("relative", relative);
    return date;
  }//parse
}//DateParser
