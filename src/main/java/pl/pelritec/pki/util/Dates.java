package pl.pelritec.pki.util;

import iaik.asn1.GeneralizedTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Dates {

	/**
	 * HH is hour 0-23. The literal Z marks UTC, so formatters using this pattern work in UTC.
	 */
	public static final String DEFAULT_PATTERN = "yyyyMMddHHmmss'Z'";
	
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
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	   	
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
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	   	
	    // Only text in exactly DEFAULT_PATTERN parses. Anything else throws ParseException.
	    return dateFormat.parse( (String) generalizedTime.getValue() );
	}	
}
