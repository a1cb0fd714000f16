package oracle.goldengate.util;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;

/**
 * Stand-in for the host adapter framework: reads a captured date/time text as a year, a date, a
 * time (with or without an offset) or a date and time (with or without an offset or zone). The date
 * and the time may be joined by a space, 'T' or ':'.
 */
public class DateTimeHelper {
  public static Temporal getTemporalDateTime(String text) throws ParseException {
    try {
      if (text.matches("\\d{4}")) {
        return Year.parse(text);
      }
      if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
        return LocalDate.parse(text);
      }
      String iso = text.replaceFirst("^(\\d{4}-\\d{2}-\\d{2})[ :T]", "$1T");
      if (!iso.contains("T")) {
        return (Temporal) DateTimeFormatter.ISO_TIME.parseBest(text, OffsetTime::from, LocalTime::from);
      }
      return (Temporal) DateTimeFormatter.ISO_DATE_TIME.parseBest(iso, ZonedDateTime::from, LocalDateTime::from);
    } catch (DateTimeParseException e) {
      ParseException parseException = new ParseException("Not a date/time value: " + text, e.getErrorIndex());
      parseException.initCause(e);
      throw parseException;
    }
  }
}
