/*
 * Holds a directory string as at most one of five IAIK ASN.1 string types, chosen by which
 * constructor was used; the other four fields stay null. getDirectoryString and toString both
 * check the fields in the same fixed order and use the first non-null one.
 */
package pl.pelritec.pki.electronicsignaturepolicies.string;

import iaik.asn1.BMPString;
import iaik.asn1.PrintableString;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;

public class DirectoryString
{
	private T61String       m_teletexString      = null;
	private PrintableString m_printableString    = null;
	private UNIString       m_universalString    = null;
	private UTF8String      m_utf8String         = null;
	private BMPString       m_bmpString          = null;

	public DirectoryString (BMPString bmpString)
	{
		m_bmpString = bmpString;
	}

	public DirectoryString (PrintableString printableString)
	{
		m_printableString = printableString;
	}

	public DirectoryString (T61String teletexString)
	{
		m_teletexString = teletexString;
	}

	public DirectoryString (UNIString universalString)
	{
		m_universalString = universalString;
	}

	public DirectoryString (UTF8String utf8String)
	{
		m_utf8String = utf8String;
	}

	public Object getDirectoryString ()
	{
		// Returns the stored string as Object, so callers must test its type; the result is null
		// only when the constructor was given null.
		return m_teletexString != null ? m_teletexString :
			m_printableString != null ? m_printableString :
			m_universalString != null ? m_universalString :
			m_utf8String != null ? m_utf8String :
			m_bmpString != null ? m_bmpString :
			null;
	}

	public String toString ()
	{
		StringBuffer sb = new StringBuffer ();

		sb.append ("\nDirectoryString: ");
		// If every field is null, nothing follows the label, so the result is just the newline and
		// the label.
		if (m_teletexString != null)
		{
			sb.append (m_teletexString.toString());
		}
		else if (m_printableString != null)
		{
			sb.append (m_printableString.toString());
		}
		else if (m_universalString != null)
		{
			sb.append (m_universalString.toString());
		}
		else if (m_utf8String != null)
		{
			sb.append (m_utf8String.toString());
		}
		else if (m_bmpString != null)
		{
			sb.append (m_bmpString.toString());
		}

		return sb.toString();
	}
}
