/*
 * Asks the user for a keystore secret in an AlertDialog with a single password field and hands the
 * typed characters to a listener. The keystore type picks the title, the message and the keyboard:
 * a numeric PIN field for CRYPTO_CARD_STORE, a text password field otherwise. The type, the typed
 * text and the cursor position go into the saved state. They are put back when the dialog is
 * rebuilt. OK reports approval, while No, back or an outside touch report cancellation.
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
import pl.pelritec.android.mobilesign.acr32.pref.KeyStoreType;
import pl.pelritec.android.mobilesign.acr32.sign.SignActivity;

public class KeyStorePasswordDialog extends DialogFragment {

    /**
     * Bundle keys shared by onSaveInstanceState and onCreateDialog; the two must use the same
     * strings.
     */
    private final String STATE_TEXT = "charactersEnteredInDialog";
    private final String STATE_CURSOR_POSITION = "cursorPosition";
    private final String STATTE_KEYSTORE_TYPE = "keystoreType";
    /**
     * Fixed at construction; the no-arg constructor takes it from SignActivity.INSTANCE because
     * the framework cannot pass arguments.
     */
    private final KeyStorePasswordDialogListener listener;
    private EditText passwordEditText;
    /**
     * Set by newInstance or restored by name from the Bundle; onSaveInstanceState calls name() on
     * it, so it must be set before state is saved.
     */
    private KeyStoreType keyStoreType;

    /**
     * This is no-arg constructor used by android framework . Don't call it.
     */
    public KeyStorePasswordDialog() {
        listener = SignActivity.INSTANCE;
    }

    private KeyStorePasswordDialog(KeyStorePasswordDialogListener listener, KeyStoreType keyStoreType) {
        this.listener = listener;
        this.keyStoreType = keyStoreType;
    }

    public static KeyStorePasswordDialog newInstance(KeyStorePasswordDialogListener listener, KeyStoreType keyStoreType) {
        return new KeyStorePasswordDialog(listener, keyStoreType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // valueOf reverses the name() stored in onSaveInstanceState, so the saved string must
            // match a constant exactly.
            keyStoreType = KeyStoreType.valueOf(savedInstanceState.getString(STATTE_KEYSTORE_TYPE));
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        this.passwordEditText = new EditText(getActivity());
        alert.setView(this.passwordEditText);

        if (keyStoreType == KeyStoreType.CRYPTO_CARD_STORE) {
            alert.setTitle(R.string.SignEnterCryptoCardPinDialog_title);
            alert.setMessage(R.string.SignEnterCryptoCardPinDialog_message);
            // Number class with the password variation gives a digit keypad with masked input.
            passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            alert.setTitle(R.string.SignEnterFileKeyStorePasswordDialog_title);
            alert.setMessage(R.string.SignEnterFileKeyStorePasswordDialog_message);
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The dialog is dismissed before the text is read; dismissAllowingStateLoss lets
                // this run even after the activity state was saved.
                dismissAllowingStateLoss();
                final String keyStorePassword = passwordEditText.getText().toString();
                // An empty field yields an empty char array, which is still reported as approval,
                // not as cancel.
                listener.onKeyStorePasswordApproved(KeyStorePasswordDialog.this, keyStorePassword.toCharArray());
            }
        });

        alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Called explicitly because dismiss() does not route through onCancel.
                dismiss();
                listener.onKeyStorePasswordCanceled(KeyStorePasswordDialog.this);
            }
        });

        // StringUtils.length counts a missing key (null) as 0, so absent or empty text is skipped
        // and the cursor is only set when there is text to place it in.
        if (savedInstanceState != null && StringUtils.length(savedInstanceState.getString(STATE_TEXT)) > 0) {
            passwordEditText.setText(savedInstanceState.getString(STATE_TEXT));
            passwordEditText.setSelection(savedInstanceState.getInt(STATE_CURSOR_POSITION));
        }

        return alert.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onKeyStorePasswordCanceled(KeyStorePasswordDialog.this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TEXT, passwordEditText.getText().toString());
        // The selection end serves as the cursor: a saved 4 puts the cursor after the fourth
        // character when setSelection restores it.
        outState.putInt(STATE_CURSOR_POSITION, passwordEditText.getSelectionEnd());
        outState.putString(STATTE_KEYSTORE_TYPE, keyStoreType.name());
    }

    /**
     * This interface must be implemented by activities that contain this
     * dialog.
     *
     */
    public interface KeyStorePasswordDialogListener {

        public void onKeyStorePasswordApproved(DialogFragment dialog, char[] password);

        public void onKeyStorePasswordCanceled(DialogFragment dialog);
    }
}
