/*
 * Declares the in-JVM contract of a bean driven through many small setters plus String-returning
 * operations that take form numbers, object contexts, key values and session ids. Many members
 * come as set/get pairs over one value, such as editor id, edit flags, plan date, run mode, detail
 * dom id, object context and the max dom id map. Three processRequest overloads take a
 * java.sql.Connection supplied by the caller. searchNode works directly on W3C DOM Document and
 * Node objects.
 */
package ibase.webitm.ejb;

import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.Local;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Local
public interface MasterStatefulLocal
{
	public void setArgFieldNames(String argFields) throws java.rmi.RemoteException, ITMException;

	public void setArgFieldTypes(String argFieldTypes) throws java.rmi.RemoteException, ITMException;

	public void setArgFieldValues(String argFieldValues) throws java.rmi.RemoteException, ITMException;

	public void setAdvQuery(String query) throws java.rmi.RemoteException, ITMException;

	public void setAccFilterQuery(String query) throws java.rmi.RemoteException, ITMException;

	/**
	 * setUserInfo is overloaded: this form takes a whole UserInfoBean, the later one only a
	 * userName and edpLocId string, and both declare only RemoteException.
	 */
	public void setUserInfo(UserInfoBean value) throws java.rmi.RemoteException;

	public void setRequestParamStr(String requestParamStr) throws java.rmi.RemoteException, ITMException;

	/**
	 * getContextTitlesList and the three scan-list methods below return raw ArrayLists, so callers
	 * must cast each element themselves.
	 */
	public ArrayList getContextTitlesList(String contextName) throws java.rmi.RemoteException, ITMException;

	public String toXSL(String xml, String formpath, String checkFlag, String language, String sessionID, String pkStr, String argStr) throws java.rmi.RemoteException, ITMException;

	public String getXMLDataForBrow(String formPath, boolean firstLoad, String extraParamValue, String sessionID, String pkStr) throws java.rmi.RemoteException, ITMException;

	public String getXMLDataForDetail(String str, String extraParamValue, String sessionID) throws java.rmi.RemoteException, ITMException;

	public String applyItemChange(String str) throws java.rmi.RemoteException, ITMException;

	public String handleAction(String str, String keyValue, String appName) throws java.rmi.RemoteException, ITMException;

	public String setActionData(String actiondata, String sessionID) throws java.rmi.RemoteException, ITMException;

	public String updateDetailDom(String str) throws java.rmi.RemoteException, ITMException;

	/**
	 * abort declares plain Exception as well as RemoteException, so a caller has to catch
	 * Exception; the two getTransCopyXMLString overloads and getPKFieldName do the same.
	 */
	public String abort() throws java.rmi.RemoteException, Exception;

	public String saveDraftObject(String str) throws java.rmi.RemoteException, ITMException;

	public String getTaxXMLString(String keyValue, String sessionID) throws java.rmi.RemoteException, ITMException;

	public void setEditorId(String editorId);

	public String getEditorId();

	public String getMsgNo();

	public String getMsgString();

	/**
	 * All three processRequest overloads take a boolean saf and a Connection from the caller. This
	 * one also takes parameter names, one value string, an isBrow flag and dbName; the next drops
	 * the names and flag; the third takes a UserInfoBean and xmlString in place of dbName.
	 */
	public String processRequest(String[] paramNames, String paramValues, boolean isBrow,String dbName,boolean saf, java.sql.Connection conn)
	throws java.rmi.RemoteException, ITMException;

	public String processRequest(String paramValue,String dbName,boolean saf, java.sql.Connection conn)
	throws java.rmi.RemoteException, ITMException;

	public String processRequest(UserInfoBean userInfo,String xmlString,boolean saf, java.sql.Connection conn)
	throws java.rmi.RemoteException, ITMException;

	public String executeConfirm(String actionNode) throws java.rmi.RemoteException, ITMException;

	/**
	 * The six-argument overload below adds only the boolean preserveOldDomId; this form leaves it
	 * out.
	 */
	public String getDetailXMLDomString(String formNo, String ctx, String colValue, String xtraParams, String transId) throws java.rmi.RemoteException, ITMException;

	public String getFilteredActions(String formNo, String ctx) throws java.rmi.RemoteException, ITMException;

	public String getDataXML(String formno, String objContext, String keyString, String xtraParams) throws java.rmi.RemoteException, ITMException;

	/**
	 * This getDataXML differs from the one above only by the trailing sessionId.
	 */
	public String getDataXML(String formno, String objContext, String keyString, String xtraParams, String sessionId) throws java.rmi.RemoteException, ITMException;

		public void setTransInfo(String formNo, String transId) throws java.rmi.RemoteException, ITMException;

		public String getDetailCopyXMLString(String detailStr, String config) throws java.rmi.RemoteException, ITMException;

		public String getTransCopyXMLString(String tableNames, String selectCriteria, String sqlQuery, String sessionID) throws java.rmi.RemoteException, ITMException, Exception;

