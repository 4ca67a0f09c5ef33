/*
 * Declares, name for name and signature for signature, the same operations as
 * MasterDataStatefulLocal, for clients that reach the bean through the EJB remote mechanism. These
 * are String-returning edit and add calls keyed by form number, database name and session, one
 * ArrayList-returning call, a map setter and remove. The two interfaces are declared separately,
 * so a method added to one is not callable through the other until it is declared there too.
 */
package ibase.webitm.ejb;

import ibase.webitm.utility.ITMException;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.Remote;

@Remote
public interface MasterDataStatefulRemote {
	public String getXMLFromDBForEdit(String formNo, String dbName, int mode,
			String keyValue, String xtraParams, String sessionID,
			ArrayList dwCollection, String editFlag, String transKey)
	throws java.rmi.RemoteException, ITMException;

	public String getTransactionXMLForEdit(String formNo, String dbName, int mode,
			String keyValue, String xtraParams, String sessionID,
			ArrayList dwCollection, String editFlag, String transKey)
	throws java.rmi.RemoteException, ITMException;	

	public String getBlankDomForAdd(String formNo,String dbName,String editFlag, ArrayList dwCollection, String xtraParams, String sessionId)
	throws java.rmi.RemoteException, ITMException;

	public String getBlankDomForAdd(String formNo,String dbName,String editFlag, ArrayList dwCollection, String xtraParams, String sessionId, String calcSource)
	throws java.rmi.RemoteException, ITMException;
	
	public String getBlankTaxDomForAdd(String mainTaxFormNo)
	throws java.rmi.RemoteException, ITMException;

	public void remove();

	public String getTransactionXMLForEditFromWFDB(String formNo, String dbName, int mode,
			String keyValue, String xtraParams, String sessionID,
			ArrayList dwCollection, String editFlag, String transKey)
	throws java.rmi.RemoteException, ITMException;

	public String getDraftEditXml(String formNo, String dbName, String pkString, String sessionID)
	throws java.rmi.RemoteException, ITMException;
	
	public ArrayList getDetailFormNoList(String formNo, String ctx, String xtraParams)
	throws java.rmi.RemoteException, ITMException;

	/**
	 * setFormWisePkFldNameMap and remove are the only methods in this interface that declare no
	 * checked exception.
	 */
	public void setFormWisePkFldNameMap(HashMap<String, String> pkFldNameMap);
	
	/**
	 * The extra raw ArrayList finalCollection is the only difference from the nine-argument
	 * overload above; its element type is unchecked, so both sides must agree on its contents.
	 */
	public String getXMLFromDBForEdit(String formNo, String dbName, int mode,
			String keyValue, String xtraParams, String sessionID,
			ArrayList dwCollection, String editFlag, String transKey, ArrayList finalCollection)
	throws java.rmi.RemoteException, ITMException;

	
	public String getTransactionXMLForEdit(String formNo, String dbName, int mode,
			String keyValue, String xtraParams, String sessionID,
			ArrayList dwCollection, String editFlag, String transKey, ArrayList finalCollection)
	throws java.rmi.RemoteException, ITMException;	

}
