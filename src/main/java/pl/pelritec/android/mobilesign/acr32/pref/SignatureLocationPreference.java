/*
 * Shows a spinner of every SignatureLocation value in a dialog and saves the chosen one as a
 * string. Picking an item closes the dialog, so it has no OK or Cancel buttons. onBindDialogView
 * fills the spinner, preselects the stored value and sets firstSelection. onItemSelected then
 * skips the event from that preselection and saves the next pick. Preferences reads the value back
 * and uses B12 when it is not a location name.
 */
package pl.pelritec.android.mobilesign.acr32.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.mobilesign.acr32.R;

/**
 * DialogPreference do wybrania lokalizacji wizualizacji podpisu
 */
public class SignatureLocationPreference extends DialogPreference implements AdapterView.OnItemSelectedListener {

	private static final Logger log = LoggerFactory.getLogger(SignatureLocationPreference.class.getSimpleName());
	
	/**
	 * This flag is true while the next selection event comes from the spinner's own preselection
	 * rather than the user.
	 */
	private boolean firstSelection = true;

	public SignatureLocationPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDialogLayoutResource(R.layout.signature_location);
	}

	public SignatureLocationPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// Passing null text removes both buttons; picking an item is the only way to choose.
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
	}

	@Override
	protected void onBindDialogView(View view) {

		List<String> locationValues = new ArrayList<String>();
		for (SignatureLocation value : SignatureLocation.values()) {
			locationValues.add(value.toString());
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, locationValues);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner locationSpinner = (Spinner) view.findViewById(R.id.SignatureLocationSpinner);
		locationSpinner.setAdapter(adapter);
		locationSpinner.setOnItemSelectedListener(this);

		// B12 is used when nothing is stored yet. A stored value outside the list gives indexOf
		// -1, so the spinner stays on its first item.
		String selected = getPersistedString(SignatureLocation.B12.toString());
		int selectedIndex = locationValues.indexOf(selected);
		if (selectedIndex != -1) {
			locationSpinner.setSelection(selectedIndex);
		}

		// The flag is reset because each dialog opening binds a new spinner, which reports its
		// preset item once.
		firstSelection = true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// This skips the spinner's report of its preset item, so opening the dialog neither saves
		// a value nor closes it.
		if (firstSelection) {
			firstSelection = false;
			return;
		}

		String selected = (String) parent.getItemAtPosition(position);

		log.debug("Selected signature location: " + selected);
		// The item's toString text is saved, which is the same text the list was built from.
		persistString(selected);

		getDialog().dismiss();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Preferences falls back to B12 when the stored text is not a location name.
		persistString(null);
	}

}
