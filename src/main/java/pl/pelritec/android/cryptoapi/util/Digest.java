/*
 * Computes message digests of files, streams and byte arrays by pushing the data through a
 * DigestInputStream into a sink that discards it. Every overload ends in the InputStream-and-name
 * version, which reads the stream to its end. digestString then formats the result as hex split
 * into columns.
 */
package pl.pelritec.android.cryptoapi.util;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

public class Digest {

    public static byte[] digest(File file, String digestAlgName) throws IOException, NoSuchAlgorithmException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The stream opened here is closed in finally even when digesting fails, because the
            // InputStream overload never closes the stream it is given.
            return Digest.digest(fis, digestAlgName);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    public static byte[] digest(InputStream sourceStream, String digestAlgName) throws IOException, NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException before any data is read if no installed provider offers
        // the name.
        final MessageDigest digest = MessageDigest.getInstance(digestAlgName);
        final DigestInputStream dis = new DigestInputStream(sourceStream, digest);
        // Copying into a null sink drives the whole stream through the digest, which updates as
        // bytes are read; the bytes themselves are dropped.
        IOUtils.copy(dis, new NullOutputStream());
        final byte[] hash = digest.digest();
        return hash;
    }

    public static byte[] digest(InputStream sourceStream, AlgorithmID alg) throws IOException, NoSuchAlgorithmException {
        return digest(sourceStream, alg.getName());
    }

    public static byte[] digest(byte[] data, String digestAlgName) throws NoSuchAlgorithmException, IOException {
        return digest(new ByteArrayInputStream(data), digestAlgName);
    }

    public static String digestString(byte[] data, String digestAlgName, int columnSize) throws NoSuchAlgorithmException,
            IOException {
        final byte[] dg = digest(new ByteArrayInputStream(data), digestAlgName);
        return StringUtils.addSpaces(HexUtil.bytesToHex(dg), columnSize);
    }
}
