/*
 * Represents a time span as days, hours, minutes and seconds held in BigInteger fields, and
 * converts it to and from an ASN.1 SEQUENCE of four INTEGERs ordered seconds, minutes, hours,
 * days. The value-taking constructor and the instance add carry overflowing seconds, minutes and
 * hours upward through the private makeDelta. The static helpers do the same carrying in int
 * arithmetic and then build a new instance. Spans can be compared field by field or measured
 * between two dates.
 */
package pl.pelritec.pki.electronicsignaturepolicies.ts;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class DeltaTime extends ParentStructure
{
	private BigInteger m_deltaSeconds;
	private BigInteger m_deltaMinutes;
	private BigInteger m_deltaHours;
	private BigInteger m_deltaDays;

	/**
	 * Normalizes through makeDelta, so (0, 0, 0, 125) is stored as 2 minutes and 5 seconds; only
	 * values above 59 or 23 are carried, so negative fields stay as given.
	 */
	public DeltaTime(BigInteger deltaDays, BigInteger deltaHours, BigInteger deltaMinutes, BigInteger deltaSeconds)
	{
		m_deltaSeconds = deltaSeconds;
		m_deltaMinutes = deltaMinutes;
		m_deltaHours   = deltaHours;
		m_deltaDays    = deltaDays;

		makeDelta();
	}

	/**
	 * Fields come only from decode and are kept as read, without the carrying that the other
	 * constructor applies.
	 */
	public DeltaTime(ASN1Object object) throws CodingException
	{
		decode(object);
	}

	public BigInteger getDeltaSeconds()
	{
		return m_deltaSeconds;
	}
	
	public BigInteger getDeltaMinutes()
	{
		return m_deltaMinutes;
	}

	public BigInteger getDeltaHours()
	{
		return m_deltaHours;
	}

	public BigInteger getDeltaDays()
	{
		return m_deltaDays;
	}

	/**
	 * Expects the order written by toASN1Object, index 0 seconds through index 3 days; a component
	 * that is not an INTEGER makes the cast throw ClassCastException.
	 */
	public void decode(ASN1Object seq) throws CodingException
	{
		m_deltaSeconds = (BigInteger)(((INTEGER)seq.getComponentAt(0)).getValue());
		m_deltaMinutes = (BigInteger)(((INTEGER)seq.getComponentAt(1)).getValue());
		m_deltaHours   = (BigInteger)(((INTEGER)seq.getComponentAt(2)).getValue());
		m_deltaDays    = (BigInteger)(((INTEGER)seq.getComponentAt(3)).getValue());

	}

	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();

		seq.addComponent(new INTEGER(m_deltaSeconds));
		seq.addComponent(new INTEGER(m_deltaMinutes));
		seq.addComponent(new INTEGER(m_deltaHours));
		seq.addComponent(new INTEGER(m_deltaDays));

		return seq;
	}

	/**
	 * Orders lexicographically from days down to seconds on each field's int value, returning 1,
	 * -1 or 0, without summing to total seconds, so an unnormalized 0 h 90 min compares below 1 h
	 * 0 min.
	 */
	public int compare(DeltaTime time)
	{
		int ret = 1;

		if (m_deltaDays.intValue() > time.getDeltaDays().intValue())
		{
			ret = 1;
		}
		else if (m_deltaDays.intValue() < time.getDeltaDays().intValue())
		{
			ret = -1;
		}
		else
		{
			if (m_deltaHours.intValue() > time.getDeltaHours().intValue())
			{
				ret = 1;
			}
			else if (m_deltaHours.intValue() < time.getDeltaHours().intValue())
			{
				ret = -1;
			}
			else
			{
				if (m_deltaMinutes.intValue() > time.getDeltaMinutes().intValue())
				{
					ret = 1;
				}
				else if (m_deltaMinutes.intValue() < time.getDeltaMinutes().intValue())
				{
					ret = -1;
				}
				else
				{
					if (m_deltaSeconds.intValue() > time.getDeltaSeconds().intValue())
					{
						ret = 1;
					}
					else if (m_deltaSeconds.intValue() < time.getDeltaSeconds().intValue())
					{
						ret = -1;
					}
					else
					{
						ret = 0;
					}
				}
			}
		}

		return ret;
	}
		
	public static int compare(DeltaTime time1, DeltaTime time2)
	{
		int ret = 1;

		if (time1.getDeltaDays().intValue() > time2.getDeltaDays().intValue())
		{
			ret = 1;
		}
		else if (time1.getDeltaDays().intValue() < time2.getDeltaDays().intValue())
		{
			ret = -1;
		}
		else
		{
			if (time1.getDeltaHours().intValue() > time2.getDeltaHours().intValue())
			{
				ret = 1;
			}
			else if (time1.getDeltaHours().intValue() < time2.getDeltaHours().intValue())
			{
				ret = -1;
			}
			else
			{
				if (time1.getDeltaMinutes().intValue() > time2.getDeltaMinutes().intValue())
				{
					ret = 1;
				}
				else if (time1.getDeltaMinutes().intValue() < time2.getDeltaMinutes().intValue())
				{
					ret = -1;
				}
				else
				{
					if (time1.getDeltaSeconds().intValue() > time2.getDeltaSeconds().intValue())
					{
						ret = 1;
					}
					else if (time1.getDeltaSeconds().intValue() < time2.getDeltaSeconds().intValue())
					{
						ret = -1;
					}
					else
					{
						ret = 0;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Adds field by field into this instance, then carries, so 50 s plus 20 s gives 70 s, which
	 * makeDelta turns into one extra minute and 10 s.
	 */
	public void add(DeltaTime time)
	{
		m_deltaDays    = m_deltaDays.add(time.getDeltaDays());
		m_deltaHours   = m_deltaHours.add(time.getDeltaHours());
		m_deltaMinutes = m_deltaMinutes.add(time.getDeltaMinutes());
		m_deltaSeconds = m_deltaSeconds.add(time.getDeltaSeconds());
		
		makeDelta();
	}

	/**
	 * Sums in int rather than BigInteger and leaves the carrying to the int makeDelta.
	 */
	public static DeltaTime add(DeltaTime time1, DeltaTime time2)
	{
		DeltaTime ret = null;

		int days = time1.getDeltaDays().intValue() + time2.getDeltaDays().intValue();
		int hours = time1.getDeltaHours().intValue() + time2.getDeltaHours().intValue();
		int minutes = time1.getDeltaMinutes().intValue() + time2.getDeltaMinutes().intValue();
		int seconds = time1.getDeltaSeconds().intValue() + time2.getDeltaSeconds().intValue();

		ret = DeltaTime.makeDelta(days, hours, minutes, seconds);

		return ret;
	}

	/**
	 * Carries with division and remainder and returns a new instance, e.g. 3 h 75 min 130 s: 130 s
	 * gives m = 2, s = 10; m = 77 gives h = 1, m = 17; h = 4, so 4 h 17 min 10 s.
	 */
	public static DeltaTime makeDelta(DeltaTime time)
	{
		int m = 0;
		int h = 0;
		int d = 0;
		
		int s = time.getDeltaSeconds().intValue();
		d = time.getDeltaDays().intValue();

		if (s > 59)
		{
			m = m + (s / 60);
			s = s % 60;
		}
		
		m = m + time.getDeltaMinutes().intValue();

		if (m > 59)
		{
			h = h + (m / 60);
			m = m % 60;
		}
		    
		h = h + time.getDeltaHours().intValue(); 

		if (h > 23)
		{
			d = d + (h / 24);
			h = h % 24;
		}
		   
		return new DeltaTime(BigInteger.valueOf(d), BigInteger.valueOf(h), BigInteger.valueOf(m), BigInteger.valueOf(s));
	}
	
	/**
	 * The new instance's constructor runs makeDelta again, which leaves these already carried
	 * fields unchanged.
	 */
	public static DeltaTime makeDelta(int days, int hours, int minutes, int seconds)
	{
		int d = days;
		int h = 0;
		int m = 0;
		int s = 0;
		
		s = seconds;

		if (s > 59)
		{
			m = m + (s / 60);
			s = s % 60;
		}
		
		m = m + minutes;

		if (m > 59)
		{
			h = h + (m / 60);
			m = m % 60;
		}
		    
		h = h + hours; 

		if (h > 23)
		{
			d = d + (h / 24);
			h = h % 24;
		}
		   
		return new DeltaTime(BigInteger.valueOf(d), BigInteger.valueOf(h), BigInteger.valueOf(m), BigInteger.valueOf(s));
	}

	/**
	 * Carries by repeated subtraction, one pass per 60 seconds, 60 minutes or 24 hours; 130 s
	 * takes two passes, leaving 10 s and adding 2 minutes.
	 */
	private void makeDelta()
	{
		int m = 0;
		int h = 0;
		int d = 0;

		if (m_deltaSeconds.intValue() > 59)
		{
			while (m_deltaSeconds.intValue() > 59)
			{
				m++;
				m_deltaSeconds = m_deltaSeconds.subtract(BigInteger.valueOf(60));
			}
		}

		m_deltaMinutes = m_deltaMinutes.add(BigInteger.valueOf(m));
			
		if (m_deltaMinutes.intValue() > 59)
		{
			while (m_deltaMinutes.intValue() > 59)
			{
				h++;
				m_deltaMinutes = m_deltaMinutes.subtract(BigInteger.valueOf(60));
			}
		}

		m_deltaHours = m_deltaHours.add(BigInteger.valueOf(h));

		if (m_deltaHours.intValue() > 23)
		{
			while (m_deltaHours.intValue() > 23)
			{
				d++;
				m_deltaHours = m_deltaHours.subtract(BigInteger.valueOf(24));
			}
		}

		m_deltaDays = m_deltaDays.add(BigInteger.valueOf(d));
	}

	/**
	 * Returns null when d_calendar is earlier than calendar.
	 */
	public static DeltaTime calculateDeltaTime(Calendar calendar, Calendar d_calendar)
	{
		DeltaTime ret = null;

		if(!d_calendar.before(calendar))
		{
			ret = calculateDeltaTime(calendar.getTime(), d_calendar.getTime());
		}

		return ret;
	}

	/**
	 * Truncates to whole seconds and splits them, e.g. 90061000 ms gives 90061 s, 1501 min, 25 h,
	 * 1 day, stored as 1 day 1 h 1 min 1 s; equal dates give an all-zero span.
	 */
	public static DeltaTime calculateDeltaTime(Date date, Date d_date)
	{
		DeltaTime ret = null;

		if(!d_date.before(date))
		{
			long d_milisec = d_date.getTime();
			long milisec   = date.getTime();
			long sec       = (d_milisec - milisec) / 1000;
			long min       = sec / 60;
			long hour      = min / 60;
			long day       = hour / 24;
			
			ret = new DeltaTime(BigInteger.valueOf(day), BigInteger.valueOf(hour % 24), BigInteger.valueOf(min % 60), BigInteger.valueOf(sec % 60));
		}

		return ret;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("\ndelta_seconds: ");
		sb.append(m_deltaSeconds.toString());
		sb.append("\tdelta_minutes: ");
		sb.append(m_deltaMinutes.toString());
		sb.append("\tdelta_hours: ");
		sb.append(m_deltaHours.toString());
		sb.append("\tdelta_days: ");
		sb.append(m_deltaDays.toString());
		
		return sb.toString();
	}
}
