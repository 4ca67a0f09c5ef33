/*
 * Local EJB contract for validating SMS parameter data: wfValData accepts the record, header and
 * detail either as XML strings or as DOM documents, together with edit flag, extra parameters and
 * transaction id.
 */
package ibase.ejb;

import ibase.webitm.ejb.ValidatorLocal;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import javax.ejb.Local;

import org.w3c.dom.Document;

@Local
public interface E12SMSParamCompLocal extends ValidatorLocal 
{
public String wfValData(String aXmlString, String aXmlHeader, String aXmlDetail, String aEditFlag, String aXtraParams,
		String aTranID)throws RemoteException, ITMException;
public String wfValData(Document dom, Document dom2, Document dom3, String aEditFlag, String aXtraParams,String aTranID) throws RemoteException, ITMException ;
}
