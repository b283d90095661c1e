/*
 * Shows a dialog that lists certificate entries in a single-choice list and reports the user's
 * choice to a listener. The list is copied in at creation and shown through a
 * CertificateListAdapter. It is written to the saved state together with the checked row, so both
 * survive recreation. Approve stays disabled until a row is clicked, so it only fires after a
 * choice. The Cancel button, back or an outside touch report cancellation instead.
 */
package pl.pelritec.android.mobilesign.acr32.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.cert.CertificateListAdapter;
import pl.pelritec.android.cryptoapi.pkcs11.CertificateEntry;
import pl.pelritec.android.mobilesign.acr32.R;
import pl.pelritec.android.mobilesign.acr32.sign.SignActivity;

public class CertificateSelectionDialog extends DialogFragment {

    private static final Logger log = LoggerFactory.getLogger(CertificateSelectionDialog.class.getSimpleName());

    /**
     * Bundle keys written by onSaveInstanceState and read by onCreateView and onActivityCreated,
     * so each pair must stay identical.
     */
    private final String STATE_CERTIFICATE_LIST = "certificateList";
    private final String STATE_CERTIFICATE_SELECTED_INDEX = "certificateSelectedIndex";
    /**
     * Fixed at construction: either passed to newInstance, or read from SignActivity.INSTANCE when
     * the framework recreates the fragment.
     */
    private final CertificateSelectionDialogListener listener;
    /**
     * Declared as ArrayList so it can go into the Bundle as a Serializable; after framework
     * recreation it stays null until onCreateView reads it back.
     */
    private ArrayList<CertificateEntry> certificates;

    private Button approveButton;
    private ListView certificateListView;
    /**
     * Set by a row click or by the restored index, and read by the approve handler.
     */
    private CertificateEntry selectedCertificate;

    /**
     * This is no-arg constructor used by android framework . Don't call it.
     */
    public CertificateSelectionDialog() {
        // The framework recreates fragments through this constructor and cannot pass a listener,
        // so it is taken from the static SignActivity.INSTANCE field.
        listener = SignActivity.INSTANCE;
    }

    private CertificateSelectionDialog(CertificateSelectionDialogListener listener, List<CertificateEntry> certificates) {
        log.trace("CertificateSelectionDialog()");
        this.listener = listener;
        // Copies the caller's list so later changes to it do not reach the dialog; null or empty
        // input leaves an empty list.
        this.certificates = new ArrayList<CertificateEntry>();
        if (certificates != null && !certificates.isEmpty()) {
            this.certificates.addAll(certificates);
        }
    }

    public static CertificateSelectionDialog newInstance(CertificateSelectionDialogListener listener, List<CertificateEntry> certificates) {
        log.trace("newInstance()");
        return new CertificateSelectionDialog(listener, certificates);
    }

    /**
     * Create dialog view.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return Dialog view.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // After recreation the saved list replaces whatever the constructor set.
            certificates = (ArrayList<CertificateEntry>) savedInstanceState.getSerializable(STATE_CERTIFICATE_LIST);
        }

        View view = inflater.inflate(R.layout.certificate_selection_dialog, container, false);

        final CertificateListAdapter certificateListAdapter = new CertificateListAdapter(getActivity(), R.layout.certificate_list);
        certificateListAdapter.addAll(certificates);

        approveButton = (Button) view.findViewById(R.id.CertificateSelectionApproveButton);
        // Stays disabled until onItemClick or onActivityCreated picks a row, so approve cannot run
        // before a choice exists.
        approveButton.setEnabled(false);
        approveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onCertificateSelectionApproved(CertificateSelectionDialog.this, selectedCertificate);
                dismiss();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.CertificateSelectionCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismiss() alone does not invoke onCancel, so the listener is told here
                // explicitly; back or an outside touch go through onCancel instead.
                dismiss();
                listener.onCertificateSelectionCanceled(CertificateSelectionDialog.this);
            }
        });

        certificateListView = (ListView) view.findViewById(R.id.CertificateListView);
        certificateListView.setAdapter(certificateListAdapter);
        // Single choice mode makes the clicked row the checked item, which onSaveInstanceState
        // later stores by position.
        certificateListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        certificateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCertificate = certificateListAdapter.getItem(position);
                // Tells the adapter which entry is chosen, in addition to keeping it in the field.
                certificateListAdapter.setSelected(selectedCertificate);
                approveButton.setEnabled(true);
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.CertificateSelectionDialog_title);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCertificateSelectionCanceled(CertificateSelectionDialog.this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // -1 means no saved choice; getCheckedItemPosition stores -1 when nothing was checked, so
        // the restore below is skipped.
        int indexSelected = -1;

        if (savedInstanceState != null) {
            indexSelected = savedInstanceState.getInt(STATE_CERTIFICATE_SELECTED_INDEX);
        }

        if (indexSelected >= 0) {
            // onActivityCreated runs after onCreateView, so the list view, its adapter and the
            // approve button already exist here.
            selectedCertificate = (CertificateEntry) certificateListView.getAdapter().getItem(indexSelected);
            ((CertificateListAdapter) certificateListView.getAdapter()).setSelected(selectedCertificate);
            approveButton.setEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the row index, not the entry: with the third row clicked this stores 2, which
        // onActivityCreated maps back through the adapter.
        outState.putInt(STATE_CERTIFICATE_SELECTED_INDEX, certificateListView.getCheckedItemPosition());
        outState.putSerializable(STATE_CERTIFICATE_LIST, certificates);
    }

    /**
     * This interface must be implemented by activities that contain this
     * dialog.
     *
     */
    public interface CertificateSelectionDialogListener {

        public void onCertificateSelectionApproved(DialogFragment dialog, CertificateEntry entry);

        public void onCertificateSelectionCanceled(DialogFragment dialog);
    }
}
