/*
 * Drives the sign screen under Robolectric with real preferences, a PKCS#12 key store copied into
 * external storage, and generated text and PDF files. Each test opens the screen, through a share
 * intent or the file chooser, and works through the screen's dialogs: Sign, the key store
 * password, certificate choice, and the PDF password when protection is on. Results are read from
 * toasts and from text views such as the signature count. Background work is awaited by waitFor,
 * which polls while idling the main looper. Preferences set before open decide signature type, key
 * store type and PDF protection, and the controller field lets teardown close the screen.
 */
package pl.pelritec.android.mobilesign.acr32.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.pelritec.TestPki;
import pl.pelritec.android.cryptoapi.pdf.PDFUtil;
import pl.pelritec.android.filechooser.FileChooserActivity;
import pl.pelritec.android.mobilesign.acr32.AppTestBase;
import pl.pelritec.android.mobilesign.acr32.R;
import pl.pelritec.android.mobilesign.acr32.pref.Preferences;

/** The sign screen's jobs with a PKCS#12 file key store, through the screen's own dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SignActivityTest extends AppTestBase {

	/**
	 * Root for every file the tests write or sign.
	 */
	private final File root = Environment.getExternalStorageDirectory();
	private File keyStore;
	/**
	 * Set when a screen is built. Teardown uses it and skips the close while it is still null.
	 */
	private ActivityController<SignActivity> controller;

	/** Leaving the screen closes its key store (and the card's sessions, ending their login). */
	@After
	public void close() {
		if (controller != null) {
			// Lifecycle calls run in order; destroy is what closes the screen's key store.
			controller.pause().stop().destroy();
		}
	}

	@Before
	public void keyStore() throws Exception {
		keyStore = new File(root, "keys/signer.p12");
		// A fresh copy for each test, because some tests delete or overwrite the file.
		FileUtils.copyFile(TestPki.get("signer").p12, keyStore);
		// The signer's CA stands in the trust stores, as the signature policy asks for the full path.
		TestPki.addCaToStores();
		// Preference defaults are loaded first, then the key store path is set over them.
		PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.preferences, false);
		set(Preferences.KEY_STORE_PATH_KEY, keyStore.getAbsolutePath());
	}

	/**
	 * Booleans are stored as booleans and any other value is cast to String, so other types fail
	 * with ClassCastException. commit writes at once, so the screen reads the new value.
	 */
	static void set(String key, Object value) {
		android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 1500 rounds with 20 ms sleeps, about 30 seconds plus looper work. Each round
		// runs pending main-thread tasks, so results posted from background threads arrive.
		for (int i = 0; i < 1500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The condition is checked once more after the loop. On a timeout, the failure shows the
		// latest toast, which often holds the error.
		assertTrue("timed out; last message: " + ShadowToast.getTextOfLatestToast(), done.call());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens a file in the sign screen as another app shares it (ACTION_SEND). */
	SignActivity open(final File file) throws Exception {
		// The file goes in as a file Uri in EXTRA_STREAM, the way a sharing app sends it.
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		controller = Robolectric.buildActivity(SignActivity.class, send).setup();
		final SignActivity sign = controller.get();
		// The screen loads the file asynchronously, so the test waits until the name shows and
		// Sign is enabled.
		waitFor(() -> text(sign, R.id.SignSelectFileToEditText).equals(file.getName()));
		assertTrue(sign.findViewById(R.id.SignButton).isEnabled());
		return sign;
	}

	static DialogFragment dialog(final Activity activity, final String tag) throws Exception {
		// The screen adds its dialogs as fragments under a tag, so the test waits for that tag to
		// appear.
		waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Depth-first search that returns the first EditText found, or null if there is none.
	 */
	static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void answer(Activity activity, String tag, String password) throws Exception {
		AlertDialog alert = (AlertDialog) dialog(activity, tag).getDialog();
		// The first EditText in the dialog's view is taken as the password field.
		editText(alert.getWindow().getDecorView()).setText(password);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the positive click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void chooseFirstCertificate(Activity activity) throws Exception {
		View view = dialog(activity, "CertificateSelectionDialog").getView();
		((ListView) view.findViewById(R.id.CertificateListView)).performItemClick(null, 0, 0);
		view.findViewById(R.id.CertificateSelectionApproveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs with the file key store: password, certificate, then the PDF password when asked. */
	static String signWithFileKeyStore(SignActivity sign, String password, String pdfPassword) throws Exception {
		// Reset so that the toast awaited at the end comes from this run.
		ShadowToast.reset();
		sign.findViewById(R.id.SignButton).performClick();
		answer(sign, "KeyStorePasswordDialog", password);
		// Only "secret" leads on to certificate choice; any other password is expected to end with
		// a toast alone.
		if (password.equals("secret")) {
			chooseFirstCertificate(sign);
			if (pdfPassword != null) {
				answer(sign, "PDFFilePasswordDialog", pdfPassword);
			}
		}
		// Every outcome, success or failure, is taken to end in a toast, whose text is returned.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static void waitForSignatures(final SignActivity sign, final int count) throws Exception {
		// The count text must equal the number in decimal, for example 2 gives "2".
		waitFor(() -> text(sign, R.id.SignNumberOfSignaturesValueTextView).equals(String.valueOf(count)));
	}

	/** Taken again after deinitialize, the manager sets the providers up again and reads the key store. */
	@Test
	public void certificateManagerTakenAgainAfterDeinitializeReadsTheKeyStore() throws Exception {
		// The instance is deinitialized, then taken again.
		CertificateManager.getInstance(RuntimeEnvironment.getApplication()).deinitialize();
		CertificateManager manager = CertificateManager.getInstance(RuntimeEnvironment.getApplication());
		try {
			assertNotNull(Security.getProvider("IAIK"));
			assertFalse(manager.getCertificates(keyStore.getAbsolutePath()).isEmpty());
		} finally {
			// Deinitialized once more so the manager's state does not carry into other tests.
			manager.deinitialize();
		}
	}

	@Test
	public void signsATextFileDetachedThenAddsASecondSignature() throws Exception {
		File data = new File(root, "doc.txt");
		FileUtils.writeStringToFile(data, "document to sign", "UTF-8");
		SignActivity sign = open(data);
		assertEquals(sign.getString(R.string.no), text(sign, R.id.SignFileIsSignedValueTextView));

		String message = signWithFileKeyStore(sign, "secret", null);
		// The detached signature is written next to the data with ".sig" added to the name.
		File signature = new File(root, "doc.txt.sig");
		assertEquals(sign.getString(R.string.SignMessage_SignatureSuccessfullyGenerated, signature.getAbsolutePath()), message);
		waitForSignatures(sign, 1);
		assertEquals(sign.getString(R.string.SignSignatureTypeCAdESExplicit), text(sign, R.id.SignSignatureTypeValueTextView));
		assertFalse("detached: the data stays outside the signature",
				new String(FileUtils.readFileToByteArray(signature), "ISO-8859-1").contains("document to sign"));

		// A second signing of the same file must raise the count shown to 2.
		signWithFileKeyStore(sign, "secret", null);
		waitForSignatures(sign, 2);
	}

	@Test
	public void signsEnvelopedWhenThePreferencesSaySo() throws Exception {
		set(Preferences.SIGN_TYPE_KEY, "IMPLICIT");
		// IMPLICIT was set before the screen opens, so the screen shows the implicit (enveloped)
		// type.
		File data = new File(root, "note.txt");
		FileUtils.writeStringToFile(data, "enveloped content", "UTF-8");
		SignActivity sign = open(data);
		assertEquals(sign.getString(R.string.SignSignatureTypeCAdESImplicit), text(sign, R.id.SignSignatureTypeValueTextView));
		signWithFileKeyStore(sign, "secret", null);
		waitForSignatures(sign, 1);
		// In the enveloped form, the data is inside the signature file.
		assertTrue(new String(FileUtils.readFileToByteArray(new File(root, "note.txt.sig")), "ISO-8859-1")
				.contains("enveloped content"));
	}

	/**
	 * Writes a one-page PDF with a single paragraph, using the com.lowagie PDF classes.
	 */
	static File pdf(File file) throws Exception {
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		document.add(new Paragraph("PDF to sign"));
		document.close();
		return file;
	}

	@Test
	public void signsAPdfAsPadesWithAVisibleStampThenASecondSignature() throws Exception {
		File file = pdf(new File(root, "contract.pdf"));
		SignActivity sign = open(file);
		assertEquals(sign.getString(R.string.SignSignatureTypePAdES), text(sign, R.id.SignSignatureTypeValueTextView));

		signWithFileKeyStore(sign, "secret", null);
		waitForSignatures(sign, 1);
		signWithFileKeyStore(sign, "secret", null);
		waitForSignatures(sign, 2);

		// Both signatures land in the PDF itself as signature fields.
		AcroFields fields = new PdfReader(file.getAbsolutePath()).getAcroFields();
		assertEquals(2, fields.getSignatureNames().size());
		// getFieldPositions gives page, then lower-left x and y, then upper-right x and y of the
		// field.
		float[] stamp = fields.getFieldPositions((String) fields.getSignatureNames().get(0));
		// Page 1, at B12 (the default location): x 300, y 760 - 11 * 60 = 100, 240 x 60.
		assertEquals(1f, stamp[0], 0f);
		assertEquals(300f, stamp[1], 0.5f);
		assertEquals(100f, stamp[2], 0.5f);
		// The upper-right corner is the lower-left one plus the size: 300 + 240 = 540 and 100 + 60
		// = 160.
		assertEquals(540f, stamp[3], 0.5f);
		assertEquals(160f, stamp[4], 0.5f);
		// The PAdES form writes no separate .sig file.
		assertFalse(new File(root, "contract.pdf.sig").exists());
	}

	@Test
	public void protectsAPdfWithThePasswordSetInTheDialog() throws Exception {
		set(Preferences.SIGN_SET_PADES_PASSWORD_KEY, true);
		// With protection switched on before opening, the PDF password dialog follows certificate
		// choice, and its answer becomes the document's password.
		File file = pdf(new File(root, "secret.pdf"));
		SignActivity sign = open(file);
		signWithFileKeyStore(sign, "secret", "pdf-owner");
		waitForSignatures(sign, 1);
		// The PDF is changed in place, so the same file is now encrypted.
		assertTrue(PDFUtil.isEncrypted(file));
		assertEquals(sign.getString(R.string.yes), text(sign, R.id.SignFileIsPasswordProtectedValueTextView));
	}

	/** The password set for one PDF is not put on the next PDF signed with protection off. */
	@Test
	public void aPdfSignedAfterAProtectedOneGetsNoPassword() throws Exception {
		set(Preferences.SIGN_SET_PADES_PASSWORD_KEY, true);
		final SignActivity sign = open(pdf(new File(root, "secret.pdf")));
		signWithFileKeyStore(sign, "secret", "pdf-owner");
		waitForSignatures(sign, 1);

		// Protection turned off in the settings, then another PDF picked in the same sign screen.
		controller.pause().stop();
		set(Preferences.SIGN_SET_PADES_PASSWORD_KEY, false);
		File plain = pdf(new File(root, "plain.pdf"));
		// The second file is picked through the chooser result, as in
		// aFilePickedInTheChooserOpensInTheSignScreen.
		sign.findViewById(R.id.SignSelectFileToButton).performClick();
		Intent chooser = shadowOf(sign).getNextStartedActivityForResult().intent;
		shadowOf(sign).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plain)));
		controller.restart().resume();
		waitFor(() -> text(sign, R.id.SignSelectFileToEditText).equals("plain.pdf"));

		signWithFileKeyStore(sign, "secret", null);
		// The count is 1 again because it belongs to the newly picked file.
		waitForSignatures(sign, 1);
		assertFalse(PDFUtil.isEncrypted(plain));
	}

	@Test
	public void keyStoreProblemsGiveTheirMessages() throws Exception {
		File data = new File(root, "doc.txt");
		FileUtils.writeStringToFile(data, "data", "UTF-8");
		SignActivity sign = open(data);
		// A wrong password still yields a toast, but no signature file.
		String wrongPassword = signWithFileKeyStore(sign, "wrong", null);
		assertNotNull(wrongPassword);
		assertFalse(new File(root, "doc.txt.sig").exists());

		FileUtils.forceDelete(keyStore);
		ShadowToast.reset();
		// With the key store file gone, the message appears straight after the click, with no
		// dialog and no waiting.
		sign.findViewById(R.id.SignButton).performClick();
		assertEquals(sign.getString(R.string.SignException_FileKeyStoreNotExists), ShadowToast.getTextOfLatestToast());

		set(Preferences.KEY_STORE_PATH_KEY, "");
		// With an empty path a different message appears, and no password dialog is opened.
		ShadowToast.reset();
		sign.findViewById(R.id.SignButton).performClick();
		// showedToast matches any toast shown since the reset, not only the latest one.
		assertTrue(ShadowToast.showedToast(sign.getString(R.string.SignException_FileKeyStorePathNotSet)));
		assertNull(sign.getFragmentManager().findFragmentByTag("KeyStorePasswordDialog"));
	}

	/** A PKCS#12 file in the legacy format (3DES key, RC2-40 certificates) that older tools and CAs write. */
	@Test
	public void signsATextFileAndAPdfWithALegacyPkcs12File() throws Exception {
		// Overwrites the key store with a legacy-format export of the same key and certificate,
		// under the password "secret".
		TestPki.openssl("pkcs12", "-export", "-legacy", "-inkey", "signer.key", "-in", "signer.pem", "-passout", "pass:secret",
				"-out", keyStore.getAbsolutePath());
		File data = new File(root, "legacy.txt");
		FileUtils.writeStringToFile(data, "data", "UTF-8");
		SignActivity sign = open(data);
		assertNotNull(signWithFileKeyStore(sign, "wrong", null));
		assertFalse(new File(root, "legacy.txt.sig").exists());
		signWithFileKeyStore(sign, "secret", null);
		waitForSignatures(sign, 1);
		// The first screen is closed here, because open replaces the controller and teardown
		// closes only the last screen.
		controller.pause().stop().destroy();

		File file = pdf(new File(root, "legacy.pdf"));
		sign = open(file);
		signWithFileKeyStore(sign, "secret", null);
		waitForSignatures(sign, 1);
	}

	@Test
	public void aFilePickedInTheChooserOpensInTheSignScreen() throws Exception {
		File data = new File(root, "picked.txt");
		FileUtils.writeStringToFile(data, "data", "UTF-8");
		// Built without an intent, so the screen starts with no file.
		controller = Robolectric.buildActivity(SignActivity.class).setup();
		final SignActivity sign = controller.get();
		sign.findViewById(R.id.SignSelectFileToButton).performClick();
		Intent chooser = shadowOf(sign).getNextStartedActivityForResult().intent;
		assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());

		// Below target 31 the result arrives while the screen is stopped, before it starts again.
		controller.pause().stop();
		shadowOf(sign).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(data)));
		controller.restart().resume();
		waitFor(() -> text(sign, R.id.SignSelectFileToEditText).equals("picked.txt"));
	}

	@Test
	public void verifyButtonSendsTheFileAndSignatureToTheVerifyingApp() throws Exception {
		File data = new File(root, "doc.txt");
		FileUtils.writeStringToFile(data, "document", "UTF-8");
		SignActivity sign = open(data);
		signWithFileKeyStore(sign, "secret", null);
		waitForSignatures(sign, 1);

		ShadowToast.reset();
		sign.findViewById(R.id.SignVerifyButton).performClick();
		// No verifying app is known yet, so the click only shows this message.
		assertEquals(sign.getString(R.string.SignVerifyApplicationNotFound_message), ShadowToast.getTextOfLatestToast());

		// A launcher activity is registered for the package so that the screen finds the app on
		// the next click.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("pl.pelritec.tester.test.android");
		shadowOf(sign.getPackageManager()).addResolveInfoForIntent(launcher,
				resolveInfo("pl.pelritec.tester.test.android", "pl.pelritec.tester.test.android.Main"));
		sign.findViewById(R.id.SignVerifyButton).performClick();
		Intent sent = shadowOf(sign).getNextStartedActivity();
		assertEquals("android.intent.action.SEND_MULTIPLE", sent.getAction());
		// Two streams are sent, with the signature file at index 1.
		assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		assertEquals(Uri.fromFile(new File(root, "doc.txt.sig")), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(1));
	}

	/**
	 * Gives a minimal ResolveInfo holding only the activity's package and class name, with the
	 * package also set on its ApplicationInfo.
	 */
	private static android.content.pm.ResolveInfo resolveInfo(String pkg, String name) {
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = name;
		info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		return info;
	}

	/** With the crypto card (the SoftHSM2 token of stubs/softhsm under the app's driver names, PIN 123456). */
	@Test
	public void signsWithTheCryptoCardAndRejectsAWrongPin() throws Exception {
		set(Preferences.KEY_STORE_TYPE_KEY, "CRYPTO_CARD_STORE");
		// The crypto card store type, set above, shows in the key store type view.
		File data = new File(root, "card.txt");
		FileUtils.writeStringToFile(data, "signed on the card", "UTF-8");
		SignActivity sign = open(data);
		assertEquals(sign.getString(R.string.KeyStoreTypeCryptoCard), text(sign, R.id.SignKeyStoreTypeValueTextView));

		ShadowToast.reset();
		sign.findViewById(R.id.SignButton).performClick();
		// With the card, the certificate is chosen before the PIN is asked, the reverse of the
		// file key store flow.
		chooseFirstCertificate(sign);
		// A wrong PIN ends in a toast and leaves no signature file.
		answer(sign, "KeyStorePasswordDialog", "000000");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertFalse(new File(root, "card.txt.sig").exists());

		ShadowToast.reset();
		sign.findViewById(R.id.SignButton).performClick();
		chooseFirstCertificate(sign);
		// The right PIN signs, giving one signature and a .sig file.
		answer(sign, "KeyStorePasswordDialog", "123456");
		waitForSignatures(sign, 1);
		assertTrue(new File(root, "card.txt.sig").exists());
	}
}
