/*
 * Declares the same two wfValData overloads as E12SMSParamCompLocal, taking XML strings or DOM
 * documents plus edit flag, extra parameters and transaction id; both return the validation result
 * as a String.
 */
package ibase.ejb;

import ibase.webitm.ejb.ValidatorLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

import org.w3c.dom.Document;

@Local
public interface E12SMSParamCompRemote extends ValidatorLocal {
	public String wfValData(String aXmlString, String aXmlHeader, String aXmlDetail, String aEditFlag, String aXtraParams,
			String aTranID)throws RemoteException, ITMException;
	public String wfValData(Document dom, Document dom2, Document dom3, String aEditFlag, String aXtraParams,String aTranID) throws RemoteException, ITMException;
}
