/*
 * Runs an Android screen that lets the user pick or receive a file, shows whether it is signed,
 * and adds a CAdES or PAdES signature to it with a key from either a password-protected key store
 * file or a smart card. The flow is a step machine in goTo. Each step either calls goTo again
 * directly, starts an AsyncTask, or opens a dialog whose approve or cancel callback calls goTo
 * with the next step. The selected certificate, the passwords and the key store objects are shared
 * fields that survive a configuration change through StateHolder. STEP_CLEAR ends every path: it
 * drops the secrets and releases the screen orientation.
 */
package pl.pelritec.android.mobilesign.acr32.sign;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lowagie.text.Rectangle;
import com.pelritec.android.cardmanager.CardManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.commons.lang.exception.FaultUtils;
import pl.pelritec.android.cryptoapi.etsi.ETSISignatureInfo;
import pl.pelritec.android.cryptoapi.etsi.UniETSI;
import pl.pelritec.android.cryptoapi.etsi.UniETSIException;
import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.keystore.FileKeyStoreManager;
import pl.pelritec.android.cryptoapi.pdf.PDFSignatureInfo;
import pl.pelritec.android.cryptoapi.pdf.PDFUtil;
import pl.pelritec.android.cryptoapi.pdf.UniPDF;
import pl.pelritec.android.cryptoapi.pdf.UniPDFException;
import pl.pelritec.android.cryptoapi.pkcs11.CertificateEntry;
import pl.pelritec.android.cryptoapi.pkcs11.MultiDriverUniPkcs11;
import pl.pelritec.android.cryptoapi.provider.ProviderManager;
import pl.pelritec.android.cryptoapi.util.SignatureFormat;
import pl.pelritec.android.cryptoapi.util.SignatureType;
import pl.pelritec.android.cryptoapi.util.SignatureUtils;
import pl.pelritec.android.cryptoapi.util.cert.CertificateUtils;
import pl.pelritec.android.filechooser.FileChooserActivity;
import pl.pelritec.android.mobilesign.acr32.R;
import pl.pelritec.android.mobilesign.acr32.async.AsyncTaskResult;
import pl.pelritec.android.mobilesign.acr32.dialog.CertificateSelectionDialog;
import pl.pelritec.android.mobilesign.acr32.dialog.KeyStorePasswordDialog;
import pl.pelritec.android.mobilesign.acr32.dialog.PDFFilePasswordDialog;
import pl.pelritec.android.mobilesign.acr32.pref.KeyStoreType;
import pl.pelritec.android.mobilesign.acr32.pref.Preferences;
import pl.pelritec.android.mobilesign.acr32.pref.SignatureLocation;

/**
 * Implements the three dialog listener interfaces so that each dialog reports its result straight
 * back here. Each approve callback stores the entered value and moves the flow forward. Each
 * cancel callback jumps to STEP_CLEAR.
 */
