package pl.pelritec.android.mobilesign.acr32;

public final class BuildConfig {
	/**
	 * Flaga wskazuje, czy aplikacja stworzona jest w celu debugowania.
	 */
	public final static boolean DEBUG = true;
}
