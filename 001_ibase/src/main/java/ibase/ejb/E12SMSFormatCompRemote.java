/*
 * Holds the same two wfValData overloads as the local SMS format interface, taking the transaction
 * as XML text or as DOM documents; it extends ValidatorLocal, so it also carries the local
 * validator methods.
 */
package ibase.ejb;

import ibase.webitm.ejb.ValidatorLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import org.w3c.dom.Document;

public interface E12SMSFormatCompRemote extends ValidatorLocal 
{

	String wfValData(String xmlString, String xmlHeader, String xmlDetail, String editFlag, String xtraParams,
			String tranId) throws RemoteException, ITMException;
	
	public String wfValData(Document xmlString, Document xmlHeader, Document xmlDetail, String editFlag, String xtraParams,String tranId) throws RemoteException, ITMException ;	

}