public class SignActivity 
	extends Activity 
	implements CertificateSelectionDialog.CertificateSelectionDialogListener,
	KeyStorePasswordDialog.KeyStorePasswordDialogListener,
	PDFFilePasswordDialog.PDFFilePasswordDialogListener
{
	/**
	 * Points at the most recently constructed instance, because the constructor assigns it. Being
	 * static, it outlives that instance.
	 */
	public static SignActivity		INSTANCE;
	/**
	 * The logger is named after the simple class name rather than the full one.
	 */
	private static final Logger		log									= LoggerFactory.getLogger(SignActivity.class.getSimpleName());
	/**
	 * Request code for the file chooser. onActivityResult only accepts a result that carries this
	 * code.
	 */
	private static final int		SELECT_FILE_TO_SIGN					= 0;
	/**
	 * Step identifiers dispatched by goTo. Their numeric order is not the order of the flow: for a
	 * file store, STEP_KEYSTORE_CHECK_EXISTS (7) runs right after STEP_START (0).
	 */
	private static final int		STEP_START							= 0;
	private static final int		STEP_LOAD_CERTIFICATES				= 1;
	private static final int		STEP_CERTIFICATE_SELECTION			= 2;
	private static final int		STEP_KEYSTORE_PASSWORD_SELECTION	= 3;
	private static final int		STEP_PDF_PASSWORD_SELECTION			= 4;
	private static final int		STEP_SIGN							= 5;
	private static final int		STEP_CLEAR							= 6;
	private static final int		STEP_KEYSTORE_CHECK_EXISTS			= 7;

	/**
	 * Records the last step passed to goTo. It is static, so it is shared by every instance of the
	 * activity.
	 */
	private static int				CURRENT_STEP						= 0;

	// powinny zostać przechowane podczas zmiany konfiguracji 
	private MultiDriverUniPkcs11	pkcs11KeyStore;
	/**
	 * Set by initializeKeyStore only when the preferences select a file store. It is built with
	 * the key store password current at that moment, so that password must already be known.
	 */
	private FileKeyStoreManager		fileKeyStore;
	/**
	 * Filled by LoadCertificatesTask when it succeeds and shown in the selection dialog. It is set
	 * back to null at STEP_CLEAR.
	 */
	private List<CertificateEntry>	certificates;
	/**
	 * The entry chosen in the certificate dialog. STEP_SIGN passes its X509 certificate to
	 * SignTask, and the task looks up the matching private key with it.
	 */
	private CertificateEntry		certificate;
	/**
	 * Handed to SignTask, but the task replaces it with the key it looks up itself on the
	 * background thread. STEP_CLEAR nulls this field.
	 */
	private PrivateKey				privateKey;
	/**
	 * The password or PIN from KeyStorePasswordDialog. It is read by the FileKeyStoreManager
	 * constructor and by the PKCS#11 private key lookup. STEP_CLEAR drops the reference.
	 */
	private char[]					keyStorePassword;
	/**
	 * The PDF password bytes from PDFFilePasswordDialog. sign puts them into the PDF sign
	 * properties when the document is encrypted or is being protected.
	 */
	private byte[]					pdfPassword;
	/**
	 * A null value means the cryptographic providers are not set up. initializeProviderManager and
	 * deinitializeProviderManager switch between the two states.
	 */
	private ProviderManager			providerManager;
	/**
	 * The music stream volume saved by initializeACR32 and restored by deinitializeACR32. The two
	 * calls must always come in pairs, or the raised volume stays in place.
	 */
	private int						volume;

	// kopiowane dane
	private Preferences				preferences;
	/**
	 * Replaced each time LoadFileInfoTask finishes. The PDF password and signing steps read its
	 * type, encryption and signature count.
	 */
	private FileInfo				fileInfo;
	/**
	 * The path of the file to sign. It comes from a share intent, from saved state or from the
	 * file chooser. It is loaded again at every onStart and after each signing.
	 */
	private String					filePath;

	// widok
	private EditText				fileToSignEditText;
	private TextView				storeTypeTextView;
	private TextView				signatureTypeTextView;
	private TextView				signatureReasonValueTextView;
	private TextView				fileIsSignedValueTextView;
	private TextView				numberOfSignaturesValueTextView;
	private TextView				fileIsPasswordProtectedValueTextView;
	private Button					selectFileButton;
	private Button					verifyButton;
	private Button					signButton;

	// metody obsługi UniETSIKernel
	private final UniETSI			uniETSI								= UniETSI.getInstance();

	// metody obsługi UniPDFKernel
	private final UniPDF			uniPDF								= UniPDF.getInstance();

	/**
	 * Bundle keys used by onSaveInstanceState. The file path is read back in onCreate.
	 */
	private static final String		STATE_FILEPATH						= "filePath";
	private static final String		STATE_KEYSTORE_INIT					= "keyStoreInitialized";

	/**
	 * Publishes the new object through the static INSTANCE before any lifecycle call runs.
	 */
	public SignActivity()
	{
		INSTANCE = this;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		log.debug("onCreate(Bundle)");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign);

		// Makes the hardware volume keys control the music stream, the same stream that
		// initializeACR32 raises to its maximum.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// pobranie ustawień aplikacji
		preferences = Preferences.getPreferences(this);

		// inicjalizacja widoków
		fileToSignEditText = (EditText) findViewById(R.id.SignSelectFileToEditText);
		// Opens the file chooser. The chosen path comes back through onActivityResult under
		// SELECT_FILE_TO_SIGN.
		selectFileButton = (Button) findViewById(R.id.SignSelectFileToButton);
		selectFileButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				log.debug("Rozpoczęto wybieranie pliku do podpisania");
				Intent getFile = new Intent(v.getContext(), FileChooserActivity.class);
				startActivityForResult(getFile, SELECT_FILE_TO_SIGN);
			}
		});
		// Starts disabled. LoadFileInfoTask enables it only when the loaded file has at least one
		// signature.
		verifyButton = (Button) findViewById(R.id.SignVerifyButton);
		verifyButton.setEnabled(false);
		verifyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				log.debug("Wyszukiwanie aplikacji WebNotarius");
				// Looks up the launch intent of a fixed external package. A null result means that
				// package is not installed, and the user sees a toast instead.
				Intent intent = getPackageManager().getLaunchIntentForPackage("pl.pelritec.tester.test.android");
				if (intent != null) {
					try {
						// When a detached signature or a signed data file belongs to the file,
						// both files are sent with SEND_MULTIPLE. Otherwise only the file itself
						// is sent with ACTION_SEND.
						if (fileInfo.getAssociatedFile() != null) {
							intent.setAction("android.intent.action.SEND_MULTIPLE");
							intent.addCategory(Intent.CATEGORY_DEFAULT);

							ArrayList<Parcelable> files_to_send = new ArrayList<Parcelable>();
							files_to_send.add(Uri.fromFile(fileInfo.getFile()));

							if(fileInfo.getAssociatedFile() != null)
							{
								files_to_send.add(Uri.fromFile(fileInfo.getAssociatedFile()));
							}
							intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileInfo.getFile()));
							// Uses the same EXTRA_STREAM key as the single Uri set just before, so
							// the list replaces that value and the receiver gets the list.
							intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files_to_send);
						} else {
							intent.setAction(Intent.ACTION_SEND);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileInfo.getFile()));
						}
						log.debug("Rozpoczęto wysyłanie pliku do weryfikacji poprzez palikację WebNotarius");
						startActivity(intent);
					} catch (Exception e) {
						log.error("Błąd podczas wysyłania plików do weryfikacji.", e);
					}
				} else {
					log.debug("Aplikacja WebNotarius nie została odnaleziona");
					Toast.makeText(SignActivity.this, R.string.SignVerifyApplicationNotFound_message, Toast.LENGTH_LONG).show();
				}
			}
		});
		signatureTypeTextView = (TextView) findViewById(R.id.SignSignatureTypeValueTextView);
		fileIsSignedValueTextView = (TextView) findViewById(R.id.SignFileIsSignedValueTextView);
		numberOfSignaturesValueTextView = (TextView) findViewById(R.id.SignNumberOfSignaturesValueTextView);
		fileIsPasswordProtectedValueTextView = (TextView) findViewById(R.id.SignFileIsPasswordProtectedValueTextView);
		storeTypeTextView = (TextView) findViewById(R.id.SignKeyStoreTypeValueTextView);
		signatureReasonValueTextView = (TextView) findViewById(R.id.SignSignatureReasonValueTextView);
		signButton = (Button) findViewById(R.id.SignButton);
		signButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each press starts the whole flow again from STEP_START. That step branches on
				// the key store type from the preferences.
				goTo(STEP_START);
			}
		});

		// sprawdzenie czy plik do podpisywania nie został przekazany z 
		// innej aplikacji
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();

		// Accepts a file shared from another app. The stream Uri's encoded path is decoded, so for
		// example "%20" becomes a space; URLDecoder also turns "+" into a space.
		if (Intent.ACTION_SEND.equals(action) && extras.containsKey(Intent.EXTRA_STREAM))
		{
			Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
			filePath = URLDecoder.decode(uri.getEncodedPath());
		}

		// odczyt stanu wyświetlanego dokumentu
		if (savedInstanceState != null)
		{
			// Applied after the share intent, so a path saved before recreation wins over the path
			// from the original intent.
			filePath = savedInstanceState.getString(STATE_FILEPATH);
		}

		// odczytanie zawartości zapamiętywanych obiektów 
		StateHolder data = (StateHolder) getLastNonConfigurationInstance();
		// The retained objects exist only when the previous instance handed them over during a
		// configuration change. They let the flow continue without reopening the key store or
		// asking for the passwords again.
		if (data != null)
		{
			certificate = data.certificate;
			certificates = data.certificates;
			fileKeyStore = data.fileKeyStore;
			pkcs11KeyStore = data.pkcs11KeyStore;
			keyStorePassword = data.keyStorePassword;
			pdfPassword = data.pdfPassword;
		}
	}

	/**
	 * Inicjalizuje program do pracy z kartami inteligentnymi. 
	 */
	private void initializeACR32()
	{
		// ustawienie poziomu głośności
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The current volume is saved before it is raised to the maximum, so deinitializeACR32 can
		// put it back. Both callers wrap the card work in try/finally for this reason.
		volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

		// ustawienie parametrów karty inteligentnej
		CardManager.getInstance().initialize(this);

		// inicjalizacja modułów kryptograficznych
		initializeProviderManager();
	}

	/**
	 * Wyłącza obsługę kart inteligentnych. 
	 */
	private void deinitializeACR32()
	{
		// reset parametrów karty inteligentnej
		CardManager.getInstance().deinitialize(this);

		// ustawienie poziomu głośności            
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	/**
	 * Zarejestrowanie dostawców wsparcia dla mechanizmów kryptograficznych. 
	 */
	private void initializeProviderManager()
	{
		// Idempotent: providers are set up only once until deinitializeProviderManager clears the
		// field. A setup failure is wrapped in a RuntimeException with a localized message. The
		// background tasks catch it as an ordinary Exception.
		if (providerManager == null)
		{
			log.debug("Inicjalizacja providerów");
			try
			{
				providerManager = ProviderManager.getInstance();
				providerManager.setupProviders();
			}
			catch (Exception ex)
			{
				throw new RuntimeException(getString(R.string.SignException_ErrorWhileCryptographicModuleInitialization, ex.getMessage()), ex);
			}
		}
		else
		{
			log.debug("Providery już zostały zainicjalizowane");
		}
	}

	/**
	 * Inicjalizuje sterownik obsługujący magazyn kluczy. 
	 */
	private void initializeKeyStore() throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException
	{
		// Drops any earlier key store first. After this call pkcs11KeyStore is always null, so for
		// a card store the else-if branch below always builds a new driver.
		deinitializeKeyStore();
		// With no key store type chosen there is nothing to load. The IOException ends up in
		// LoadCertificatesTask's result and is shown as a toast.
		if (preferences.getKeyStoreType() == null)
		{
			throw new IOException(getString(R.string.SignException_NoCertificateWasSelected));
		}

		if (preferences.getKeyStoreType() == KeyStoreType.FILE_STORE)
		{
			log.debug("Inicjalizacja plikowego magazynu kluczy");
			String keyStorePaths = preferences.getKeyStorePath();
			if (keyStorePaths == null)
			{
				throw new IOException(getString(R.string.SignException_FileKeyStorePathNotSet));
			}
			// For a file store the password collected in the previous step opens the store here.
			// This is why the file store path asks for the password before loading certificates.
			fileKeyStore = new FileKeyStoreManager(keyStorePaths, keyStorePassword);
		}
		else if (pkcs11KeyStore == null)
		{
			log.debug("Inicjalizacja modułu pkcs11");
			// Driver library names handed to MultiDriverUniPkcs11 for the card key store.
			String[] drivers = new String[]{"libcrypto3PKCS-2.0.0.39-ACR.so", "libcryptoCertum3PKCS-2.0.0.43-ACR.so"};
			pkcs11KeyStore = new MultiDriverUniPkcs11(drivers);
			pkcs11KeyStore.setCachePkcs11Instances(true);
		}
	}
	
	/**
	 * Sprawdza czy plik magazynu kluczy istnieje
	 */
	private void checkKeyStoreFileSetAndExists()
	{
		// Checks are not short-circuited, so every failed condition shows its own toast before the
		// flow is cleared.
		boolean invalid = false;
		
		String keyStorePath = preferences.getKeyStorePath();
		if(StringUtils.isBlank(keyStorePath))
		{
			Toast.makeText(getApplicationContext(), getString(R.string.SignException_FileKeyStorePathNotSet), Toast.LENGTH_LONG).show();
			invalid = true;
		}
		File testFileKeyStore = new File(keyStorePath);
		if (!testFileKeyStore.exists())
		{
			Toast.makeText(getApplicationContext(), getString(R.string.SignException_FileKeyStoreNotExists), Toast.LENGTH_LONG).show();
			invalid = true;
		}
		// A path that names a directory is reported with the same "does not exist" message as a
		// missing file.
		if (testFileKeyStore.isDirectory())
		{
			Toast.makeText(getApplicationContext(), getString(R.string.SignException_FileKeyStoreNotExists), Toast.LENGTH_LONG).show();
			invalid = true;
		}
		
		// The password prompt is shown only when the store file is present. Otherwise the flow
		// ends at STEP_CLEAR.
		if(invalid)
		{
			// w razie braku magazynu kluczy nie ma sensu prosić użytkownika o hasło
			goTo(STEP_CLEAR);
		}
		else
		{
			// jeżeli jest wszystko skonfigurowane należy poprosić użytkownika o wprowadzenie hasła dla magazynu kluczy
			goTo(STEP_KEYSTORE_PASSWORD_SELECTION);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		log.debug("onStart()");

		// Only the file store needs providers this early. For the card store, initializeACR32 sets
		// them up inside the background task.
		if (preferences.getKeyStoreType() == KeyStoreType.FILE_STORE)
		{
			initializeProviderManager();
		}

		// Reloads the file details on every start. A null or blank path yields an empty FileInfo,
		// and that disables the sign and verify buttons.
		loadFileInfo(filePath);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		log.debug("onStop()");

		// During a configuration change the key store is kept, because
		// onRetainNonConfigurationInstance passes it on to the new instance. On a real stop it is
		// released. Providers are cleaned up in both cases.
		if (!isChangingConfigurations())
		{
			deinitializeKeyStore();
		}

		deinitializeProviderManager();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		log.debug("onDestroy()");

		// For a file store, sets the providers up again if they are not present.
		if (preferences.getKeyStoreType() == KeyStoreType.FILE_STORE)
		{
			initializeProviderManager();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		log.debug("onSaveInstanceState(Bundle)");
		super.onSaveInstanceState(outState);

		// zapisywanie stanu dokumentu przed wyświetleniem
		outState.putString(STATE_FILEPATH, filePath);
		// The flag is written only when a key store object exists, so a missing key means none was
		// open.
		if (fileKeyStore != null || pkcs11KeyStore != null)
		{
			outState.putBoolean(STATE_KEYSTORE_INIT, true);
		}
	}

	/**
	 * Zapisuje obiekty, które nie powinny zostac odtworzone podczas zmiany konfiguracji. 
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// The returned holder is what getLastNonConfigurationInstance gives back in the next
		// instance's onCreate.
		StateHolder data = collectDataToHold();
		return data;
	}

	private StateHolder collectDataToHold()
	{
		// stworzenie obiektu przechowującego kopie wskaźników  
		// lub stworzone obiekty
		StateHolder holder = new StateHolder();
		// Copies references, not the objects, so the new activity shares the same lists, arrays
		// and drivers. privateKey is not carried over.
		holder.certificate = certificate;
		holder.certificates = certificates;
		holder.keyStorePassword = keyStorePassword;
		holder.pdfPassword = pdfPassword;

		// skopiowanie bezpośredniego wskaźnika do magazynu kluczy
		holder.fileKeyStore = fileKeyStore;
		holder.pkcs11KeyStore = pkcs11KeyStore;

		return holder;
	}

	/**
	 * Deinicjalizuje providerów. 
	 */
	private void deinitializeProviderManager()
	{
		if (providerManager != null)
		{
			log.debug("Deicjalizacja providerów");
			// After cleanup the field is nulled, so the next initializeProviderManager call sets
			// the providers up again.
			providerManager.cleanupProviders();
			providerManager = null;
		}
	}

	/**
	 * Deinicjalizuje sterownik obsługujący magazyn kluczy. 
	 */
	private void deinitializeKeyStore()
	{
		if (pkcs11KeyStore != null)
		{
			log.debug("Deinicjalizacja modułu pkcs11");
			// The PKCS#11 driver is finalized before its reference is dropped. The file store
			// needs no close call and is simply released.
			pkcs11KeyStore.finalize(null);
			pkcs11KeyStore = null;
		}
		if (fileKeyStore != null)
		{
			log.debug("Deinicjalizacja plikowego magazynu kluczy");
			fileKeyStore = null;
		}
	}

	/**
	 * Metoda wykorzystywana do zamykania okna dialogowego niezależnie od jego obecnego statusu. 
	 */
	@SuppressWarnings("unused")
	private void dismissDialog(String dialogTag)
	{
		// Looks the dialog up by the tag it was added with. The call does nothing when no such
		// dialog is attached.
		DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(dialogTag);
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}

	/**
	 * Sterowanie postępowaniem programu. 
	 */
	protected void goTo(int step)
	{
		// Every step either recurses into goTo, starts an AsyncTask, or shows a dialog whose
		// callback continues the flow. The full order for a file store is check file, password,
		// load certificates, select certificate, PDF password, sign. For a card it is load
		// certificates, select certificate, PIN, PDF password, sign.
		CURRENT_STEP = step;
		try
		{
			switch (step)
			{
				case STEP_START:
					if (preferences.getKeyStoreType() == KeyStoreType.FILE_STORE)
					{
						goTo(STEP_KEYSTORE_CHECK_EXISTS);
					}
					else
					{
						goTo(STEP_LOAD_CERTIFICATES);
					}
					break;
	
				case STEP_LOAD_CERTIFICATES:
					// Pins the current orientation before the background task starts. The lock is
					// released in the task's onPostExecute or at STEP_CLEAR.
					lockScreen(this);
					new LoadCertificatesTask(this).execute();
					break;
	
				case STEP_CERTIFICATE_SELECTION:
					showCertificateSelectionDialog(certificates);
					break;
	
				case STEP_KEYSTORE_PASSWORD_SELECTION:
					showKeyStorePasswordDialog(preferences.getKeyStoreType());
					break;
	
				case STEP_PDF_PASSWORD_SELECTION:
					// The dialog is needed in two cases. One is an encrypted PDF that already
					// carries PAdES signatures, where the existing password must be given. The
					// other is an unsigned PDF when the preferences ask for PAdES with password
					// protection, where a new password is set. Any other file goes straight to
					// STEP_SIGN.
					boolean show = false;
					if (fileInfo.isPdf())
					{
						if (fileInfo.isPAdES() && fileInfo.isEncrypted())
						{
							show = true;
						}
						else if (fileInfo.getNumberOfSignatures() == 0 && preferences.isSignPDFAsPAdESEnabled() && preferences.isSecurePAdESWithPasswordEnabled())
						{
							show = true;
						}
					}
	
					if (show)
					{
						// Passes true when the file is not yet encrypted, so that case differs
						// from entering an existing password.
						showPDFFilePasswordDialog(!fileInfo.isEncrypted());
					}
					else
					{
						goTo(STEP_SIGN);
					}
					break;
	
				case STEP_SIGN:
					lockScreen(this);
					SignatureType signType = fileInfo.getSignatureType();
					// The certificate must have been selected by this point, because its X509
					// certificate is read here. The task takes copies of the current references,
					// so clearing the fields afterwards does not affect a task already running.
					new SignTask(this, fileInfo, signType, certificate.getCertificate(), privateKey, pdfPassword).execute();
					break;
					
				case STEP_KEYSTORE_CHECK_EXISTS:
					checkKeyStoreFileSetAndExists();
					break;
	
				// Also reached for any unknown step number and from the catch below. It drops the
				// secret references and lets the screen rotate again.
				case STEP_CLEAR:
				default:
					certificates = null;
					certificate = null;
					privateKey = null;
					pdfPassword = null;
					keyStorePassword = null;
					unlockScreen(this);
					break;
			}
		}
		catch (Exception e)
		{
			log.error("Bład podczas obsługi procesu podpisywania", e);
			// Any exception raised while a step starts, such as a null fileInfo or certificate, is
			// logged and ends the flow.
			goTo(STEP_CLEAR);
		}
	}

	// ##
	// ## Obsługa okna dialogowego wyboru certyfikatu.
	// ##

	/**
	 * Wyświetla okno dialogowe wyboru certyfikatu. 
	 */
	protected void showCertificateSelectionDialog(List<CertificateEntry> certificates)
	{
		log.debug("showCertificateSelectionDialog()");
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		CertificateSelectionDialog certificateSelectionDialog = CertificateSelectionDialog.newInstance(this, certificates);
		ft.add(certificateSelectionDialog, "CertificateSelectionDialog");
		// A commit that tolerates an already saved state does not throw when goTo runs from an
		// async callback after onSaveInstanceState. The dialog can then be lost if the activity is
		// recreated.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onCertificateSelectionApproved(DialogFragment dialog, CertificateEntry selectedCertificate)
	{
		log.debug("onCertificateSelectionApproved()");
		this.certificate = selectedCertificate;
		// For a file store the password was already entered before loading, so the flow skips to
		// the PDF password. A card still needs its PIN.
		if (preferences.getKeyStoreType() == KeyStoreType.FILE_STORE)
		{
			goTo(STEP_PDF_PASSWORD_SELECTION);
		}
		else
		{
			goTo(STEP_KEYSTORE_PASSWORD_SELECTION);
		}
	}

	@Override
	public void onCertificateSelectionCanceled(DialogFragment dialog)
	{
		log.debug("onCertificateSelectionCanceled()");
		goTo(STEP_CLEAR);
	}

	// ##
	// ## Obsługa okna dialogowego wprowadzenia hasła do magazynu kluczy.
	// ##

	/**
	 * Wyświetla okno dialogowe wprowadzenia hasła do magazynu kluczy. 
	 */
	public void showKeyStorePasswordDialog(KeyStoreType keyStoreType)
	{
		log.debug("showKeyStorePasswordDialog()");
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		KeyStorePasswordDialog keyStorePasswordDialog = KeyStorePasswordDialog.newInstance(this, keyStoreType);
		ft.add(keyStorePasswordDialog, "KeyStorePasswordDialog");
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onKeyStorePasswordApproved(DialogFragment dialog, char[] pin)
	{
		log.debug("onKeyStorePasswordApproved()");

		keyStorePassword = pin;
		// Mirrors the certificate callback. For a file store the password comes first and
		// certificates are loaded next. For a card the PIN comes last and the PDF password step
		// follows.
		if (preferences.getKeyStoreType() == KeyStoreType.FILE_STORE)
		{
			goTo(STEP_LOAD_CERTIFICATES);
		}
		else
		{
			goTo(STEP_PDF_PASSWORD_SELECTION);
		}
	}

	@Override
	public void onKeyStorePasswordCanceled(DialogFragment dialog)
	{
		log.debug("onKeyStorePasswordCanceled()");
		goTo(STEP_CLEAR);
	}

	// ##
	// ## Obsługa okna dialogowego wprowadzenia hasła do dokumentu PDF.
	// ##

	/**
	 * Wyświetla okno dialogowe wprowadzenia hasła do dokument PDF.
	 */
	protected void showPDFFilePasswordDialog(boolean lock)
	{
		log.debug("showPDFFilePasswordDialog()");

		PDFFilePasswordDialog pdfFilePasswordDialog = PDFFilePasswordDialog.newInstance(this, lock);
		// Unlike the other two dialogs, this one is added with show(), which uses a normal commit.
		pdfFilePasswordDialog.show(getFragmentManager(), "PDFFilePasswordDialog");
	}

	@Override
	public void onPDFFilePasswordApproved(DialogFragment dialog, byte[] pdfPassword)
	{
		log.debug("onPDFFilePasswordApproved()");
		this.pdfPassword = pdfPassword;
		goTo(STEP_SIGN);
	}

	@Override
	public void onPDFFilePasswordCanceled(DialogFragment dialog)
	{
		log.debug("onPDFFilePasswordCanceled()");
		goTo(STEP_CLEAR);
	}

	/**
	 * Wczytuje informacjie o pliku.
	 */
	protected void loadFileInfo(String filePath)
	{
		log.debug("loadFileInfo(String): {}", filePath);
		// Runs asynchronously. fileInfo and the labels change only when the task finishes.
		new LoadFileInfoTask(this, filePath).execute();
	}
	
	/**
	 * Obsługa powrotu z wybierania pliku do podpisania.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_FILE_TO_SIGN && resultCode == RESULT_OK)
		{
			// Only stores the chosen path. The file details are reloaded the next time
			// loadFileInfo runs.
			filePath = data.getData().getPath();
		}
	}

	// ##
	// ## Procesy w tle.
	// ##
	private class SignTask extends AsyncTask<Void, Void, AsyncTaskResult<File>>
	{
		/**
		 * Holds the values captured in STEP_SIGN and runs sign on a background thread. Any failure
		 * is returned inside AsyncTaskResult rather than thrown.
		 */
		private final ProgressDialog	progressDialog;
		private final FileInfo			fileInfo;
		private final SignatureType		signatureType;
		private final X509Certificate	certificate;
		/**
		 * Not final, because doInBackground replaces it with the key looked up from the key store.
		 */
		private PrivateKey				privateKey;
		private final byte[]			pdfPassword;

		public SignTask(Context ctx, FileInfo fileInfo, SignatureType signatureType, X509Certificate certificate, PrivateKey privateKey, byte[] pdfPassword)
		{
			this.progressDialog = new ProgressDialog(ctx);
			this.fileInfo = fileInfo;
			this.signatureType = signatureType;
			this.certificate = certificate;
			this.privateKey = privateKey;
			this.pdfPassword = pdfPassword;
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog.setTitle(R.string.SignTaskProgressDialog_title);
			progressDialog.setMessage(getString(R.string.SignTaskProgressDialog_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected AsyncTaskResult<File> doInBackground(Void... params)
		{
			AsyncTaskResult<File> result;
			try
			{
				// The file store returns the key for the certificate directly. The card path opens
				// a card session, reads the key with the PIN, signs, and ends the session in
				// finally, so the volume is restored even when signing fails.
				if (preferences.getKeyStoreType() == KeyStoreType.FILE_STORE)
				{
					privateKey = fileKeyStore.getPrivateKey(certificate);
					File signatureFile = sign(fileInfo, signatureType, certificate, privateKey, pdfPassword);
					result = new AsyncTaskResult<File>(signatureFile);
				}
				else
				{
					try
					{
						initializeACR32();
						privateKey = pkcs11KeyStore.getPrivateKey(certificate, keyStorePassword);
						File signatureFile = sign(fileInfo, signatureType, certificate, privateKey, pdfPassword);
						result = new AsyncTaskResult<File>(signatureFile);
					}
					finally
					{
						deinitializeACR32();
					}
				}
			}
			catch (Exception e)
			{
				// Catches every exception, including the RuntimeException from provider setup, so
				// onPostExecute always receives either a file or an error.
				result = new AsyncTaskResult<File>(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<File> result)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			// An error is shown through FaultUtils as a toast. On success the toast shows the path
			// of the written signature file.
			if (result.getError() != null)
			{
				Throwable e = result.getError();
				log.error("Błąd podczas podpisywania danych", e);
				Toast.makeText(getApplicationContext(), FaultUtils.getFaultString(e), Toast.LENGTH_LONG).show();
			}
			else
			{
				File file = result.getResult();
				log.debug("Pomyślnie wygenerowano pliku podpisu:: " + file.getAbsolutePath());
				Toast.makeText(getApplicationContext(), getString(R.string.SignMessage_SignatureSuccessfullyGenerated, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
			}
			// Reloads the file details so the signature count and labels include the new
			// signature, then clears the flow state.
			loadFileInfo(filePath);

			goTo(STEP_CLEAR);
		}
	}

	private class LoadFileInfoTask extends AsyncTask<Void, Void, AsyncTaskResult<FileInfo>>
	{
		private final ProgressDialog	progressDialog;
		private final String			filePath;

		public LoadFileInfoTask(Context ctx, String filePath)
		{
			this.progressDialog = new ProgressDialog(ctx);
			this.filePath = filePath;
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog.setTitle(R.string.LoadFileInfoTaskProgressDialog_title);
			progressDialog.setMessage(getString(R.string.LoadFileInfoTaskProgressDialog_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected AsyncTaskResult<FileInfo> doInBackground(Void... params)
		{
			// Starts empty. A blank path or a file that does not exist returns this empty result,
			// which disables the sign button.
			FileInfo result = new FileInfo();

			if (StringUtils.isNotBlank(filePath))
			{
				File file = new File(filePath);
				if (file.exists())
				{
					result.setFile(file);

					// An encryption check that fails is treated as not encrypted, and a signature
					// listing that fails counts as zero. Any embedded signature marks the PDF as
					// PAdES.
					boolean pdf = PDFUtil.isPDFFile(file);
					File signatureFile = null;
					result.setPdf(pdf);
					if (pdf)
					{
						try
						{
							boolean encrypted = PDFUtil.isEncrypted(file);
							result.setEncrypted(encrypted);
						}
						catch (IOException e)
						{
							result.setEncrypted(false);
						}
						try
						{
							List<String> signatureNames = PDFUtil.getSignatureNames(file);
							result.setNumberOfSignatures(signatureNames.size());
							if (result.getNumberOfSignatures() > 0)
							{
								result.setPAdES(true);
							}
						}
						catch (IOException e)
						{
							result.setNumberOfSignatures(0);
						}

						// A PDF without embedded signatures may still have a separate ETSI
						// signature file, and its signatures are counted below.
						if (result.getNumberOfSignatures() == 0)
						{
							signatureFile = SignatureUtils.findETSISignatureForFile(file);
							result.setAssociatedFile(signatureFile);
						}
					}
					else
					{
						result.setEncrypted(false);
						// For a non-PDF file, when the file itself is an ETSI signature the
						// associated file is the data it signs. Otherwise the associated file is
						// the signature found for it.
						if (SignatureUtils.isETSISignature(file))
						{
							signatureFile = file;
							result.setAssociatedFile(SignatureUtils.findSignedFileForSignature(signatureFile));
						}
						else
						{
							signatureFile = SignatureUtils.findETSISignatureForFile(file);
							result.setAssociatedFile(signatureFile);
						}
					}

					// Only files that are not PAdES get their count and type from the ETSI
					// signature file. The count for a PAdES PDF stays as the number of embedded
					// signature names.
					if (!result.isPdf() || (result.isPdf() && !result.isPAdES()))
					{
						if (signatureFile != null)
						{
							sprawdzPlikZPodpisami(signatureFile, result);
						}
						else
						{
							// Without a signature file the file counts as unsigned, and
							// onPostExecute then applies the signature type from the preferences.
							result.setSignatureType(null);
							result.setNumberOfSignatures(0);
						}
					}
				}
			}

			return new AsyncTaskResult<FileInfo>(result);
		}

		/**
		 * Reads the ETSI signatures from the given file. The count is the list size, and the type
		 * comes from the first signature only: mode 2 maps to EXPLICIT, 1 to IMPLICIT, and
		 * anything else to null.
		 */
		private void sprawdzPlikZPodpisami(File signatureFile, FileInfo result)
		{
			InputStream signatureStream = null;
			try
			{
				// sprawdzenie podpisu CAdES poprzez UniETSIKernel
				try
				{
					signatureStream = new FileInputStream(signatureFile);
					List<ETSISignatureInfo> signatures = uniETSI.getSignatures(signatureStream);

					result.setNumberOfSignatures(signatures.size());
					if (!signatures.isEmpty())
					{
						ETSISignatureInfo esi = signatures.get(0);
						int mode = esi.getSignMode();
						if (2 == mode)
						{
							result.setSignatureType(SignatureType.EXPLICIT);
						}
						else if (1 == mode)
						{
							result.setSignatureType(SignatureType.IMPLICIT);
						}
						else
						{
							result.setSignatureType(null);
						}
					}
				}
				catch (Exception ex)
				{
					// A signature file that cannot be parsed is reported as unsigned rather than
					// failing the load.
					result.setSignatureType(null);
					result.setNumberOfSignatures(0);
				}
			}
			finally
			{
				// Closed here whether parsing succeeded or not.
				IOUtils.closeQuietly(signatureStream);
			}
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<FileInfo> result)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

			// Replaces the activity's fileInfo. Every later step reads this object, including the
			// signature type chosen below.
			fileInfo = result.getResult();
			int numberOfSignatures = fileInfo.getNumberOfSignatures();

			// ustaw typ podpisu
			if (fileInfo.isPdf() && (fileInfo.isPAdES() || (numberOfSignatures == 0 && preferences.isSignPDFAsPAdESEnabled())))
			{
				signatureTypeTextView.setText(R.string.SignSignatureTypePAdES);
			}
			else
			{
				SignatureType signatureType;
				// An unsigned file takes the preferred CAdES type, and writing it into fileInfo is
				// what STEP_SIGN later passes to sign. For example, an unsigned PDF with the PAdES
				// preference off gets the preferred type, such as EXPLICIT, and sign then produces
				// a CAdES signature instead.
				if (numberOfSignatures == 0)
				{
					signatureType = preferences.getSignatureType();
					fileInfo.setSignatureType(signatureType);
				}
				else
				{
					signatureType = fileInfo.getSignatureType();
				}

				// A null type leaves the label as it was from the previous load.
				if (signatureType != null)
				switch (signatureType)
				{
					case EXPLICIT:
						signatureTypeTextView.setText(R.string.SignSignatureTypeCAdESExplicit);
						break;

					case IMPLICIT:
						signatureTypeTextView.setText(R.string.SignSignatureTypeCAdESImplicit);
						break;

					default:
						break;
				}
			}

			// ustaw informacje o podpisach
			if (numberOfSignatures == 0)
			{
				fileIsSignedValueTextView.setText(R.string.no);
			}
			else
			{
				fileIsSignedValueTextView.setText(R.string.yes);
			}
			numberOfSignaturesValueTextView.setText(Integer.toString(numberOfSignatures));

			if (fileInfo.isEncrypted())
			{
				fileIsPasswordProtectedValueTextView.setText(R.string.yes);
			}
			else
			{
				fileIsPasswordProtectedValueTextView.setText(R.string.no);
			}

			//ustaw typ magazynu kluczy
			if (KeyStoreType.FILE_STORE == preferences.getKeyStoreType())
			{
				storeTypeTextView.setText(R.string.KeyStoreTypeFileStore);
			}
			else if (KeyStoreType.CRYPTO_CARD_STORE == preferences.getKeyStoreType())
			{
				storeTypeTextView.setText(R.string.KeyStoreTypeCryptoCard);
			}

			//ustaw reason
			signatureReasonValueTextView.setText(preferences.getSignReason());

			if (fileInfo.getFile() != null)
			{
				fileToSignEditText.setText(fileInfo.getFile().getName());
				// Verification needs an existing signature. Signing is allowed for any file that
				// exists.
				verifyButton.setEnabled(fileInfo.getNumberOfSignatures() > 0);
				signButton.setEnabled(true);
				log.debug("Wybrano plik do podpisania: " + fileInfo.getFile());
			}
			else
			{
				fileToSignEditText.setText(null);
				verifyButton.setEnabled(false);
				signButton.setEnabled(false);
				log.debug("Nie wybrano żadnego pliku do podpisania");
			}
		}
	}

	private class LoadCertificatesTask extends AsyncTask<Void, Void, AsyncTaskResult<ArrayList<CertificateEntry>>>
	{
		/**
		 * Loads the certificate list on a background thread and then either opens the selection
		 * dialog or clears the flow.
		 */
		private final ProgressDialog	progressDialog;

		public LoadCertificatesTask(Context ctx)
		{
			this.progressDialog = new ProgressDialog(ctx);
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog.setTitle(R.string.LoadCertificatesTaskProgressDialog_title);
			progressDialog.setMessage(getString(R.string.LoadCertificatesTaskProgressDialog_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected AsyncTaskResult<ArrayList<CertificateEntry>> doInBackground(Void... arg0)
		{
			AsyncTaskResult<ArrayList<CertificateEntry>> result;
			try
			{
				// Opening the key store happens here, off the UI thread. For a file store it uses
				// the password already entered.
				initializeKeyStore();

				Collection<CertificateEntry> certificates;
				if (preferences.getKeyStoreType() == KeyStoreType.FILE_STORE)
				{
					initializeProviderManager();
					certificates = fileKeyStore.getCertificatesExt();
				}
				else
				{
					try
					{
						// The card session covers only the certificate read. It is closed in
						// finally, so the volume is restored even if reading fails.
						initializeACR32();
						certificates = pkcs11KeyStore.getCertificatesExt();
						log.debug("try initialize acr32 load certificate");
					}
					finally
					{
						log.debug("finally initialize acr32 load certificate");
						deinitializeACR32();
					}
				}
				// Copied into an ArrayList to match the result type.
				result = new AsyncTaskResult<ArrayList<CertificateEntry>>(new ArrayList<CertificateEntry>(certificates));
			}
			catch (Exception e)
			{
				result = new AsyncTaskResult<ArrayList<CertificateEntry>>(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<ArrayList<CertificateEntry>> result)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			if (result.getError() != null)
			{
				Throwable error = result.getError();
				log.error("Błąd podczas pobierania listy certyfikatów", error);
				Toast.makeText(getApplicationContext(), FaultUtils.getFaultString(error), Toast.LENGTH_LONG).show();
				// An error ends the flow, so no selection dialog is shown.
				goTo(STEP_CLEAR);
			}
			else
			{
				certificates = result.getResult();
				log.debug("Pomyślnie pobrano listę {} certyfikatów.", certificates.size());

				goTo(STEP_CERTIFICATE_SELECTION);
			}
			// Runs after either branch, so the orientation is free again while the selection
			// dialog is open.
			unlockScreen(SignActivity.this);
		}
	}

	/**
	 * Podpisz dokument.
	 */
	private File sign(FileInfo fileInfo, SignatureType signatureType, X509Certificate certificate, PrivateKey privateKey, byte[] pdfPassword) throws UniETSIException, UniPDFException, IOException, CertificateException
	{
		log.debug("Podpisywanie danych");
		File fileToSign = fileInfo.getFile();

		// pobranie certyfikatu
		if (certificate == null)
		{
			// A null certificate stops signing with a message before any temporary file is
			// created.
			throw new IOException(getString(R.string.SignException_NoCertificateWasSelected));
		}
		// The signing libraries take the certificate in converted form.
		iaik.x509.X509Certificate iaikCertificate = CertificateUtils.convert(certificate);

		PrivateKey userPrivKey = privateKey;

		// utworzenie pliku tymczasowego przechowującego dane
		File cacheFile = new File(getCacheDir(), RandomStringUtils.randomAlphanumeric(10) + ".tmp");
		log.debug("Stworzony tymczasowy plik podpisu: " + cacheFile.getAbsolutePath());

		boolean signAsPDF = false;
		// A PDF is signed as PAdES when it has no CAdES type, or when the PAdES preference is on.
		// Every other file gets a CAdES signature.
		if (PDFUtil.isPDFFile(fileToSign))
		{
			if (signatureType == null)
			{
				signAsPDF = true;
			}
			else if (preferences.isSignPDFAsPAdESEnabled())
			{
				signAsPDF = true;
			}
		}

		File signatureFile = null;
		if (!signAsPDF) // jezeli "na koncie" nie ma dokumentu PDF
		{
			// podpisanie dokumentu jako CAdES
			log.debug("Generowanie podpisu CAdES dla pliku: " + fileToSign.getAbsolutePath());
			FileInputStream signatureIS = null;
			FileInputStream dataIS = null;
			FileOutputStream outputFOS = null;
			try
			{
				boolean addingSignature = false;
				// When the chosen file is itself a signature, the data it signs is looked up. If
				// no data file is found and the signature is implicit, its embedded content is
				// exported to another cache file and signed. If there is still no data, signing
				// stops with an error.
				if (SignatureUtils.isETSISignature(fileToSign))
				{
					signatureFile = fileToSign;
					fileToSign = SignatureUtils.findSignedFileForSignature(signatureFile);
					if (fileToSign == null)
					{
						SignatureType signatureType2 = SignatureUtils.getSignatureType(signatureFile, SignatureFormat.ETSI);
						if (signatureType2 == SignatureType.IMPLICIT)
						{
							// podpis Implicit zawierający dane wydzielony zostanie do katalogu tymczasowego 
							File dataFile = new File(getCacheDir(), RandomStringUtils.randomAlphanumeric(10) + ".tmp");
							SignatureUtils.exportETSISignatureContent(signatureFile, dataFile, true);
							fileToSign = dataFile;
						}

						if (fileToSign == null)
						{
							throw new IOException(getString(R.string.SignException_NoDataFileForSignatureAdding));
						}
					}

					signatureIS = new FileInputStream(signatureFile);
					dataIS = new FileInputStream(fileToSign);
					outputFOS = new FileOutputStream(cacheFile);
					addingSignature = true;
				}
				else
				{
					// An existing signature found for the data file gets the new signature added
					// to it. Otherwise a new detached signature is written.
					signatureFile = SignatureUtils.findETSISignatureForFile(fileToSign);
					if (signatureFile != null)
					{
						// udostępnienie strumieni w zależności od istnienia pliku podpisu
						// w przypadku jego istnienia zostanie wykonane doklejenie nowego podpisu do elementu SignedData
						// w przeciwnym razie zostanie stworzony nowy plik podpisu

						signatureIS = new FileInputStream(signatureFile);
						dataIS = new FileInputStream(fileToSign);
						outputFOS = new FileOutputStream(cacheFile);
						addingSignature = true;
					}
					else
					{
						// detached signature - tworzenie nowego podpisu
						signatureFile = new File(fileToSign.getAbsolutePath() + ".sig");

						// udostępnienie strumienia tylko do pliku wejściowego, ponieważ podpis ma się 
						// zostać zapisywany tylko w pliku podpisu
						dataIS = new FileInputStream(fileToSign);
						outputFOS = new FileOutputStream(cacheFile);
					}
				}

				// ustawienie atrybutu reason
				String signReason = preferences.getSignReason();
				if (StringUtils.isNotBlank(signReason))
				{
					// The reason is stored in the sign properties of the shared UniETSI object.
					// Removing the entry when the reason is blank stops a reason from an earlier
					// signing from carrying over.
					uniETSI.getSignProperties().put("pl.pelritec.procertum.sign.signer.declaration", signReason);
				}
				else
				{
					uniETSI.getSignProperties().remove("pl.pelritec.procertum.sign.signer.declaration");
				}

				// podpisanie/doklejenie podpisu
				if (!addingSignature)
				{
					// Only a new signature takes signatureType. Adding a signature keeps the form
					// of the existing one.
					uniETSI.sign(dataIS, iaikCertificate, userPrivKey, signatureType, outputFOS);
				}
				else
				{
					uniETSI.addSign(signatureIS, dataIS, iaikCertificate, userPrivKey, outputFOS);
				}

				// The streams are closed before the files are deleted and moved, so none of them
				// is still open. The later closes in finally do nothing more.
				IOUtils.closeQuietly(signatureIS);
				IOUtils.closeQuietly(dataIS);
				IOUtils.closeQuietly(outputFOS);

				// The old file is deleted first because commons-io moveFile refuses to overwrite
				// an existing destination.
				if (signatureFile.exists())
				{
					FileUtils.forceDelete(signatureFile);
				}
				FileUtils.moveFile(cacheFile, signatureFile);

				log.debug("Podpis CAdES został pomyślnie wygenerowany: " + signatureFile.getAbsolutePath());
			}
			finally
			{
				IOUtils.closeQuietly(signatureIS);
				IOUtils.closeQuietly(dataIS);
				IOUtils.closeQuietly(outputFOS);
			}
		}
		else
		{
			// podpisanie dokumentu jako PAdES
			log.debug("Generowanie podpisu PAdES dla pliku: " + fileToSign.getAbsolutePath());
			FileInputStream dataIS = null;
			FileOutputStream outputFOS = null;
			try
			{
				try
				{
					// sprawdzenie liczby podpisów w dokumencie PDF
					int numberOfSignatures = 0;
					// A first pass counts the embedded signatures to choose between sign and
					// addSign. A parse failure counts as zero. The stream is then reopened because
					// the first pass has consumed it.
					dataIS = new FileInputStream(fileToSign);
					try
					{
						List<PDFSignatureInfo> signatures = uniPDF.getSignatures(dataIS);
						numberOfSignatures = signatures != null ? signatures.size() : 0;
					}
					catch (Exception ex)
					{
						// brak podpisów
						log.error("Plik nie jest podpisanym dokuemntem PDF: " + fileToSign, ex);
					}
					IOUtils.closeQuietly(dataIS);

					dataIS = new FileInputStream(fileToSign);
					outputFOS = new FileOutputStream(cacheFile);

					// ustawienie wizualizacji podpisu
					prepareSignatureVisualization(uniPDF, preferences.getPDFSignatureVisualisationLocation());

					// ustawienie hasła do dokumentu
					if (fileInfo.isEncrypted() || (preferences.isSecurePAdESWithPasswordEnabled() && fileInfo.getNumberOfSignatures() == 0))
					{
						if (pdfPassword != null)
						{
							// ustawienie hasła
							uniPDF.getSignProperties().put("pdf.owner.password", pdfPassword);
						}
						else
						{
							// wyczyszczenie uprzednio ustawionego hasła
							uniPDF.getSignProperties().remove("pdf.owner.password");
						}
					}
					else
					{
						// wyczyszczenie uprzednio ustawionego hasła
						uniPDF.getSignProperties().remove("pdf.owner.password");
					}

					// ustawienie atrybutu reason
					String signReason = preferences.getSignReason();
					if (StringUtils.isNotBlank(signReason))
					{
						uniPDF.getSignProperties().put("pl.pelritec.procertum.sign.signer.declaration", signReason);
					}
					else
					{
						uniPDF.getSignProperties().remove("pl.pelritec.procertum.sign.signer.declaration");
					}

					// podpisanie/doklejenie podpisu
					if (numberOfSignatures == 0)
					{
						// Whether to create the first signature or add another depends on the
						// count from the first pass, not on fileInfo.
						uniPDF.sign(dataIS, iaikCertificate, userPrivKey, outputFOS);
					}
					else
					{
						uniPDF.addSign(dataIS, iaikCertificate, userPrivKey, outputFOS);
					}

					IOUtils.closeQuietly(dataIS);
					IOUtils.closeQuietly(outputFOS);

					// podpis zostanie zapisany w docelowym pliku PDF
					signatureFile = fileToSign;
					FileUtils.forceDelete(fileToSign);
					FileUtils.moveFile(cacheFile, signatureFile);

					log.debug("Podpis PAdES został pomyślnie wygenerowany: " + signatureFile.getAbsolutePath());
				}
				catch (UniPDFException ex)
				{
					// jezeli nie udalo sie otworzyc dokumentu z pustym hasłem - a wczesniej udalo sie z nim wylistowac podpisy
					// oznacza to, ze plik pdf jest chroniony hasłem
					if (ex.getErrorCode() == PKIErrorCode.UNI_PDF_DOCUMENT_IS_PROTECTED)
					{
						throw new IOException(getString(R.string.SignException_BadUserPassword));
					}
					else
					{
						throw ex;
					}
				}
			}
			finally
			{
				IOUtils.closeQuietly(dataIS);
				IOUtils.closeQuietly(outputFOS);
			}
		}
		return signatureFile;
	}

	/**
	 * Dodaj wizualizację podpisu do dokumentu PDF.
	 * @throws IOException 
	 */
	private void prepareSignatureVisualization(UniPDF uniPDF, SignatureLocation signaturesLocation) throws IOException
	{
		boolean clearVisualisationConfiguration = false;

		// When visualization is off, all four visual properties are removed, so no image or
		// rectangle from an earlier signing remains.
		if (preferences.isPDFSignatureVisualisationEnabled())
		{
			log.debug("Umieszczanie wizualizacji podpisu PAdES");
			// dodaj wizualizację podpisu
			prepareSignatureVisualizationImage();

			// wybór miejscu umieszczenia podpisu
			int position = signaturesLocation.getPosition();

			// Rows are 60 points apart, counted down from 760, and the columns start at x 60 or
			// 300, giving a box of 240 by 60 on page 1. For example, position 3 in the second
			// column gives y = 760 - 2*60 = 640 and x = 300, so the rectangle runs from (300, 640)
			// to (540, 700).
			float y = 760 - (position - 1) * 60;
			float x = 0;
			if (signaturesLocation.isColumnA())
			{
				x = 60;
			}
			else
			{
				x = 300f;
			}
			uniPDF.getSignProperties().set("pdf.signature.page.no", 1);
			uniPDF.getSignProperties().set("pdf.signature.visible", Boolean.TRUE);
			uniPDF.getSignProperties().set("pdf.signature.rectangle",
					new Rectangle(x, // liczony z lewej 
							y, // liczony od dolu 
							240 + x, // liczony z lewej + szerokośc
							60 + y)); // liczony od dolu + wysokość
		}
		else
		{
			clearVisualisationConfiguration = true;
		}

		if (clearVisualisationConfiguration)
		{
			uniPDF.getSignProperties().remove("pdf.signature.image");
			uniPDF.getSignProperties().remove("pdf.signature.page.no");
			uniPDF.getSignProperties().remove("pdf.signature.visible");
			uniPDF.getSignProperties().remove("pdf.signature.rectangle");
		}
	}

	/**
	 * Przygotowuje plik graficzny wykorzystywany do wizualizacji podpisu. 
	 */
	private void prepareSignatureVisualizationImage() throws IOException
	{
		File imageFile;

		// Both choices set an image. When the graphic is turned off, the empty image is used
		// instead of the signature graphic.
		if (preferences.isPDFSignatureVisualisationGraphicEnabled())
		{
			imageFile = unpackGraphic(R.raw.signature, "signature.png");
		}
		else
		{
			imageFile = unpackGraphic(R.raw.empty, "empty.png");
		}
		uniPDF.getSignProperties().set("pdf.signature.image", imageFile.getAbsolutePath());
	}

	/**
	 * Jednorazowo rozpakowuje grafikę z paczki do folderu tymczasowego.
	 */
	private File unpackGraphic(int res, String filename) throws IOException
	{
		File imageFile = new File(getCacheDir(), filename);

		// Each graphic is extracted from the raw resources into the cache once. After that, the
		// existing file is reused without being compared to the resource.
		if (!imageFile.exists())
		{
			log.debug("Rozpakowywanie do cache pliku graficznego: {}", filename);
			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = getResources().openRawResource(res);
				// Opening the stream with append false writes the file from the start.
				out = new FileOutputStream(imageFile, false);

				IOUtils.copy(in, out);
			}
			finally
			{
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
		}
		else
		{
			log.debug("Pobieranie z cache wcześniej rozpakowanego pliku graficznego: {}", filename);
		}

		return imageFile;
	}

	/**
	 * Pobiera odpowiednią orientację ekranu, najlepiej zachować aktualną. 
	 */
	private int getScreenOrientation()
	{
		int orientation;

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		//if device natural orientation is portrait:
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height))
		{
			switch (rotation)
			{
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;

				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;

				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;

				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;

				default:
					log.error("Unknown screen orientation. Defaulting to portrait.");
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		//if device natural orientation is landscape or if device
		//is square:
		else
		{
			// Reached for landscape-natural or square screens. For example, a tablet at rotation
			// 90 showing 800 by 1280 maps to REVERSE_PORTRAIT.
			switch (rotation)
			{
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;

				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;

				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;

				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;

				default:
					log.error("Unknown screen orientation. Defaulting to landscape.");
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}

		return orientation;
	}

	public void lockScreen(Activity activity)
	{
		log.debug(activity.toString());
		int orientation = getScreenOrientation();

		// Pins the orientation currently shown. getScreenOrientation returns only these four
		// values, so the default branch only logs.
		switch (orientation)
		{
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;

			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;

			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;

			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;

			default:
				log.debug("Blokada ekranu nie zrealizowana.");
				break;
		}

	}

	public void unlockScreen(Activity activity)
	{
		log.debug(activity.toString());
		// UNSPECIFIED hands the orientation back to the system, which undoes lockScreen.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		log.debug("Odblokowanie ekranu.");
	}

	/**
	 * Klasa tymaszowa przechowująca zmienne podczas zmiany konfiguracji. 
	 */
	private class StateHolder
	{
		/**
		 * Carries the key store drivers, the certificate selection and the passwords from the old
		 * activity instance to the new one across a configuration change.
		 */
		private FileKeyStoreManager		fileKeyStore;
		private MultiDriverUniPkcs11	pkcs11KeyStore;
		private List<CertificateEntry>	certificates;
		private CertificateEntry		certificate;
		private char[]					keyStorePassword;
		private byte[]					pdfPassword;
	}

	/**
	 * Returns the live list reference. It is null outside the period between loading certificates
	 * and STEP_CLEAR.
	 */
	public List<CertificateEntry> getCertificates()
	{
		return certificates;
	}
}
