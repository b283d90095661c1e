/*
 * Mutable holder describing one file: the file and an associated file, its signature type, its
 * signature count, and whether it is encrypted, a PDF, or PAdES. It has no validation and no logic
 * beyond its getters and setters.
 */
package pl.pelritec.android.mobilesign.acr32.sign;

import java.io.File;

import pl.pelritec.android.cryptoapi.util.SignatureType;

public class FileInfo {

    /**
     * Both File references start as null and stay null until their setters are called.
     */
    private File file = null;
    private File associatedFile = null;
    /**
     * Has no initializer, so it is null until setSignatureType is called.
     */
    private SignatureType signatureType;
    /**
     * Starts at 0; the setter stores any int unchecked, including negatives.
     */
    private int numberOfSignatures = 0;
    private boolean encrypted = false;
    private boolean pdf = false;
    private boolean PAdES = false;
    
    public FileInfo() {
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public int getNumberOfSignatures() {
        return numberOfSignatures;
    }

    public void setNumberOfSignatures(int numberOfSignatures) {
        this.numberOfSignatures = numberOfSignatures;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isPdf() {
        return pdf;
    }

    public void setPdf(boolean pdf) {
        this.pdf = pdf;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(SignatureType signatureType) {
        this.signatureType = signatureType;
    }
    
    public boolean isPAdES() {
        return PAdES;
    }

    public void setPAdES(boolean PAdES) {
        this.PAdES = PAdES;
    }

    public File getAssociatedFile() {
        return associatedFile;
    }

    public void setAssociatedFile(File associatedFile) {
        this.associatedFile = associatedFile;
    }

}
