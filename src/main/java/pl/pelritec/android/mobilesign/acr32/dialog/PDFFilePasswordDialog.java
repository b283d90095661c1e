/*
 * Asks for a PDF password in an AlertDialog with a masked text field and hands the typed value, as
 * bytes, to a listener. The lock flag selects one of two title and message pairs: the set-password
 * strings when true, the plain PDF-password strings otherwise. The flag, the typed text and the
 * cursor position are written to the saved state. They are restored when the dialog is rebuilt. OK
 * reports approval, while No, back or an outside touch report cancellation.
 */
package pl.pelritec.android.mobilesign.acr32.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import org.apache.commons.lang3.StringUtils;

import pl.pelritec.android.mobilesign.acr32.R;
import pl.pelritec.android.mobilesign.acr32.sign.SignActivity;

/**
 * Dialog fragment used during setting password and signing PDFs.
 */
public class PDFFilePasswordDialog extends DialogFragment {

    private static final String STATE_PASS = "passwordEntered";
    private static final String STATE_CURSOR_POSITION = "cursorPosition";
    private static final String STATE_LOCK = "lock";
    /**
     * Fixed at construction; after framework recreation it comes from SignActivity.INSTANCE
     * through the no-arg constructor.
     */
    private final PDFFilePasswordDialogListener listener;
    private EditText passwordEditText;
    /**
     * Only chooses the wording; the no-arg constructor leaves it false, so the saved copy under
     * STATE_LOCK is what keeps a rebuilt dialog's wording.
     */
    private boolean lock;

    /**
     * This is no-arg constructor used by android framework . Don't call it.
     */
    public PDFFilePasswordDialog() {
        listener = SignActivity.INSTANCE;
    }

    private PDFFilePasswordDialog(PDFFilePasswordDialogListener listener, boolean lock) {
        this.listener = listener;
        this.lock = lock;
    }

    public static PDFFilePasswordDialog newInstance(PDFFilePasswordDialogListener listener, boolean lock) {
        return new PDFFilePasswordDialog(listener, lock);
    }

    /**
     * Creates dialog instance.
     *
     * @param savedInstanceState
     * @return created dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Must run before the title is chosen below, since the title depends on it.
            lock = savedInstanceState.getBoolean(STATE_LOCK);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        this.passwordEditText = new EditText(getActivity());
        // The EditText keeps its text in its own view state too, alongside the explicit STATE_PASS
        // copy.
        passwordEditText.setFreezesText(true);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        alert.setView(this.passwordEditText);

        if (lock) {
            alert.setTitle(R.string.SignSetPDFPasswordDialog_title);
            alert.setMessage(R.string.SignSetPDFPasswordDialog_message);
        } else {
            alert.setTitle(R.string.SignPDFPasswordDialog_title);
            alert.setMessage(R.string.SignPDFPasswordDialog_message);
        }

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String pdfPassword = passwordEditText.getText().toString();
                // getBytes() encodes with the platform default charset, and an empty field gives a
                // zero-length array. Unlike the negative button, no dismiss() is called here; the
                // AlertDialog closes itself after a button click.
                listener.onPDFFilePasswordApproved(PDFFilePasswordDialog.this, pdfPassword.getBytes());
            }
        });

        alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Explicit callback, because dismiss() does not route through onCancel.
                dismiss();
                listener.onPDFFilePasswordCanceled(PDFFilePasswordDialog.this);
            }
        });

        if (savedInstanceState != null) {
            String pass = savedInstanceState.getString(STATE_PASS);
            // StringUtils.length returns 0 for null, so a missing key and an empty string are both
            // skipped.
            if (StringUtils.length(pass) > 0) {
                passwordEditText.setText(pass);
                // Restores the cursor saved from getSelectionEnd; for example 3 places it after
                // the third character.
                passwordEditText.setSelection(savedInstanceState.getInt(STATE_CURSOR_POSITION));
            }
        }

        return alert.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onPDFFilePasswordCanceled(PDFFilePasswordDialog.this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved first so the rebuilt dialog picks the same title pair.
        outState.putBoolean(STATE_LOCK, lock);
        outState.putString(STATE_PASS, passwordEditText.getText().toString());
        outState.putInt(STATE_CURSOR_POSITION, passwordEditText.getSelectionEnd());
    }

    /**
     * This interface must be implemented by activities that contain this dialog.
     *
     */
    public interface PDFFilePasswordDialogListener {

        /**
         * Called when PDF password is approved by a user.
         *
         * @param dialog
         * @param password
         */
        public void onPDFFilePasswordApproved(DialogFragment dialog, byte[] password);

        /**
         * Called when a user decided to cancel entreing PDF password.
         *
         * @param dialog
         */
        public void onPDFFilePasswordCanceled(DialogFragment dialog);
    }
}
