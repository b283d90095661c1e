/*
 * Shows each CertificateEntry as one list row, with the subject and issuer friendly names and the
 * validity range of its X509 certificate, inflated from the layout id passed to the constructor.
 * getView reuses recycled rows and marks the row whose entry equals the one given to setSelected.
 * setSelected only stores the entry, so the rows change only when the list redraws.
 */
package pl.pelritec.android.cryptoapi.cert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.R;
import pl.pelritec.android.cryptoapi.pkcs11.CertificateEntry;
import pl.pelritec.android.cryptoapi.util.cert.CertificateInfoUtil;

public class CertificateListAdapter extends ArrayAdapter<CertificateEntry>
{
	private static final Logger log = LoggerFactory.getLogger(CertificateListAdapter.class.getSimpleName());
	
	/**
	 * Resolved once in the constructor from platform color resources, so getView only applies
	 * stored ints.
	 */
	private final int textSelectedColor, textUnselectedColor, backgroundSelectedColor, backgroundUnselectedColor;
	
	private final Context context;
	private final int layoutResourceId;
	/**
	 * Null until setSelected is called; each row's entry is compared to it with equals in getView.
	 */
	private CertificateEntry selected;
	/**
	 * Renders dates as two-digit day, two-digit month and four-digit year joined by dashes.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
	
	public CertificateListAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
		log.debug("CertificateListAdapter()");
		this.context = context;
		// The same id is passed to ArrayAdapter and kept here because getView inflates rows
		// itself.
		this.layoutResourceId = textViewResourceId;
		
		textSelectedColor		 = context.getResources().getColor(android.R.color.primary_text_light);
		textUnselectedColor		 = context.getResources().getColor(android.R.color.primary_text_dark);
		backgroundSelectedColor	 = context.getResources().getColor(android.R.color.background_light);
		backgroundUnselectedColor= context.getResources().getColor(android.R.color.transparent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		log.debug("getView()");
		View				view;
		CheckBox 			cbSelected;
		TextView 			subjectTextView;
		TextView 			subjectValueTextView;
		TextView 			issuerTextView;
		TextView 			issuerValueTextView;
		TextView 			expirationDateTextView;
		TextView			expirationDateValueTextView;
		CertificateEntry	certificateEntry;
		X509Certificate 	certificate;
		Date 				notBefore;
		Date 				notAfter;
		
		// Android passes a previously returned row as convertView when one can be reused; only
		// when there is none is a new row inflated.
		view = convertView;
		if(view == null)
		{
			// first time
			LayoutInflater vi;
			vi 		= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view 	= vi.inflate(layoutResourceId, null);
		}
		
		// If the item is null the row is returned as it is, so a recycled row keeps its previous
		// entry's text.
		certificateEntry = getItem(position);
		if(certificateEntry != null)
		{
			// Every label below is read from this certificate, so the entry must hold a non-null
			// certificate.
			certificate = certificateEntry.getCertificate();
			
			// controls
			cbSelected 					= (CheckBox)view.findViewById(R.id.checkBox);
			subjectTextView 			= (TextView)view.findViewById(R.id.SubjectTextView);
			subjectValueTextView 		= (TextView)view.findViewById(R.id.SubjectValueTextView);
			subjectValueTextView.setText(CertificateInfoUtil.getSubjectFriendlyName(certificate));
			issuerTextView 				= (TextView)view.findViewById(R.id.IssuerTextView);
			issuerValueTextView 		= (TextView)view.findViewById(R.id.IssuerValueTextView);
			issuerValueTextView.setText(CertificateInfoUtil.getIssuerFriendlyName(certificate));
			notBefore = certificate.getNotBefore();
			notAfter = certificate.getNotAfter();
			expirationDateTextView 		= (TextView)view.findViewById(R.id.ExpirationDateTextView);
			expirationDateValueTextView	= (TextView)view.findViewById(R.id.ExpirationDateValueTextView);
			// Both ends of the validity period are shown, notBefore first, joined by " - ".
			expirationDateValueTextView.setText(String.format("%s - %s", dateFormat.format(notBefore), dateFormat.format(notAfter)));
			
			// check if selected
			if(certificateEntry.equals(selected))
				cbSelected.setChecked(true);
			else
			{
				cbSelected.setChecked(false);
				subjectTextView.setTextColor(textUnselectedColor);
				subjectValueTextView.setTextColor(textUnselectedColor);
				issuerTextView.setTextColor(textUnselectedColor);
				issuerValueTextView.setTextColor(textUnselectedColor);
				expirationDateTextView.setTextColor(textUnselectedColor);
				expirationDateValueTextView.setTextColor(textUnselectedColor);
			}
		}
		
		return view;
	}

	/**
	 * Only stores the reference; rows show the new selection after the list redraws and getView
	 * runs again.
	 */
	public void setSelected(CertificateEntry selected)
	{
		this.selected = selected;
	}
	
}
