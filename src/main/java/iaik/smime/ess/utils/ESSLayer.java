package iaik.smime.ess.utils;

import iaik.smime.EncryptedContent;
import iaik.smime.SignedContent;

import java.io.IOException;

import javax.activation.DataHandler;

public class ESSLayer
{

    public static final int SIGNED_DATA = 0;
    
    public static final int ENVELOPED_DATA = 1;
    
    private ESSLayerException exception;
    
    protected int type_;
    
    protected DataHandler dataHandler_;
    
    protected Object content_;
    
    /**
     * Leaves the type at -1, so layers built this way (those recording a parsing failure) match
     * neither SIGNED_DATA nor ENVELOPED_DATA.
     */
    ESSLayer()
    {
        type_ = -1;
    }
    
    public ESSLayer(Object c)
    {
        this();
        if (c == null)
        {
            throw new NullPointerException("Cannot create ESSLayer for null content!");
        }
        content_ = c;
        // Content that is neither SignedContent nor EncryptedContent keeps type -1.
        if (content_ instanceof SignedContent)
        {
            type_ = ESSLayer.SIGNED_DATA;
        }
        else if (content_ instanceof EncryptedContent)
        {
            type_ = ESSLayer.ENVELOPED_DATA;
        }
    }
    
    /**
     * Unlike the public constructor, this does no null check and takes the type as given.
     */
    protected ESSLayer(Object c, int type)
    {   
        content_ = c;
        type_ = type;
    }
    
    void setException(ESSLayerException ex)
    {
        exception = ex;
    }
    
    /**
     * Returns the content of this Layer. If no content has been set yet,
     * it is read from the contained DataHandler, if any.
     * @return Object - the object represented by this layer
     * @throws IOException
     */
    public Object getContent() throws IOException
    {
        // The content is read from the handler at most once and then cached. It stays null if
        // neither content nor a handler was ever set.
        if (content_ == null)
        {
            if (dataHandler_ != null)
            {
                content_ = dataHandler_.getContent();
            }
        }
        return content_;
    }
    
    /**
     * @return Returns the contained DataHandler, if any.
     */
    public DataHandler getDataHandler()
    {
        return dataHandler_;
    }
    
    public ESSLayerException getException()
    {
        return exception;
    }
    
    public int getType()
    {
        return type_;
    }
    
    protected void setDataHandler(DataHandler dh)
    {
        dataHandler_ = dh;
    }

}
