/*
 * Declares the in-JVM contract for a bean whose calls take values such as a form number, database
 * name, key and session id and return a String. It also has one call returning an ArrayList, a
 * setter taking a String-to-String map, and remove. Two overload pairs exist: getBlankDomForAdd
 * adds a trailing calcSource, and the two edit methods add a trailing finalCollection list. Every
 * call except the setter and remove declares both RemoteException and ITMException, so callers
 * must handle both.
 */
package ibase.webitm.ejb;

import ibase.webitm.utility.ITMException;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.Local;

@Local
public interface MasterDataStatefulLocal
{
	/**
	 * dwCollection is a raw ArrayList, so the compiler checks no element type; caller and
	 * implementation must agree on what it holds.
	 */
	public String getXMLFromDBForEdit(String formNo, String dbName, int mode, String keyValue, String xtraParams, String sessionID,
			ArrayList dwCollection, String editFlag, String transKey) throws java.rmi.RemoteException, ITMException;

	public String getTransactionXMLForEdit(String formNo, String dbName, int mode, String keyValue, String xtraParams, String sessionID,
			ArrayList dwCollection, String editFlag, String transKey) throws java.rmi.RemoteException, ITMException;

	public String getBlankDomForAdd(String formNo, String dbName, String editFlag, ArrayList dwCollection, String xtraParams, String sessionId) throws java.rmi.RemoteException, ITMException;

	public String getBlankDomForAdd(String formNo, String dbName, String editFlag, ArrayList dwCollection, String xtraParams, String sessionId, String calcSource) throws java.rmi.RemoteException, ITMException;

	public String getBlankTaxDomForAdd(String mainTaxFormNo) throws java.rmi.RemoteException, ITMException;

	public void remove();

	public String getTransactionXMLForEditFromWFDB(String formNo, String dbName, int mode, String keyValue, String xtraParams, String sessionID,
			ArrayList dwCollection, String editFlag, String transKey) throws java.rmi.RemoteException, ITMException;

	public String getDraftEditXml(String formNo, String dbName, String pkString, String sessionID) throws java.rmi.RemoteException, ITMException;

	public ArrayList getDetailFormNoList(String formNo, String ctx, String xtraParams) throws java.rmi.RemoteException, ITMException;

	public void setFormWisePkFldNameMap(HashMap<String, String> pkFldNameMap);

	/**
	 * This overload differs from the nine-argument form above only by the trailing raw ArrayList
	 * finalCollection, so argument count alone picks which one runs.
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
