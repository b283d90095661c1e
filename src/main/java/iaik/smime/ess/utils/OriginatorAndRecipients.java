/*
 * Bundles an OriginatorInfo, an array of RecipientInfo and a key-encryption AlgorithmID with an
 * int index, for use only inside this package.
 */
package iaik.smime.ess.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;

/**
 * Holds originator info, recipient infos, an algorithm and an index.
 *
 */
class OriginatorAndRecipients
{
    int index;
    OriginatorInfo originatorInfo;
    RecipientInfo[] recipientInfos;
    AlgorithmID algorithmID;
    
    OriginatorAndRecipients()
    {
        // An index of -1 marks an instance built without values; every other field stays null.
        index=-1;
    }
    
    OriginatorAndRecipients(OriginatorInfo originatorInfo, RecipientInfo[] recipientInfos, AlgorithmID keyEncryptionAlgID, int twinIndex)
    {
        this.originatorInfo=originatorInfo;
        this.recipientInfos=recipientInfos;
        this.algorithmID=keyEncryptionAlgID;
        this.index=twinIndex;
    }
    
    int getIndex()
    {
        return this.index;
    }
    
    AlgorithmID getAlgorithmID()
    {
        // Hands out a clone of the stored AlgorithmID rather than the instance itself, and a null
        // ID yields null.
        return (AlgorithmID) (this.algorithmID==null ? null : this.algorithmID.clone());
    }

    OriginatorInfo getOriginatorInfo()
    {
        return this.originatorInfo;
    }
    
    RecipientInfo[] getRecipientInfos()
    {
        // Returns the stored array itself, not a copy.
        return this.recipientInfos;
    }
}
