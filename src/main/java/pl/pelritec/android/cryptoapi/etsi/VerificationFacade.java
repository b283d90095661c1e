/*
 * Parses a signature stream and builds a tree of ETSISignatureInfo objects: one node per
 * SignerInfo, each with its counter signatures nested recursively. The numbering is the same
 * depth-first pre-order as UniETSIUtils.searchForSignnerAndParentById, so an index taken from this
 * tree names the same signature there. The counter is an instance field that getSignatures resets
 * before buildSignatureTree and buildCounterSignatureTree advance it.
 */
package pl.pelritec.android.cryptoapi.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.utils.ASN1InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;

public class VerificationFacade {
	/**
	 * Per-instance running index, advanced once for each signature node created during one
	 * getSignatures call.
	 */
	private int signatureIndex;

	/**
	 * Tworzy drzewo podpisow: lista podpisow glownych, kazdy z kontrasygnatami
	 * zagniezdzonymi rekurencyjnie. Podpisy numerowane sa kolejno od 0.
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 * @throws UniETSIException
	 * @throws CMSException
	 * @throws CodingException
	 */
	List<ETSISignatureInfo> getSignatures(InputStream is) throws IOException, UniETSIException, CodingException, CMSException{
		// The reset to -1 makes the first SignerInfo index 0 on every call to the same instance.
		signatureIndex = -1;
		if (is== null){
			throw new IllegalArgumentException("is is null");
		}
		SignedDataStream signedData;
		try{
			signedData = new SignedDataStream(new ASN1InputStream(is));
		}catch (Exception e) {
			// Any failure in parsing, not only CMSParsingException, is reported as
			// UNI_ETSI_SIGNATURE_NOT_SIGNED.
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
		
		if (SignedDataStream.EXPLICIT == signedData.getMode()) {
			// podpis explicit - dane nie sa dostepne, uzywana jest pusta zawartosc
			signedData.setInputStream(new ByteArrayInputStream(new byte[0]));
		}
		
		// wczytanie zawartosci
		IOUtils.copy(signedData.getInputStream(), new NullOutputStream());
		
		
		
		// The content was read to the end just above, so the signer information is available when
		// the nodes are built.
		return buildSignatureTree(signedData);
	}
	
	private List<ETSISignatureInfo> buildSignatureTree(SignedDataStream signedData) throws CodingException, CMSException, UniETSIException{
		List<ETSISignatureInfo> list = new ArrayList<ETSISignatureInfo>();
		SignerInfo[] signer_infos = signedData.getSignerInfos();
		for (int i = 0; i < signer_infos.length; i++) {

			SignerInfo signerInfo = signer_infos[i];
			signatureIndex++;
			ETSISignatureInfo signatureInfo = new ETSISignatureInfo(signedData,
					signerInfo, signatureIndex);
			list.add(signatureInfo);
			
			// Each top-level counter signature gets its index before its own children are visited,
			// giving the pre-order numbering.
			Attribute[] counterSignatures = signer_infos[i].getUnsignedAttributes(ObjectID.countersignature);
			if (counterSignatures == null)
				continue;
			for (int j = 0; j < counterSignatures.length; j++) {
				// Decoding failures here are not caught; the CodingException propagates and no
				// partial tree is returned.
				CounterSignature counterSignature = (CounterSignature)counterSignatures[j].getAttributeValue();
				signatureIndex++;
				ETSISignatureInfo counterSignatureInfo = new ETSISignatureInfo(signedData,counterSignature, signatureIndex);
				signatureInfo.addCounterSignature(counterSignatureInfo);
				buildCounterSignatureTree(signedData, counterSignature, counterSignatureInfo);
			}
		}
		return list;
	}
	
	private void buildCounterSignatureTree(SignedDataStream signedData, CounterSignature counterSignature,
			ETSISignatureInfo counterSignatureInfo) throws CodingException, CMSException, UniETSIException{
		Attribute[] childCounterSignatures = counterSignature.getUnsignedAttributes();
		if (childCounterSignatures == null)
			return;
		
		for (int j = 0; j < childCounterSignatures.length; j++) {

			// Nested unsigned attributes of other types are skipped without advancing the index,
			// exactly as in the UniETSIUtils search.
			if(!childCounterSignatures[j].getType().equals(ObjectID.countersignature))
				continue;

			CounterSignature childCounterSignature = 
				(CounterSignature)childCounterSignatures[j].getAttributeValue();						
			signatureIndex++;
			ETSISignatureInfo i = new ETSISignatureInfo(signedData, childCounterSignature, signatureIndex);
			counterSignatureInfo.addCounterSignature(i);
			// Depth-first recursion: the whole subtree of this child is numbered before its next
			// sibling.
			buildCounterSignatureTree(signedData, childCounterSignature, i);
		}
	}
}
