/*
 * Validator contract for SMS formats: wfValData checks a transaction given either as XML strings
 * or as parsed DOM documents, with edit flag, extra parameters and transaction id, and returns a
 * String result.
 */
package ibase.ejb;

import ibase.webitm.ejb.ValidatorLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import org.w3c.dom.Document;

public interface E12SMSFormatCompLocal extends ValidatorLocal {

	String wfValData(String xmlString, String xmlHeader, String xmlDetail, String editFlag, String xtraParams,
			String tranId) throws RemoteException, ITMException;
	
	public String wfValData(Document xmlString, Document xmlHeader, Document xmlDetail, String editFlag, String xtraParams,String tranId) throws RemoteException, ITMException ;	

}
