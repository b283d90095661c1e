/*
 * Package-private base for IAIK SDSEncodeListener subclasses. It holds the data digest and sign
 * properties set before encoding, plus an exception field that subclasses set and callers read
 * through getException, which stays null until one is stored.
 */
package pl.pelritec.android.cryptoapi.etsi;

import iaik.cms.SDSEncodeListener;

import pl.pelritec.android.cryptoapi.SignProperties;

// package private abstract class
abstract class UniSDSEncodeListener extends SDSEncodeListener {
	
	protected byte[] dataDigest;
	protected Exception exception = null;
	protected SignProperties signProperties = null;
	
	public Exception getException() {
		return exception;
	}
	
	public SignProperties getSignProperties() {
		return signProperties;
	}
	
	public void setSignProperties(SignProperties signProperties) {
		this.signProperties = signProperties;
	}
	
	public void setDataDigest(byte[] dataDigest) {
		this.dataDigest = dataDigest;
	}
}
