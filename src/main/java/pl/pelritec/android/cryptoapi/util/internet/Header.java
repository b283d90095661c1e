/*
 * Holds one MIME header field as a name and a value, and prints it as a header line such as
 * "Content-Type: text/plain".
 */
package pl.pelritec.android.cryptoapi.util.internet;

/**
 * Pole nagłówka MIME; toString daje "nazwa: wartość".
 */
public class Header {

	private final String name;
	private final String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
