/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.UTCTime;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Time ::= CHOICE { UTCTime, GeneralizedTime }; UTCTime for the years 1950 to 2049 unless set otherwise. */
public class ChoiceOfTime implements ASN1Type {
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
  private Date date;
  private ASN type;
  /** The object as read, re-encoded unchanged. */
  private ASN1Object read;

  public ChoiceOfTime(Date date) { this(date, true); }

  /** @param utcTimeIfPossible false selects GeneralizedTime for all years */
  public ChoiceOfTime(Date date, boolean utcTimeIfPossible) {
    this.date = date;
    int year = calendar(date).get(Calendar.YEAR);
    type = utcTimeIfPossible && year >= 1950 && year < 2050 ? ASN.UTCTime : ASN.GeneralizedTime;
  }

  public ChoiceOfTime(Date date, ASN encodingType) {
    this.date = date;
    setEncodingType(encodingType);
  }

  public ChoiceOfTime(ASN1Object time) throws CodingException { decode(time); }

  public Date getDate() { return date; }

  /** ASN.UTCTime or ASN.GeneralizedTime. */
  public void setEncodingType(ASN encodingType) {
    if (!encodingType.equals(ASN.UTCTime) && !encodingType.equals(ASN.GeneralizedTime))
      throw new IllegalArgumentException("Not a time type: " + encodingType);
    type = encodingType;
    read = null;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.UTCTime) && !obj.isA(ASN.GeneralizedTime)) throw new CodingException("UTCTime or GeneralizedTime expected");
    type = obj.getAsnType();
    date = parse((String) obj.getValue(), obj.isA(ASN.UTCTime));
    read = obj;
  }

  public ASN1Object toASN1Object() {
    if (read != null) return read;
    Calendar c = calendar(date);
    boolean utc = type.equals(ASN.UTCTime);
    String s = String.format("%04d%02d%02d%02d%02d%02dZ", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
        c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    return utc ? new UTCTime(s.substring(2)) : new GeneralizedTime(s);
  }

  private static Calendar calendar(Date d) {
    Calendar c = new GregorianCalendar(UTC);
    c.setTime(d);
    return c;
  }

  /** Reads YYMMDDhhmm[ss] or YYYYMMDDhh[mm[ss[.f]]], then Z, +hhmm, -hhmm or (GeneralizedTime) local time. */
  static Date parse(String s, boolean utcTime) throws CodingException {
    try {
      int p = 0;
      int year;
      if (utcTime) {
        year = Integer.parseInt(s.substring(0, 2));
        year += year < 50 ? 2000 : 1900;
        p = 2;
      } else {
        year = Integer.parseInt(s.substring(0, 4));
        p = 4;
      }
      int[] f = new int[5];
      f[0] = Integer.parseInt(s.substring(p, p + 2));
      f[1] = Integer.parseInt(s.substring(p + 2, p + 4));
      f[2] = Integer.parseInt(s.substring(p + 4, p + 6));
      p += 6;
      for (int i = 3; i < 5 && p + 1 < s.length() && Character.isDigit(s.charAt(p)); i++, p += 2) f[i] = Integer.parseInt(s.substring(p, p + 2));
      int millis = 0;
      if (p < s.length() && (s.charAt(p) == '.' || s.charAt(p) == ',')) {
        int q = ++p;
        while (p < s.length() && Character.isDigit(s.charAt(p))) p++;
        millis = (int) Math.round(Double.parseDouble("0." + s.substring(q, p)) * 1000);
      }
      Calendar c = new GregorianCalendar(p == s.length() && !utcTime ? TimeZone.getDefault() : UTC);
      c.clear();
      c.set(year, f[0] - 1, f[1], f[2], f[3], f[4]);
      c.set(Calendar.MILLISECOND, millis);
      if (p < s.length() && s.charAt(p) != 'Z') {
        int off = Integer.parseInt(s.substring(p + 1, p + 3)) * 60 + (s.length() >= p + 5 ? Integer.parseInt(s.substring(p + 3, p + 5)) : 0);
        c.add(Calendar.MINUTE, s.charAt(p) == '+' ? -off : off);
      }
      return c.getTime();
    } catch (RuntimeException e) {
      throw new CodingException("Invalid time: " + s);
    }
  }

  public String toString() { return String.valueOf(date); }
}
