/*
 * Abstract IQ base that copies the from and to addresses out of an IQFromTo source; a null source
 * leaves both unset.
 */
package app.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;

public abstract class AddressedIQ extends IQ {
    public AddressedIQ(String childElementName, String childElementNamespace,IQFromTo source)
    {
        super(childElementName,childElementNamespace);
        if(source!=null){
            this.setFrom(source.getFrom()) ;
            this.setTo(source.getTo());

        }

    }


}
