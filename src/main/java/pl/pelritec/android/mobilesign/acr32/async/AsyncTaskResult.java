/*
 * Carries the outcome of background work back to the caller. Each constructor sets exactly one
 * field, so a null getError means success even when the result itself is null.
 */
package pl.pelritec.android.mobilesign.acr32.async;

/**
 * Wynik zadania wykonywanego w tle: wartość albo błąd, który je przerwał.
 *
 * @param <T> typ wyniku
 */
public class AsyncTaskResult<T> {

	private T result;

	private Throwable error;

	public AsyncTaskResult(final T result) {
		this.result = result;
	}

	/**
	 * The Exception is stored in the Throwable field, and getResult then stays null.
	 */
	public AsyncTaskResult(final Exception error) {
		this.error = error;
	}

	/**
	 * @return wynik zadania lub null, gdy wystąpił błąd
	 */
	public T getResult() {
		return result;
	}

	/**
	 * @return błąd zadania lub null, gdy zakończyło się powodzeniem
	 */
	public Throwable getError() {
		return error;
	}
}