		/**
		 * preservePKValue is the boxed Boolean, so a caller may pass null here, unlike the
		 * primitive boolean flags elsewhere in this interface.
		 */
		public String getTransCopyXMLString(String tableNames, String selectCriteria, String sqlQuery, String sessionID, Boolean preservePKValue) throws java.rmi.RemoteException, ITMException, Exception;

		public ArrayList getScanFlagList(String str) throws java.rmi.RemoteException, ITMException;

		public ArrayList getScanMetadataList(String formNo) throws java.rmi.RemoteException, ITMException;

		public ArrayList getAutoAcceptScanList(String formName) throws java.rmi.RemoteException, ITMException;

		public void setUserInfo(String userName, String edpLocId) throws java.rmi.RemoteException;

		public String getParameterValue(String keyParam) throws java.rmi.RemoteException, ITMException;

		public String getDetailXMLDomString(String formNo, String ctx, String colValue, String xtraParams, String transId, boolean preserveOldDomId) throws java.rmi.RemoteException, ITMException;

		/**
		 * remove and many accessors from here on declare no checked exception, unlike most
		 * operations above.
		 */
		public void remove();

		public void setCoreModelId(int coreModelId) throws java.rmi.RemoteException;

		public boolean getIsDetailRepeat(String parentform) throws java.rmi.RemoteException, ITMException;

		public String getTranId() throws java.rmi.RemoteException, ITMException;

		public void setTransactionEditforWF(boolean transactionEdit) throws java.rmi.RemoteException;

		public void setDataUpload(boolean dataUpload);

		/**
		 * calculateTax is overloaded: this form takes a form number and context and declares
		 * RemoteException, while the no-argument form further down declares only ITMException.
		 */
		public String calculateTax(String formNo, String ctx) throws java.rmi.RemoteException, ITMException;

		/**
		 * Members written without public, such as this one, are still public, because interface
		 * members are public by rule of the language.
		 */
		void setEditor(String editor);

		/**
		 * setData declares ITMException but not RemoteException, unlike most setters above it.
		 */
		public void setData(String data) throws ITMException;

		public String getAppendXML(String ctx, String appendedXML, String ctx1, String xtraParams) throws java.rmi.RemoteException, ITMException;

		public String getCalculateTax(String detailFormNo, String formNo, String dbName) throws java.rmi.RemoteException, ITMException;

		public String getReplaceTaxDom(String detailFormNo, String formNo, String key, String dbName) throws java.rmi.RemoteException, ITMException;

		void setPlanDate(String planDate);

		String getPlanDate();

		void setCalComp(String calComp);

		String getCalComp();

		void setFileUpload(boolean fileUpload);

		String getRunMode();

		void setRunMode(String runMode);

		public void setTransCopy(boolean transCopy);

		public String getDetailDomData();

		public void setRetainPkValue(boolean retainPkValue);

		public String getXtraParams()throws ITMException;

		public String getErrorNodes(String source,String xmlString);

		void setCurrentDetailValidated(boolean currentDetailValidated);

		public String getCurrentFormDetail(String formNo) throws java.rmi.RemoteException, ITMException;

		public String getObjPropValue(String objContext,String propertName);

		String getEditor();

	    public Node searchNode(Document doc,String objContext,String code,String val)throws ITMException;
	    public String validateAndPerformAction(String srlNoData,String param) throws RemoteException, ITMException;
	    public String updateDetailDomOnCancel(String detailDom)throws RemoteException, ITMException;

		public String calculateTax()throws ITMException;

		public String getDetailDomId();

		public void setDetailDomId(String detailDomId);

		public String getObjContext();
	
		public void setObjContext(String objContext);
		
		public String getPKFieldName()throws Exception;

		/**
		 * The max dom id map is a raw HashMap, so neither key nor value types are checked;
		 * contrast the typed HashMap<String, String> taken by setFormWisePkFldNameMap.
		 */
		public HashMap getMaxDomIdMap();

		public void setMaxDomIdMap(HashMap maxDomIdMap);

		/**
		 * setEditFlag and setLocalEditFlag declare RemoteException and ITMException, while their
		 * getters declare none.
		 */
		public void setEditFlag(String val) throws RemoteException,ITMException;

		public String getEditFlag();

		public void setLocalEditFlag(String val) throws RemoteException,ITMException;

		public String getLocalEditFlag();

		public String populateAttachmentData(String objData, String objContext) throws java.rmi.RemoteException, ITMException;

		public void setDataUploadAutoConfirm(boolean dataUploadAutoConfirm);
		public String getHeaderPKFieldValues();
		public void setHeaderPKFieldValues(String headerPKFieldValues);
		public void setUploadBatchId(String uploadBatchId);
		/**
		 * addDetailDataInCache takes no argument and returns nothing, so whatever it works on
		 * comes from the bean's own state or its environment.
		 */
		public void addDetailDataInCache();
}
