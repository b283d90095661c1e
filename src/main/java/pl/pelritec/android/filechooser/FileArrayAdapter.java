/*
 * Shows file chooser Option entries as rows with an icon, a name and a detail text, all taken from
 * the Option. getView reuses a recycled row when one is given, otherwise it inflates the layout id
 * passed to the constructor. It then finds the three child views by fixed ids. The entry passed to
 * setSelected is drawn highlighted.
 */
package pl.pelritec.android.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FileArrayAdapter extends ArrayAdapter<Option> {
	
	private Context context;
	private int layoutResId;
	private Option selected;
	
	public FileArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		layoutResId = textViewResourceId;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v==null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutResId, null);
		}
		Option o = getItem(position);
		if(o!=null) {
			ImageView image = (ImageView) v.findViewById(R.id.ImageView01);
			TextView name = (TextView) v.findViewById(R.id.TextView01);
			TextView data = (TextView) v.findViewById(R.id.TextView02);
			
			if(image != null) image.setImageDrawable(o.getDrawable());
			if(name != null) name.setText(o.getName());
			if(data != null) data.setText(o.getData());
			
			// The selected row gets primary text on dark grey. Every other row is reset to
			// secondary text on black, which a recycled row needs so that an old highlight does
			// not linger.
			if(o.equals(selected)) {
				name.setTextColor(v.getResources().getColor(android.R.color.primary_text_dark));
				data.setTextColor(v.getResources().getColor(android.R.color.primary_text_dark));
				v.setBackgroundColor(v.getResources().getColor(android.R.color.darker_gray));
			} else {
				name.setTextColor(v.getResources().getColor(android.R.color.secondary_text_dark));
				data.setTextColor(v.getResources().getColor(android.R.color.secondary_text_dark));
				v.setBackgroundColor(v.getResources().getColor(android.R.color.black));
			}
		}
		return v;
	}
	
	/**
	 * Only stores the entry; rows change colour the next time getView runs for them.
	 */
	public void setSelected(Option selected) {
		this.selected = selected;
	}
}
