package pl.pelritec.pki.util;

import iaik.asn1.GeneralizedTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Dates {

	/**
	 * kk is hour 1-24, so midnight is written as 24. z appends the default time zone's name after
	 * the dot.
	 */
	public static final String DEFAULT_PATTERN = "yyyyMMddkkmmss.z";
	
	private Dates(){}

	
	/**
	 * Creates a GeneralizedTime value for a given date.
	 * 
	 * @param date
	 *            Long containing date value, e.g. new Date().getTime()
	 * @return GeneralizedTime containing timestamp for given date
	 */
	public static GeneralizedTime getGeneralizedTime(long date){
		
		// A new formatter per call avoids shared state, since SimpleDateFormat instances are not
		// thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_PATTERN);
	   	
	    return new GeneralizedTime(dateFormat.format( new Date(date) ));
	   	
	}
	
	/**
	 * Creates a Date from IAIK's GeneralizedTime.
	 * 
	 * @param generalizedTime
	 *            time value to parse
	 * @return Date parsed from the given time value
	 * @throws ParseException
	 *             Exceptional case of unparsable time values
	 * 
	 */
	public static Date getDate(GeneralizedTime generalizedTime) throws ParseException {

		SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_PATTERN);
	   	
	    // Only text in exactly DEFAULT_PATTERN parses. Anything else throws ParseException.
	    return dateFormat.parse( (String) generalizedTime.getValue() );
	}	
}
