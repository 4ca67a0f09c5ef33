/*
 * Backs a document content library with Hibernate sessions and plain JDBC. It reads per-user
 * document rows and enriches them with content and transaction-link data as JSON, and it updates
 * pinned flags, access dates and document status. It also stores links between documents and
 * transactions, builds lookup SQL from popup-help definitions to list linked and linkable
 * transactions, and records which users a document is shared with. Nearly every Hibernate method
 * opens its own session from the factory for the given tranDB and closes it in finally, while the
 * sharing methods use a ConnDriver connection. Instance fields carry results between calls:
 * getUserDocContentsDetails fills refrenceArr for getReferences, and getAssociateData seeds
 * assocObjMap, which getObjDetails completes.
 */
package ibase.hibernate.dao;

import ibase.bis.utility.BISUtility;
import ibase.hibernate.bean.DocContents;
import ibase.hibernate.bean.DocTransLink;
import ibase.hibernate.bean.ObjDetails;
import ibase.hibernate.bean.RefSer;
import ibase.hibernate.bean.UserDocContent;
import ibase.hibernate.utility.HibernateUtil;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-instance state, so one instance accumulates references and associated objects over
 * every call made on it.
 */
public class ContentLibraryDao {
	/**
	 * Passed to bisUtility.getErrorJsonString through getResponseTo when updateSharedUsersDetails
	 * builds its success response.
	 */
	private String responseTo="vision";
	private BISUtility bisUtility=new BISUtility();
	List<UserDocContent> contentData=new ArrayList<UserDocContent>();
	JSONObject refSerListObj=new JSONObject();
	/**
	 * One object per distinct non-empty refSer, with its description, appended by
	 * getUserDocContentsDetails and returned by getReferences; nothing in this class clears it, so
	 * a second call on the same instance adds further entries.
	 */
	JSONArray refrenceArr=new JSONArray();
	/**
	 * JSON form of each ObjDetails in assocObjMap, appended by getAssociateData; like assocObjMap
	 * it is never cleared here.
	 */
	List<JSONObject> assocObjList = new ArrayList<JSONObject>();
	/**
	 * Keyed by window name as produced by getObjList (the 'w_' prefix plus OBJ_NAME);
	 * getAssociateData seeds the entries and getObjDetails fills them in place.
	 */
	HashMap<String, ObjDetails> assocObjMap = new HashMap<String, ObjDetails>();

	/**
	 * Returns the UserDocContent rows the user owns or that a ShareDocs row lists for that user,
	 * limited to status A or S; on a HibernateException the error is logged and the empty list
	 * created below is returned.
	 */
	@SuppressWarnings("unchecked")
	public List<UserDocContent> getUserDocContent(String userId,String tranDB) 
	{
		List<UserDocContent> contentList=new ArrayList<UserDocContent>();
		Session session = null;
		try {
			session = HibernateUtil.getSessionFactory(tranDB).openSession();
			BaseLogger.log("3", null, null, "Inside getuserDocContent userId: ["+userId+"]");
			Query query=session.createQuery("from UserDocContent where ( userId=:userId or docId in (select docId from ShareDocs where userId = :userId)) and docStatus in ('A', 'S')");
			query.setParameter("userId", userId);
			contentList=query.getResultList();
			BaseLogger.log("3", null, null, "contentList ::"+contentList);
		} catch (HibernateException e) {
			BaseLogger.log("0", null, null, "HibernateException :");
			BaseLogger.log("0", null, null, e.getMessage());
		}
		finally
		{
			// If openSession failed, session is still null and the resulting exception is
			// swallowed here, so the caller just gets the list as it stood.
			try {
				session.close();
			} catch (Exception e) {
			}
		}
		return contentList;
	}
	
	/**
	 * Produces {"userDocContents":[...]}, one object per docId in docIdList order, each starting
	 * from the UserDocContent bean for that id; the reference descriptions are not in the result
	 * but go into refrenceArr for getReferences. On a Hibernate or JSON failure the exception is
	 * logged and the object is returned as far as it was built, which is empty if the failure came
	 * before the final put.
	 */
	public JSONObject getUserDocContentsDetails(Map<String, UserDocContent> userDocContentMap, List<String> docIdList,String tranDB) {
		JSONObject docDetailJson= new JSONObject();
		try{
			JSONArray docContentDetails=new JSONArray();
			BaseLogger.log("3", null, null, "docIdList ::::::" + docIdList);
			// Both lookups fetch all documents in one query each, so the loop below does no
			// database work per document.
			Map<String, List<DocTransLink>> docTransLinkMap = getDocTransLink(docIdList, tranDB);
			BaseLogger.log("3", null, null, "docTransLinkMap  :::::"+docTransLinkMap);
			Map<String, DocContents> docContentsMap = getDocContents(docIdList, tranDB);
			HashMap<String, JSONArray> docIdMap = new HashMap<String, JSONArray>();
			List<String> refSerList = new ArrayList<String>();
			for(String docId: docIdList) {
				boolean isDocShared = false;
				UserDocContent userDocContent = userDocContentMap.get(docId);
				// org.json builds the object from the bean's public getters, so every getter of
				// UserDocContent becomes a key.
				JSONObject userDocContentObj = new JSONObject(userDocContent);
				BaseLogger.log("3", null, null, "userDocContentObj ::::"+userDocContentObj);
				DocContents docContents = docContentsMap.get(docId);

				// Documents without a DocContents row keep only the bean fields: no docName,
				// docPages or fileType, and no docError key.
				if(docContents != null) {
					userDocContentObj.put("docName", docContents.getDocName());
					userDocContentObj.put("docPages", docContents.getDocPages());
					userDocContentObj.put("addUser", docContents.getAddUser());
					userDocContentObj.put("addDate", docContents.getAddDate());
					userDocContentObj.put("docError", "false");
					userDocContentObj.put("fileType", docContents.getDocType());		
					userDocContentObj.put("extractedData", docContents.getExtractedData());		
				}

				List<DocTransLink> docTransLinkLst = docTransLinkMap.get(docId);
				// Stays empty when the document has no links; otherwise it ends up holding the
				// refSer of the last link in the list.
				String refSer = "";
				if(docTransLinkLst != null) {
					JSONArray docTransRefArray = new JSONArray();
					for(DocTransLink docTransLink: docTransLinkLst) {
						JSONObject docTransRefObj = new JSONObject();
						BaseLogger.log("3", null, null, "docTransLink :::: ["+docTransLink+"]");
						refSer = docTransLink.getRefSer();
						docTransRefObj.put("refSer", refSer);
						docTransRefObj.put("refId", docTransLink.getRefId());
						
						docTransRefObj.put("fileTypeAttach", docTransLink.getFileTypeAttach());
						docTransRefObj.put("docTypeAttach", docTransLink.getDocTypeAttach());					
						BaseLogger.log("3", null, null, "docTransRefObj ::::::" + docTransRefObj); 
						BaseLogger.log("3", null, null, "refSer ::::to check" + refSer); 

						// Collects each refSer once, in first-seen order, for the single
						// description lookup after the loop.
						if (!refSerList.contains(refSer)) {
							refSerList.add(refSer);
						}   
						// Any one link to the COLPST series, compared case-insensitively, marks
						// the whole document as shared.
						if (refSer.equalsIgnoreCase("COLPST")) {
							isDocShared = true;
						}
						docTransRefArray.put(docTransRefObj);				
					}
					// getDocTransLink only stores lists after adding a link, so a list found here
					// is never empty.
					if(docTransRefArray.length() > 0) {
						userDocContentObj.put("REFERENCES", docTransRefArray); 
					}
				} else {
					// Unlinked documents get a single placeholder reference _OTHER, but the value
					// recorded in refSerList is the empty refSer, which the description loop
					// skips.
					JSONObject refSerObj = new JSONObject();
					JSONArray refSerObjArray = new JSONArray();
					refSerObj.put("refSer", "_OTHER");
					refSerObjArray.put(refSerObj); 
					userDocContentObj.put("REFERENCES", refSerObjArray);
					if (!refSerList.contains(refSer)) {
						refSerList.add(refSer);
					}  
				}
				userDocContentObj.put("isShared", isDocShared);
				// Groups docIds by the last refSer seen, so a document with links [A, COLPST] is
				// filed under COLPST and unlinked documents under the empty key.
				JSONArray docIdArr = docIdMap.get(refSer);
				BaseLogger.log("9", null, null, "docIdArr ::::" + docIdArr);
				if(docIdArr == null) {
					docIdArr = new JSONArray();
				}
				docIdArr.put(docId);
				BaseLogger.log("3", null, null, "docIdArr ater put DocId::::" + docIdArr);
				docIdMap.put(refSer, docIdArr);
				BaseLogger.log("3", null, null, "docIdMap ::::" + docIdMap);
				BaseLogger.log("3", null, null, "userDocContentObj ::[" + userDocContentObj + "]");
				docContentDetails.put(userDocContentObj);
			}  
			
			BaseLogger.log("3", null, null, "refSerList ::["+refSerList+"]");                  
 	    	// One query returns descriptions for every collected refSer; series with no RefSer row
 	    	// are absent from the map.
 	    	HashMap<String, RefSer> refSeriesMap = getRefSerList(refSerList,tranDB);
			BaseLogger.log("3", null, null, "refSeriesList ::["+refSeriesMap+"]");
			for (String refSer : refSerList) {
				BaseLogger.log("3", null, null, "refSer.length() ["+refSer.length()+"]");
				// Drops the empty entry that unlinked documents add to refSerList.
				if(refSer.length() == 0)
					continue;
				RefSer refSerObj = refSeriesMap.get(refSer);
				BaseLogger.log("3", null, null, "refSer in refer" + refSer);
				JSONObject refrenceObj = new JSONObject();
				refrenceObj.put("refSer", refSer);
				BaseLogger.log("9", null, null, "refrenceObj ::::" + refrenceObj);
				if (refSerObj != null) {
					refrenceObj.put("refSerDescr", refSerObj.getRefSerDescr());
				} else {
					// A series with no RefSer row still appears in refrenceArr, with a generated
					// text in place of its description.
					refrenceObj.put("refSerDescr", "No Description for " +refSer);
				}
				refrenceArr.put(refrenceObj);
				BaseLogger.log("3", null, null, "refrenceArr in loop " + refrenceArr);
			}      
			BaseLogger.log("3", null, null, "refrenceArr " + refrenceArr );                  

			
			docDetailJson.put("userDocContents", docContentDetails);
			
		} catch (HibernateException e) {
			BaseLogger.log("0", null, null, "getUserDocContentsDetails HibernateException :");
			BaseLogger.log("0", null, null, e.getMessage());
		} catch (JSONException e) {
			BaseLogger.log("0", null, null, "getUserDocContentsDetails JSONException :");
			e.printStackTrace();
		}
		BaseLogger.log("2", null, null, "docDetailJson :: :" + docDetailJson);
		return docDetailJson;
	}
	
/**
 * Maps each refSer code to its RefSer entity using one HQL IN query built by getEnclosedString; on
 * failure the map is returned empty or partly filled.
 */
@SuppressWarnings("unchecked")
private HashMap<String, RefSer> getRefSerList(List<String> refSers,String tranDB) {
	HashMap<String, RefSer> refSeriesMap = new HashMap<String, RefSer>();
	Session session = null;

	try {
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		BaseLogger.log("3", null, null, "Inside getRefSerList refSers: ["+refSers+"]");
		String refSersStr = getEnclosedString(refSers);
		Query query = session.createQuery("from RefSer where refSer in (" + refSersStr + ") order by refSer ");
		List<RefSer> refSerList = query.getResultList();
		for (RefSer refSer : refSerList) {
			refSeriesMap.put(refSer.getRefSer(), refSer);
		}
		BaseLogger.log("3", null, null, "refSerList :::["+refSerList+"]["+refSeriesMap+"]");
	} catch (HibernateException e) {
		BaseLogger.log("0", null, null, "HibernateException :");
		BaseLogger.log("0", null, null, e.getMessage());
	}
	finally
	{
		try {
			session.close();
		} catch (Exception e) {
		}
	}

return refSeriesMap;
}
@SuppressWarnings("unchecked")
private Map<String, DocContents> getDocContents(List<String> docIdList, String tranDB) {
	Map<String, DocContents> contentHMap = new HashMap<String, DocContents>();
	Session session = null;
	try {
		session = HibernateUtil.getSessionFactory(tranDB).openSession();   
		BaseLogger.log("3", null, null, "Inside getDocContents docIdList: [" + docIdList + "]");
		String docIdListStr = getEnclosedString(docIdList);
		Query query = session.createQuery("from DocContents where docId in (" + docIdListStr + ") order by docId "); 
		List<DocContents> docContentList = query.getResultList();
		if(docContentList != null) {
			for (DocContents docContents : docContentList) {
				contentHMap.put(docContents.getDocId(), docContents);
			}   
		}
	} catch (HibernateException e) { 
		BaseLogger.log("0", null, null, "HibernateException :");
		BaseLogger.log("0", null, null, e.getMessage());
	}
	finally
	{
		try {
			session.close();
		} catch (Exception e) {
		}
	}
	return contentHMap;
	}


@SuppressWarnings("unchecked")
private Map<String, List<DocTransLink>> getDocTransLink(List<String> docIdList, String tranDB) {
	Map<String, List<DocTransLink>> docTransLinkHMap = new HashMap<String, List<DocTransLink>>();
	Session session = null;
	try {
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		BaseLogger.log("3", null, null, "Inside getDocTransLink docIdList: [" + docIdList + "]");
		String docIdListStr = getEnclosedString(docIdList); 
		BaseLogger.log("3", null, null, "docIdListStr" + docIdListStr);
		Query query = session.createQuery("from DocTransLink where docId in (" + docIdListStr + ")");
		List<DocTransLink> docTransLinkList = query.getResultList();  
		BaseLogger.log("3", null, null, "docTransLinkList   ::::::::::::::"+docTransLinkList);
		if(docTransLinkList != null) {
			for (DocTransLink docTransLink: docTransLinkList) {
				BaseLogger.log("3", null, null, "docTransLink :::"+docTransLink);
				// Reuses the list already stored for this docId, so links of one document collect
				// in query result order.
				List<DocTransLink> dtlList = docTransLinkHMap.get(docTransLink.getDocId());
				BaseLogger.log("3", null, null, "dtlList :::::"+dtlList);
				if(dtlList == null) {
					dtlList = new ArrayList<DocTransLink>();
					BaseLogger.log("3", null, null, "dtlList in if loop"+dtlList); 
				}
				dtlList.add(docTransLink);
				BaseLogger.log("3", null, null, "dtlList after add of docTransLink:::::"+dtlList);
				BaseLogger.log("3", null, null, "dtlList after nullify:::::"+dtlList);
				BaseLogger.log("3", null, null, "docTransLink["+docTransLink.getDocId()+ "<>" + docTransLink.getRefSer() + "<>" + docTransLink + "]");
				docTransLinkHMap.put(docTransLink.getDocId(), dtlList);   
			}
		}  
		BaseLogger.log("3", null, null, "docTransLinkList ::::"+docTransLinkList); 
		BaseLogger.log("3", null, null, "docTransLinkHMap ::::"+docTransLinkHMap);   
	} catch (HibernateException e) {
		BaseLogger.log("0", null, null, "HibernateException :");
		BaseLogger.log("0", null, null, e.getMessage());
	}
	finally
	{
		try {
			session.close();
		} catch (Exception e) {
		}
	}
	return docTransLinkHMap;
	}

/**
 * Turns the ids into a quoted, comma-separated list for an IN clause, trimming each id: [" D1",
 * "D2 "] gives 'D1','D2'. An empty list yields a single pair of quotes, so the IN clause still has
 * an element.
 */
private String getEnclosedString(List<String> docIdList) {
	StringBuffer buffer = new StringBuffer();
	int len = 0;
	for(String docId:docIdList) {
		buffer.append("'").append(docId.trim()).append("'");
			len++;
			// The comma is written only while more ids follow, so the list never ends with a
			// separator.
			if(len < docIdList.size())
				buffer.append(",");
		}
		if(buffer.length()==0){
			buffer.append("''");
		}
		BaseLogger.log("3", null, null, "Inside getEnclosedString buffer: [" + buffer + "]");
		return buffer.toString();
	}


/**
 * Sets the pinned flag on the caller's own UserDocContent row(s) for the document; each matching
 * row is saved through the private overload in a separate session and transaction while this query
 * session stays open.
 */
public void updatePinned(String docId, String status,String loginCode, String tranDB) {
	BaseLogger.log("2", null, null, "Update UserDocContent for: DOC ID:["+ docId+"] status:["+status+"]"+ "loginCode"+loginCode);
		// Uses the second character of status, so "XY" stores 'Y'; a status shorter than two
		// characters throws StringIndexOutOfBoundsException before any session is opened.
		char newStatus = status.charAt(1);
	List<UserDocContent> contentList=new ArrayList<UserDocContent>();
	Session session = null;
	try {
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		BaseLogger.log("3", null, null, "Inside getuserDocContent userId: ["+docId+"]");
		Query query=session.createQuery("from UserDocContent where docId=:docId and  userId=:userId");
		query.setParameter("docId", docId);
		query.setParameter("userId", loginCode);
		contentList=query.getResultList();
		BaseLogger.log("3", null, null, "contentList in updateStatus ::"+contentList);
		for (UserDocContent userDoc : contentList) {
			userDoc.setPinned(newStatus);
			updatePinned(userDoc, tranDB);

		}
		} catch (HibernateException e) {
			BaseLogger.log("0", null, null, "HibernateException :");
			BaseLogger.log("0", null, null, e.getMessage());
		}
	finally
	{
		try {
			session.close();
		} catch (Exception e) {
		}
	}
}
/**
 * Reattaches the detached entity in a fresh session and commits it in its own transaction; on a
 * HibernateException it only logs, so the caller is never told the write failed.
 */
private void updatePinned(UserDocContent userDocContent, String tranDB) {
	Session session = null;
	try {
			session = HibernateUtil.getSessionFactory(tranDB).openSession();
			Transaction tx = session.beginTransaction();
			session.update(userDocContent);
			tx.commit();
			
		} catch (HibernateException e) {
			BaseLogger.log("0", null, null, "HibernateException :");
			BaseLogger.log("0", null, null, e.getMessage());
		}
		finally
		{
			try {
				session.close();
			} catch (Exception e) {
			}
		}
	}

/**
 * Stores a new last-user-access date on the rows for this document and login, writing each row
 * through the private overload below.
 */
public void updateUserAccDate(Date newUsrAccDate, String docId,String loginCode, String tranDB) {
	BaseLogger.log("2", null, null, " updateUserAccDate IN DAO: DOC ID:["+ docId+"] newUsrAccDate:["+newUsrAccDate+"]"+ "loginCode"+loginCode);
		
	List<UserDocContent> contentList=new ArrayList<UserDocContent>();
	Session session = null;
	try {
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		BaseLogger.log("3", null, null, "Inside getuserDocContent userId: ["+docId+"]");
		Query query=session.createQuery("from UserDocContent where docId=:docId and  userId=:userId");
		query.setParameter("docId", docId);
		query.setParameter("userId", loginCode);
		contentList=query.getResultList();
		BaseLogger.log("3", null, null, "contentList in updateStatus ::"+contentList);
		for (UserDocContent userDoc : contentList) {
			userDoc.setLastUserAccDate(newUsrAccDate);
			updateUserAccDate(userDoc, tranDB);

		}
		} catch (HibernateException e) {
			BaseLogger.log("0", null, null, "HibernateException :");
			BaseLogger.log("0", null, null, e.getMessage());
		}
	finally
	{
		try {
			session.close();
		} catch (Exception e) {
		}
	}
}
/**
 * Same reattach-and-commit step as the private updatePinned; it writes every mapped field of the
 * entity, not only the access date.
 */
private void updateUserAccDate(UserDocContent userDocContent, String tranDB) {
	Session session = null;
	try {
			session = HibernateUtil.getSessionFactory(tranDB).openSession();
			Transaction tx = session.beginTransaction();
			session.update(userDocContent);
			tx.commit();
			
		} catch (HibernateException e) {
			BaseLogger.log("0", null, null, "HibernateException :");
			BaseLogger.log("0", null, null, e.getMessage());
		}
		finally
		{
			try {
				session.close();
			} catch (Exception e) {
			}
		}
	}

/**
 * Unlike updateUserAccDate, this has no user filter, so every user's row for the document gets the
 * new general access date; each row is written through the private updateUserAccDate.
 */
public void updatGenAccDate(Date newGenAccDate, String docId,String tranDB) {
	BaseLogger.log("2", null, null, " updatGenAccDate IN DAO: DOC ID:["+ docId+"] newGenAccDate:["+newGenAccDate+"]");
		
	List<UserDocContent> contentList=new ArrayList<UserDocContent>();
	Session session = null;
	try {
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		BaseLogger.log("3", null, null, "Inside getuserDocContent userId: ["+docId+"]");
		Query query=session.createQuery("from UserDocContent where docId=:docId");
		query.setParameter("docId", docId);
		contentList=query.getResultList();
		BaseLogger.log("3", null, null, "contentList in updateStatus ::"+contentList);
		for (UserDocContent userDoc : contentList) {
			userDoc.setLastGenAccDate(newGenAccDate);
			updateUserAccDate(userDoc, tranDB);

		}
		} catch (HibernateException e) {
			BaseLogger.log("0", null, null, "HibernateException :");
			BaseLogger.log("0", null, null, e.getMessage());
		}
	finally
	{
		try {
			session.close();
		} catch (Exception e) {
		}
	}
}

/**
 * Reattach-and-commit step used by deactivateDocContent for each row whose status it changed.
 */
private void updateDocContent(UserDocContent userDocContent,String tranDB) {
	Session session = null;
	try {
			session = HibernateUtil.getSessionFactory(tranDB).openSession();
			Transaction tx = session.beginTransaction();
			session.update(userDocContent);
			tx.commit();
			
		} catch (HibernateException e) {
			BaseLogger.log("0", null, null, "HibernateException :");
			BaseLogger.log("0", null, null, e.getMessage());
		}
		finally
		{
			try {
				session.close();
			} catch (Exception e) {
			}
		}
	}

@SuppressWarnings({ "unchecked", "deprecation" })
public void updateTransactionLink(List<DocTransLink> insertTranList, List<DocTransLink> updateTranList, String tranDB) throws ITMException {
	Session session 						 = null;
	List<DocTransLink> getTransactionsList = null;
	try{
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		Transaction tx = session.beginTransaction();
		for (int cn = 0; cn < updateTranList.size(); cn++) {
			DocTransLink docTranObject = updateTranList.get(cn);
			BaseLogger.log("3", null, null, cn + " > docTranObject : "	+ docTranObject);
			// Matches on docId exactly but on the stored refSer and refId after trimming, so
			// stored values with padding still match untrimmed parameters.
			Query query = session.createQuery("from DocTransLink  where docId=:docId "
							+ "and trim(refSer ) = :refSer "
							+ "and trim(refId ) = :refId ");
			query.setParameter("docId", docTranObject.getDocId());
			query.setParameter("refSer", docTranObject.getRefSer());
			query.setParameter("refId", docTranObject.getRefId());
			getTransactionsList = query.getResultList();
			if(!getTransactionsList.isEmpty()) 
			{
				// When several rows match, only the first one returned is considered for update.
				DocTransLink docTransLink = getTransactionsList.get(0); 
				String newPageInfo=docTranObject.getPageInfo();
				String prevPageInfo=docTransLink.getPageInfo();
				BaseLogger.log("3", null, null," newPageInfo : "+newPageInfo+" , prevPageInfo : "+prevPageInfo);
				// The comparison ignores case, so "P1" against "p1" counts as unchanged and no
				// update is issued.
				if(!newPageInfo.equalsIgnoreCase(prevPageInfo))
				{
					docTransLink.setPageInfo(docTranObject.getPageInfo());
					BaseLogger.log("3", null, null,"1 getTransactionsList in updateTransactionLink ::"+docTransLink);
					session.update(docTransLink);
				}
			}
		}
		// Inserts run after all updates, inside the same transaction that commits below.
		for (DocTransLink docTransLink : insertTranList) {
			
			session.save(docTransLink);
		}  
		tx.commit();
	} catch (HibernateException e) {
		BaseLogger.log("0", null, null, "ContentLibraryDao.updateTransactionLink() HibernateException :");
		BaseLogger.log("0", null, null, e.getMessage());
		if (session != null) {
			session.getTransaction().rollback();
		}
		throw new ITMException(e);
	}finally {
		try {
			session.close();
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "ContentLibraryDao.updateTransactionLink() Exception while session closing :");
			BaseLogger.log("0", null, null, e.getMessage());
		}
	}
}
/**
 * Returns the first UserDocContent for this user and document, or null when there is none or the
 * query fails.
 */
@SuppressWarnings("unchecked")
public UserDocContent getUserDocContent(String userId, String docId,String tranDB) {
	UserDocContent docContent = null;
	Session session = null;
	try {
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		BaseLogger.log("3", null, null, "Inside getuserDocContent userId: ["+userId+"] and docId: ["+docId+"]");
		Query query=session.createQuery("from UserDocContent where userId=:userId AND docId = :docId");
		query.setParameter("userId", userId);
		query.setParameter("docId", docId);
		List<UserDocContent> contentList=query.getResultList();
		// The size check executes the query a second time; the row itself is taken from
		// contentList of the first run.
		if(query.getResultList().size()>0){
			docContent = contentList.get(0);
		}
		BaseLogger.log("3", null, null, "docContent ::"+docContent);
	} catch (HibernateException e) {
		BaseLogger.log("0", null, null, "HibernateException :");
		BaseLogger.log("0", null, null, e.getMessage());
	}
	finally
	{
		try {
			session.close();
		} catch (Exception e) {
		}
	}
	return docContent;
}
/**
 * Empty until getUserDocContentsDetails has run on this instance; after that it holds every
 * reference entry added so far.
 */
public JSONArray getReferences() {
	BaseLogger.log("9", null, null, "refSerListObj in getRefSerList " + refrenceArr);
	return refrenceArr;
}

/**
 * Soft-deletes a document for every user: status becomes S when any transaction link still points
 * at the document and D otherwise. It returns the first row found, already carrying the new
 * status, or null when none exists or a failure occurs.
 */
public UserDocContent deactivateDocContent(String docId, String loginCode, String tranDB) {
	boolean isDocExist = isDocExist(docId,tranDB);
	String docStatus;
	UserDocContent docContent = null;
	Session session = null;
	try {
		if(isDocExist) {
			docStatus = "S";
		} else {
			docStatus = "D";
		}

		// isDocExist above runs in its own session, so the link check is finished before this
		// session opens.
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		Query query=session.createQuery("from UserDocContent where docId = :docId");
		query.setParameter("docId", docId);
		List<UserDocContent> docContents=query.getResultList();
		if(!docContents.isEmpty() && docContents.size() > 0) {
			System.out.printf("ContentLibraryDao :: deactivateDocContent() : [%d] document(s) found for document id [%s]\n",docContents.size(), docId);
			docContent = docContents.get(0);
			// Each row is written separately through updateDocContent, so a failure on one row
			// leaves the rows before it already updated.
			for(UserDocContent userDocContent: docContents) {
				userDocContent.setDocStatus(docStatus);
				updateDocContent(userDocContent,tranDB);
			}
		} else {
			System.out.printf("ContentLibraryDao :: deactivateDocContent() : No document found for document id [%s]\n", docId);
		}
		
	} catch (Exception ex) {
		BaseLogger.log("0", null, null, "Exception :");
		BaseLogger.log("0", null, null, ex.getMessage());
	}
	finally
	{
		try {
			session.close();
		} catch (Exception e) {
		}
	}
	return docContent;
}

@SuppressWarnings("unchecked")
public boolean isDocExist(String docId, String tranDB) {
	boolean isDocExist = false;
	Session session = null;
	try {
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		Query query=session.createQuery("from DocTransLink where docId = :docId");
		query.setParameter("docId", docId);
		// The result of this first execution is discarded; the check below runs the query again.
		query.getResultList();
		if(query.getResultList().size()>0){
			isDocExist = true;
		}
		BaseLogger.log("3", null, null, "isDocExist ::"+isDocExist);
	} catch (HibernateException e) {
		BaseLogger.log("0", null, null, "HibernateException :");
		BaseLogger.log("0", null, null, e.getMessage());
	}
	finally
	{
		try {
			session.close();
		} catch (Exception e) {
		}
	}
	return isDocExist;

}

@SuppressWarnings({ "unused", "unchecked" })
public List<JSONObject> getAssociateData(String doc_type, String doc_id, String tranDB) {
	
	List<String> objList = getObjList(doc_type,tranDB);
	BaseLogger.log("2", null, null, "objList : ["+objList+"]");
	// With no configured objects the shared list is returned as it stands, which may still hold
	// earlier results.
	if (objList == null || objList.isEmpty())
		return assocObjList;

	// Builds the quoted IN list by hand, so ["w_a", "w_b"] becomes 'w_a','w_b'; names are not
	// trimmed here, unlike in getEnclosedString.
	String objListStr = "";
	int count = 0;
	for(String obj : objList) {
		BaseLogger.log("3", null, null, "Obj Name :["+obj+"]"	);
		ObjDetails objDetail = new ObjDetails();
		objDetail.setObj_name(obj);
		assocObjMap.put(obj, objDetail);
		if(count == 0) {
			objListStr = "'"+obj+"'";
		} else {
			objListStr = objListStr+",'"+obj+"'";
		}
		count++;
	}
	getObjDetails(doc_type, doc_id, objListStr, tranDB);
	
	JSONObject objDetailJson;
	// HashMap key order is unspecified, so the order of the returned objects may differ from the
	// order of objList.
	for (String key : assocObjMap.keySet()) 
	{
		ObjDetails objDetail =  assocObjMap.get(key);
		objDetailJson = new JSONObject(objDetail);
		assocObjList.add(objDetailJson);
	}
	
	return assocObjList;
}
 
/**
 * Reads window names for the document type from obj_attach_config, prefixing OBJ_NAME with w_ via
 * SQL string concatenation and leaving out content_library; any exception gives an empty or
 * partial list.
 */
private List<String> getObjList(String doc_type, String tranDB) {
	Session session = null;
	List<String> objList = new ArrayList<String>();
	try {
		BaseLogger.log("3", null, null, "Inside getAssociateData method !! doc_type:["+doc_type+"]");
		
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		Transaction tx = session.beginTransaction();
		NativeQuery query =session.createNativeQuery(" select 'w_' || OBJ_NAME from obj_attach_config where doc_type = :docType"
				+ " AND obj_name <> 'content_library'");
		query.setParameter("docType", doc_type);
		objList = query.getResultList();	
		
		BaseLogger.log("3", null, null, "objList : ["	+	objList	+"]");
		tx.commit();
		// The session is also closed in finally; that second close only matters when an exception
		// skips this one, and any error from it is swallowed.
		session.close();

	
	} catch (Exception e) {
		BaseLogger.log("0", null, null, "HibernateException :"+e);
		BaseLogger.log("0", null, null, e.getMessage());
	}finally{
		try {
			session.close();
		} catch (Exception e) {
		}
	}
	return objList;
}

@SuppressWarnings("unchecked")
private void getObjDetails(String doc_type, String doc_id, String objListStr, String tranDB) {
	Session session = null;
	try {
		BaseLogger.log("3", null, null, "Inside getObjDetails method !! objListStr:["+objListStr+"]");
		
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		Transaction tx = session.beginTransaction();
		
		// WIN_NAME is trimmed so it matches the map keys, which carry no padding.
		NativeQuery query1 =session.createNativeQuery("select distinct trim(WIN_NAME), DESCR, COMMENTS, ICON_PATH from itm2menu where WIN_NAME in("+objListStr+")");
		List<Object[]> objDetailList = query1.getResultList();	
		
		BaseLogger.log("3", null, null, "objDetailList : ["	+	objDetailList	+"]");
		
		if(objDetailList != null && !objDetailList.isEmpty()) {
			for (Object[] row : objDetailList) {
				String obj_name = checkNull(row[0]);
				ObjDetails objDetail =  assocObjMap.get(obj_name);
				objDetail.setDescr(checkNull(row[1]));
				objDetail.setComments(checkNull(row[2]));
				objDetail.setIcon_path(checkNull(row[3]));
				assocObjMap.replace(obj_name, objDetail);
			}
		}
		
		NativeQuery query2 =session.createNativeQuery("select trim(tran_window), REF_SER, THUMB_OBJ, THUMB_IMAGE_COL, THUMB_ALT_COL, TABLE_NAME, TRAN_ID_COL from transetup where trim(tran_window) in("+objListStr+")");
		objDetailList = query2.getResultList();
		String refSerListStr = "";
		int count = 0;
		// Maps a trimmed ref series back to its window name, so the count rows of the third query
		// can be assigned to the right ObjDetails.
		HashMap<String, String> refSerMap = new HashMap<String, String>();
		
		BaseLogger.log("3", null, null, "objDetailList : ["	+	objDetailList	+"]");
				
		if(objDetailList != null && !objDetailList.isEmpty()) {
			for (Object[] row : objDetailList) {
				String obj_name = checkNull(row[0]);
				String ref_ser = checkNull(row[1]);
				ObjDetails objDetail =  assocObjMap.get(obj_name);
				objDetail.setRef_ser(ref_ser);
				objDetail.setThumb_obj(checkNull(row[2]));
				objDetail.setThumb_image_col(checkNull(row[3]));
				objDetail.setThumb_alt_col(checkNull(row[4]));
				objDetail.setTable_name(checkNull(row[5]));
				objDetail.setTrand_id_col(checkNull(row[6]));				
				assocObjMap.replace(obj_name, objDetail);
				if(ref_ser !=null && ref_ser !="")
					refSerMap.put(ref_ser.trim(), obj_name);
				
				// Every row's series goes into the IN list, including empty ones, in the same
				// 'a','b' form as objListStr.
				if(count == 0) {
					refSerListStr = "'"+ref_ser+"'";
				} else {
					refSerListStr = refSerListStr+",'"+ref_ser+"'";
				}
				count++;
			}
		}
				
		// Counts links per series for this document and document type only, so ref_ser_count is a
		// per-document figure.
		NativeQuery query3 =session.createNativeQuery("select REF_SER, count(REF_SER) from doc_transaction_link where doc_id = :docId"
				+ " and doc_type_attach = :docType"
				+ " and trim(REF_SER) in ("+refSerListStr+")"
				+ " group by REF_SER");
		query3.setParameter("docId", doc_id);
		query3.setParameter("docType", doc_type);
		
		List<Object[]> refSerCountList = query3.getResultList();
		if(refSerCountList != null && !refSerCountList.isEmpty()) {
			for (Object[] row : refSerCountList) {
				BaseLogger.log("3", null, null, "ref_ser & count: ["+row[0]+"] [" +row[1]+"]");
				String ref_ser = checkNull(row[0]);
				String obj_name = refSerMap.get(ref_ser.trim());
				BaseLogger.log("3", null, null, "obj_name & refSerMap: ["+obj_name+"] [" +refSerMap+"]");
				// Counts for series that no transetup row mapped to a window are ignored.
				if(obj_name != null && obj_name != "") {
					ObjDetails objDetail =  assocObjMap.get(obj_name);
					objDetail.setRef_ser_count(checkNull(row[1]));
					assocObjMap.replace(obj_name, objDetail);
				}
			}
		}
		
		tx.commit();
		session.close();
	
	} catch (Exception e) {
		BaseLogger.log("0", null, null, "HibernateException :"+e);
		BaseLogger.log("0", null, null, e.getMessage());
	}finally{
		try {
			session.close();
		} catch (Exception e) {
		}
	}
}

@SuppressWarnings("unchecked")
public JSONObject getTransDetails(String docId, String docType, String refSer, String tranDB, String objName, String tableName, String tranIDCol) {
	Session session = null;
	JSONObject assocTranList = new JSONObject();
	JSONObject tranPageInfo = new JSONObject();
	try
	{
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		session.beginTransaction();
		Query query;
		NativeQuery sqlQuery =session.createNativeQuery("select ref_id, page_info from doc_transaction_link where doc_id = :docId"
				+ " and doc_type_attach = :docType "
				+ " and trim(REF_SER) = :refSer"
				+ " order by REF_SER");
		sqlQuery.setParameter("docId", docId);
		sqlQuery.setParameter("docType", docType);
		sqlQuery.setParameter("refSer", refSer);
		List<Object[]> transList = sqlQuery.getResultList();
		String refIdList = "";
		List<String> refIdArrayList = new ArrayList<String>();
		
		// A comma in tranIDCol marks a composite key: "TRAN_ID" is single, "SITE_CODE,TRAN_ID" is
		// multiple, and then each refId holds the parts joined by ':'.
		boolean isMultipleTranId = tranIDCol.split(",").length > 1 ;
		if(transList != null && !transList.isEmpty()) {
			for (Object[] row : transList) {
				String refId = checkNull(row[0]);
				String pageInfo = checkNull(row[1]);
				
				// Builds the list with a leading comma, for example ,'R1','R2'; the single-id
				// branch strips it further down.
				refIdList = refIdList+",'"+refId+"'";
				refIdArrayList.add(refId);
				// Keys page_info by refId so each fetched transaction row can be matched back to
				// the link it came from.
				tranPageInfo.put(refId, pageInfo);
			}
		}
		BaseLogger.log("3", null, null, "tranPageInfo : "+tranPageInfo);
		objName = objName.toUpperCase();
		String fieldName = tranIDCol.toUpperCase();
		// This replaces the upper-cased value of the previous line, so FIELD_NAME is matched
		// against tranIDCol with spaces removed and its case unchanged.
		fieldName = tranIDCol.replace(" ", "");
		query  = session.createNativeQuery("SELECT SQL_STR,LAYOUT FROM POPHELP WHERE MOD_NAME=:modName AND FIELD_NAME=:fieldName");
		query.setParameter("modName", "W_"+objName);
		query.setParameter("fieldName", fieldName);
		List<Object[]> polhelpResultList = query.getResultList();
		String popHelpSqlStr = "";
		String templetStr = "";
		
		if(!polhelpResultList.isEmpty()) 
		{
			Object[] row = polhelpResultList.get(0);
			popHelpSqlStr = checkNull(row[0]);
			templetStr = checkNull(row[1]);
		}
		assocTranList.put("template", templetStr);
		BaseLogger.log("3", null, null, "isMultipleTranId ["+isMultipleTranId+"]");
		// Composite keys cannot use a single IN list, so each linked refId is fetched with its own
		// query in this session.
		if(isMultipleTranId)
		{
			JSONArray data = new JSONArray ();
			for (String refId : refIdArrayList) 
			{
				Map<String, Object> existingTransactionRow = getTransactionsDataForMultipleTranIds(popHelpSqlStr, tableName, tranIDCol, refId, session);
				BaseLogger.log("3", null, null, "ContentLibraryDao :: getTransDetails() : existingTransactionRow ["+existingTransactionRow+"]");
				JSONObject rowObject = new JSONObject();
				Set<String> columnNames = existingTransactionRow.keySet();
				System.out.printf("ContentLibraryDao :: getTransDetails() : Tran id Multiple [%s]\n", columnNames.toString());
				for(String columnName : columnNames)
				{
					String columnValue = String.valueOf( existingTransactionRow.get( columnName ) );
					columnName = columnName.toLowerCase();
					rowObject.put( columnName, columnValue );
				}
				// JSONObject.get throws JSONException for a key that is absent; refIds here come
				// from the same loop that filled tranPageInfo.
				String pageInfo = String.valueOf(tranPageInfo.get(refId));
				rowObject.put("@page_info", pageInfo);					
				rowObject.put("@ref_id",refId);
				data.put(rowObject);
			}
			assocTranList.put("data", data);
			BaseLogger.log("3", null, null, "ContentLibraryDao :: getTransDetails() : assocTranList [" + assocTranList + "]");
			return assocTranList;
		}
		
		// Fewer than two characters means no refId was collected, so the IN list gets a single
		// pair of quotes; otherwise the leading comma is dropped, turning ,'R1','R2' into
		// 'R1','R2'.
		if (refIdList.length() < 2) 
		{
			refIdList ="''";
		} 
		else 
		{
			refIdList = refIdList.substring(1);
		}
		// For example "select tran_id, descr from tran_hdr;" becomes "select tran_id, descr from
		// tran_hdr WHERE TRAN_ID IN ('R1','R2')" when tranIDCol is TRAN_ID.
		popHelpSqlStr = alterQueryForSingleTranId(popHelpSqlStr, tranIDCol, refIdList);
		
		System.out.printf("ContentLibraryDao :: getTransDetails() : popHelpSqlStr [%s]\n", popHelpSqlStr);
		sqlQuery =session.createNativeQuery(popHelpSqlStr);
		// Each result row becomes a Map keyed by column alias, so columns can be copied without
		// knowing the popup SQL in advance.
		sqlQuery.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);

		List<Map<String, Object>> aliasToValueMapList = sqlQuery.list();
		System.out.printf("ContentLibraryDao :: getTransDetails() : aliasToValueMapList [%s]\n", aliasToValueMapList.toString());
		System.out.printf("ContentLibraryDao :: getTransDetails() : aliasToValueMapList.size [%s]\n", aliasToValueMapList.size());
		
		tranIDCol = checkNull( tranIDCol );
		if(!aliasToValueMapList.isEmpty())
		{
			JSONArray dataList = new JSONArray();
			for (Map<String, Object> result : aliasToValueMapList)
			{
				JSONObject tranDetailObj = new JSONObject();
				Set<String> columnNames = result.keySet();
				for(String columnName : columnNames)
				{							
					columnName = checkNull(columnName);
					String columnValue = String.valueOf( result.get(columnName) );
					columnValue = checkNull(columnValue);
					tranDetailObj.put(columnName.toLowerCase() , columnValue);
				}
				
				tranIDCol = tranIDCol.toUpperCase();
				// Looks up the id column under its upper-case name; if the row has no such key,
				// String.valueOf gives "null", and the get on tranPageInfo below throws
				// JSONException, which leaves the result holding only template.
				String tranIdValue = String.valueOf(result.get(tranIDCol));
				tranIdValue = tranIdValue != null ? tranIdValue.trim() : tranIdValue;
				String pageInfo = String.valueOf(tranPageInfo.get(tranIdValue));
				tranDetailObj.put("@page_info", pageInfo);		
				tranDetailObj.put("@ref_id",tranIdValue);
				dataList.put(tranDetailObj);
			}
			assocTranList.put("data", dataList);
			return assocTranList;
		}
	}
	catch (Exception ex) 
	{	
		BaseLogger.log("0", null, null, "Exceptin in ContentLibraryDao.getTransDetails ::"+ex);
		ex.printStackTrace();
		printStackTrace(ex);
	}
	finally
	{
		try {
			session.close();
		} catch (Exception e) {
		}
	}
	return assocTranList;
}

/**
 * Writes the exception class and message at log level 2 and each stack frame at level 9, so frames
 * appear only when that finer level is enabled.
 */
private void printStackTrace(Exception ex) {
	StackTraceElement[] elements = ex.getStackTrace();
	 
	BaseLogger.log("2", null, null, ex.getClass().getSimpleName() + " : " +  ex.getMessage());
    for (StackTraceElement element : elements) {
    	BaseLogger.log("9", null, null, "\tat "+element.toString());
	}	
}

/**
 * Appends an IN filter on the id column to the popup SQL after dropping a trailing semicolon. Any
 * occurrence of WHERE, in any case and even inside a subquery, makes it add AND instead of WHERE.
 */
private String alterQueryForSingleTranId(String sqlQuery,String tranIDCol,String tranIds)
{
	sqlQuery = removeSemiColon( sqlQuery );
	if(sqlQuery.toUpperCase().contains( "WHERE" ))
	{
		sqlQuery = sqlQuery + " AND "+tranIDCol+" IN ("+tranIds+")";
	}
	else{
		sqlQuery = sqlQuery + " WHERE "+tranIDCol+" IN ("+tranIds+")";
	}
	return sqlQuery;
}
@SuppressWarnings("unchecked")
private Map<String, Object> getTransactionsDataForMultipleTranIds(String sqlQuery,String tableName,String tranIdCol,String refId,Session session)
{
	Map<String, Object> row = new HashMap<String, Object>();
	String[] tranIdCols= tranIdCol.split(",");
	String[] refIdExtracted = refId.split(":");
	String query = includeTranIdConditions(sqlQuery, tableName, tranIdCols, refIdExtracted);
	NativeQuery nativeQuery = session.createNativeQuery(query);
	nativeQuery.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
	List<Map<String, Object>> result = nativeQuery.list();
	BaseLogger.log("2", null, null, "ContentLibraryDao :: getTransactionsDataForMultipleTranIds() : "+result);
	if(result!=null &&result.size() > 0)
	{
		row = result.get(0);
	}
	return row;
}

/**
 * Appends one equality per key column, each qualified with the table alias when getTableAlias
 * finds one; for "select * from tran_hdr h where h.x='1'" with SITE_CODE,TRAN_ID and S1:T9 this
 * adds " AND h.SITE_CODE='S1' AND h.TRAN_ID='T9'".
 */
private String includeTranIdConditions(String sqlQuery,String tableName,String[] tranIdCols,String[] refIdExtracted)
{
	String tableAlias = getTableAlias( sqlQuery, tableName );
	tableAlias = checkNull( tableAlias );
	if(tableAlias.length() > 0)
	{
		tableAlias = tableAlias + ".";
	}
	
	// Unlike alterQueryForSingleTranId, this checks for WHERE surrounded by spaces and does not
	// strip a trailing semicolon.
	if(sqlQuery.toUpperCase().contains( " WHERE " ))
	{
		sqlQuery = sqlQuery + " AND ";
	}
	else
	{
		sqlQuery = sqlQuery + " WHERE ";
	}
	
	for (int i = 0; i < tranIdCols.length; i++) 
	{
		String tranId = tranIdCols[i];
		String refIdPart = refIdExtracted[i];
		sqlQuery = sqlQuery + String.format( "%s%s='%s' AND ",tableAlias,tranId.trim(),refIdPart.trim() );
	}
	if(sqlQuery.endsWith( " AND " ))
	{
		sqlQuery = sqlQuery.substring(0, sqlQuery.length()-5);// 5 is the length of " AND "
	}
	
	BaseLogger.log("2", null, null, "includeTranIdConditions sqlQuery ["+sqlQuery+"]");
	return sqlQuery;
}
/**
 * Trims the SQL and drops a single trailing semicolon so that clauses can be appended after it.
 */
private String removeSemiColon(String sqlQuery)
{
	sqlQuery = sqlQuery.trim();
	if(sqlQuery.endsWith( ";" ))
	{
		sqlQuery = sqlQuery.substring( 0, sqlQuery.length()-1 );
	}
	return sqlQuery;
}
/**
 * Turns null into an empty string and trims everything else; JDBC values such as numbers are
 * converted with toString first.
 */
public String checkNull(Object value) 
{
	if(value == null)
	{
		return "";
	}
	return value.toString().trim();
}

/**
 * Lists at most 20 transactions that can still be linked: rows of the popup-help SQL whose id (or
 * FILTER_EXPR columns) contains qLike case-insensitively and whose id is not yet in
 * doc_transaction_link for this document, type and refSer. Returns {"template", "details"}, or an
 * empty object when nothing matches or the lookup fails.
 */
public JSONObject getNewTransctionList(String docType, String qLike, String docId, String refSer, String tranDB, String objName, String tableName, String tranIDCol) {
	qLike = qLike.toLowerCase();
	Session session = null;
	JSONObject assocTranList = new JSONObject();
	try
	{
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		objName = objName.toUpperCase();
		String fieldName = tranIDCol.toUpperCase();
		fieldName = tranIDCol.replace(" ", "");
		NativeQuery sqlQuery =session.createNativeQuery("SELECT SQL_STR, LAYOUT, FILTER_EXPR FROM POPHELP WHERE MOD_NAME=:modName"
				+ " AND FIELD_NAME=:fieldName");
		sqlQuery.setParameter("modName", "W_"+objName);
		sqlQuery.setParameter("fieldName", fieldName);
		List<Object[]> polhelpResultList = sqlQuery.getResultList();
		String popHelpSqlStr = "";
		String templetStr = "";
		String filterCol = "";
		
		if(!polhelpResultList.isEmpty()) 
		{
			Object[] row = polhelpResultList.get(0);
			popHelpSqlStr = checkNull(row[0]);
			templetStr = checkNull(row[1]);
			filterCol = checkNull(row[2]);
			// The trailing semicolon must go before the WHERE/AND clauses are appended further
			// down.
			if(popHelpSqlStr.endsWith(";"))
			{
				popHelpSqlStr = popHelpSqlStr.substring(0,popHelpSqlStr.length()-1);
			}
		}
	
		String tableAliasForNotIn = "";
		String tranIdsWithAlias	= "";
		String tranIds[] = tranIDCol.toUpperCase().split(",");
		String tableAlias = getTableAlias(popHelpSqlStr, tableName);
		tableAlias = checkNull(tableAlias);
		if(tableAlias.length() > 0)
		{
			tableAlias = tableAlias + ".";
		}
		// Without FILTER_EXPR the text search runs on the aliased id columns; with it, the search
		// runs on the filter columns without an alias, while NOT IN always compares the aliased id
		// expression with REF_ID.
		if(filterCol.length() == 0)
		{
			// getColumnsWithTableAlias trims the entries of tranIds in place, and both branches
			// call it with tranIds, so the later id matching sees trimmed upper-case names.
			tranIdsWithAlias = getColumnsWithTableAlias(tranIds, tableAlias);
			tableAliasForNotIn = tranIdsWithAlias;
		}
		else
		{
			String[] filterCoIds = filterCol.toUpperCase().split(",");
			tranIdsWithAlias = getColumnsWithTableAlias(filterCoIds, "");
			tableAliasForNotIn = getColumnsWithTableAlias(tranIds, tableAlias);
		}
		
		String formatString = "";
		String notIn = "SELECT REF_ID FROM DOC_TRANSACTION_LINK WHERE DOC_ID=:linkDocId AND DOC_TYPE_ATTACH=:linkDocType AND TRIM(REF_SER)=:linkRefSer";
		// The popup SQL must not end in ORDER BY or GROUP BY, because the filter is appended at
		// the very end.
		if(popHelpSqlStr.toUpperCase().contains( "WHERE" ))
		{
			formatString = "%s AND LOWER(%s) like :qLike AND %s NOT IN (%s)";
		}
		else
		{
			formatString = "%s WHERE LOWER(%s) like :qLike AND %s NOT IN (%s)";
		}
		// With "select tran_id, descr from tran_hdr h where h.confirmed='Y'" and TRAN_ID this
		// yields "... AND LOWER(TRIM(h.TRAN_ID)) like :qLike AND TRIM(h.TRAN_ID) NOT IN (SELECT
		// REF_ID ...)".
		popHelpSqlStr = String.format(formatString,popHelpSqlStr,tranIdsWithAlias,tableAliasForNotIn,notIn);
		
		BaseLogger.log("9", null, null, "popHelpSqlStr : "+ popHelpSqlStr);

		sqlQuery =session.createNativeQuery(popHelpSqlStr);
		// qLike was lower-cased at the start and is wrapped in % here, so it matches anywhere in
		// the lowered column text.
		sqlQuery.setParameter("qLike", "%" + qLike + "%");
		sqlQuery.setParameter("linkDocId", docId);
		sqlQuery.setParameter("linkDocType", docType);
		sqlQuery.setParameter("linkRefSer", refSer);
		sqlQuery.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);

		List<Map<String, Object>> aliasToValueMapList = sqlQuery.list(); 
		
		List<String> tranIdList = Arrays.asList(tranIds);
		JSONArray rowList = new JSONArray();
		int counter = 0;
		for (Map<String, Object> row : aliasToValueMapList)
		{
			counter++;
			Set<String> columnNames = row.keySet();
			JSONObject columnNameValuePair = new JSONObject();
			String refId = "";
			Map<String,String> tranIdsColumnValue = new HashMap<String,String>();
			for(String columnName:columnNames)
			{
				String columnValue = checkNull(row.get(columnName));
				columnNameValuePair.put( columnName.toLowerCase(), columnValue );
				// Column names are compared exactly, so only aliases returned in upper case
				// contribute to the ref id.
				if(tranIdList.contains(columnName))
				{
					tranIdsColumnValue.put( columnName, columnValue);
				}
			}
			// Joins the id values in tranIDCol order with ':', so SITE_CODE,TRAN_ID with S1 and T9
			// gives "S1:T9", the same format getTransactionsDataForMultipleTranIds splits; a
			// missing value contributes the text null.
			for (String tranId : tranIds) 
			{
				refId += tranIdsColumnValue.get( tranId )+":";
			}
			if( refId.endsWith( ":" ) )
			{
				refId = refId.substring( 0, refId.length()-1 );
			}
			columnNameValuePair.put("@ref_id",refId);
			columnNameValuePair.put("template", templetStr);
			rowList.put(columnNameValuePair);
			// The cap applies only while building the JSON; the query itself still returns all
			// matching rows.
			if(counter >= 20 )
			{
				break;
			}
		}
		
		if(rowList.length() > 0)
		{
			assocTranList.put("template", templetStr);
			assocTranList.put("details", rowList);
		}
		BaseLogger.log("3", null, null, "ContentLibraryDao :: getNewTransctionList() : assocTranList [" + assocTranList + "]");
		return assocTranList;
	}
	catch (Exception ex) 
	{	
		BaseLogger.log("0", null, null, "Exceptin in ContentLibraryDao.getTransDetails ::"+ex);
		ex.printStackTrace();
		printStackTrace(ex);
	}
	finally
	{
		try {
			session.close();
		} catch (Exception e) {
		}
	}
	return assocTranList;
}


/**
 * Wraps each column as TRIM(alias+column) and, for several columns, joins them with || ':' || so
 * the database builds the same composite id string as the ref ids: [SITE_CODE, TRAN_ID] with "h."
 * gives TRIM(h.SITE_CODE) || ':' || TRIM(h.TRAN_ID). The input array is trimmed in place as a side
 * effect.
 */
private String getColumnsWithTableAlias(String[] tranIds,String tableAlias) 
{
	String tranIdsWithAlias	= "";
	for (int i = 0;i < tranIds.length; i++) 
	{
		String tranId = tranIds[i].trim();
		BaseLogger.log("3", null, null, "ContentLibraryDao :: getNewTransctionList() : tranId ["+tranId+"]");
		tranIds[i] = tranId;
		tranIdsWithAlias += String.format( "TRIM(%s%s),",tableAlias,tranId.trim() );
	}
	if(tranIdsWithAlias.endsWith( "," ))
	{
		tranIdsWithAlias = tranIdsWithAlias.substring( 0, tranIdsWithAlias.length()-1 );
	}
	
	if(tranIds.length > 1)
	{
		tranIdsWithAlias = tranIdsWithAlias.replace( ",",  " || ':' || ");
	}
	
	return tranIdsWithAlias;
}
/**
 * Finds the alias written after tableName in the first FROM clause; the SQL is lowercased, so the
 * alias is returned in lower case. For "select a from tran_hdr h, item i where ..." it returns
 * "h". It returns null when the next word is where, order by or group by, and also when the
 * parsing throws, such as an alias at the very end with no space after it.
 */
private static String getTableAlias(String sql,String tableName)
{
	String aliasName = null;
	try
	{
		sql = sql.toLowerCase();
		tableName = tableName.toLowerCase();
		String from = "from";
		int indexOfFrom = sql.indexOf( from );// skip past "from"
		sql = sql.substring( indexOfFrom + 4 );
		
		int indexOfTableName = sql.indexOf( tableName );
		sql = sql.substring( indexOfTableName + tableName.length() ).trim();
		if(sql.startsWith( "where" ) ||sql.startsWith( "order by" )||sql.startsWith( "group by" ))
		{
			return null;
		}
		// Commas are removed so an alias followed by ", other_table" still ends at the next space.
		sql = sql.replace( ",", "" );
		int indexOfSpace = sql.indexOf( " " );
		
		aliasName =  sql.substring( 0, indexOfSpace );
		
	}
	
	catch(Exception ex)
	{
		BaseLogger.log("0", null, null,"Exception in ContentLibraryDao :: getTableAlias() : "+ex);
		aliasName = null;
	}
	
	return aliasName;
}

/**
 * Reads OBJ_LINKS rows for a source and target object and returns them as one object with
 * camel-case keys. With several rows, later rows overwrite earlier values in the flat temporary
 * object, so the last row returned wins; with no rows the result is empty.
 */
public JSONObject getObjLinksDetails(String objName, String targetObjName,String tranDB) {
	Session session = null;
	JSONObject objLinkDetailsTemp = new JSONObject();
	JSONObject objLinkDetails = new JSONObject();
	try
	{
		session = HibernateUtil.getSessionFactory(tranDB).openSession();
		String sql = "SELECT OBJ_NAME,FORM_NO,FIELD_NAME,TARGET_OBJ_NAME,LINK_FORM_NAME,LINK_TITLE,LINK_URI,LINK_TYPE,LINK_ARG,"
				+ "UPDATE_FLAG,LINK_NAME,RIGHTS_CHAR,IMAGE,SHOW_IN_PANEL,SHORTCUT_CHAR,AUTO_INVOKE,SWIPE_POSITION,TITLE,DESCR,"
				+ "SHOW_CONFIRM,DISPLAY_MODE,LINE_NO,LINK_ID,REC_SPECIFIC FROM OBJ_LINKS WHERE OBJ_NAME = :objName" 
				+ " AND TARGET_OBJ_NAME =:targetObjName";
		
		NativeQuery sqlQuery =session.createNativeQuery(sql);
		sqlQuery =session.createNativeQuery(sql);
		sqlQuery.setParameter("objName", objName);
		sqlQuery.setParameter("targetObjName", targetObjName);
		sqlQuery.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);

		List<Map<String, Object>> aliasToValueMapList = sqlQuery.list(); 
		if(aliasToValueMapList.size() > 0) {
			for (Map<String, Object> row : aliasToValueMapList)
			{
				Set<String> columnNames = row.keySet();
				for(String columnName:columnNames)
				{
					String columnValue = checkNull(row.get(columnName));
					objLinkDetailsTemp.put(columnName.toLowerCase(), columnValue); 				
				}
			}
			// Every key read here is one of the selected columns, and checkNull has turned nulls
			// into empty strings, so each get finds a value.
			objLinkDetails.put("FormNo", objLinkDetailsTemp.get("form_no"));
			objLinkDetails.put("ShowInPanel", objLinkDetailsTemp.get("show_in_panel"));			
			objLinkDetails.put("Image", objLinkDetailsTemp.get("image"));
			objLinkDetails.put("TargetObject", objLinkDetailsTemp.get("target_obj_name"));
			objLinkDetails.put("ShortcutChar", objLinkDetailsTemp.get("shortcut_char"));			
			objLinkDetails.put("UpdateFlag", objLinkDetailsTemp.get("update_flag"));
			objLinkDetails.put("RightsChar", objLinkDetailsTemp.get("rights_char"));
			objLinkDetails.put("LinkUri",objLinkDetailsTemp.get("link_uri"));
			objLinkDetails.put("AutoInvoke", objLinkDetailsTemp.get("auto_invoke"));			
			objLinkDetails.put("LinkArg", objLinkDetailsTemp.get("link_arg"));
			objLinkDetails.put("LinkForm", objLinkDetailsTemp.get("link_form_name"));
			objLinkDetails.put("LinkType", objLinkDetailsTemp.get("link_type"));
			objLinkDetails.put("FieldName",objLinkDetailsTemp.get("field_name"));
			objLinkDetails.put("LinkTitle", objLinkDetailsTemp.get("link_title"));	
			objLinkDetails.put("ShowConfirm",objLinkDetailsTemp.get("show_confirm"));
			objLinkDetails.put("DisplayMode",objLinkDetailsTemp.get("display_mode"));
			objLinkDetails.put("LineNo",objLinkDetailsTemp.get("line_no"));
			objLinkDetails.put("linkId", objLinkDetailsTemp.get("link_id"));
			objLinkDetails.put("RecordSpecific", objLinkDetailsTemp.get("rec_specific"));						
		}

		BaseLogger.log("3", null, null, "ContentLibraryDao :: getObjLinksDetails() : objLinksDetails [" + objLinkDetails + "]");
		BaseLogger.log("3", null, null, "objLinkDetailsTemp [" + objLinkDetailsTemp + "]");
		return objLinkDetails;
	}
	catch (Exception ex) 
	{	
		BaseLogger.log("0", null, null, "Exceptin in ContentLibraryDao.getObjLinksDetails ::"+ex);
		ex.printStackTrace();
		printStackTrace(ex);
	}
	finally
	{
		try {
			session.close();
		} catch (Exception e) {
		}
	}
	return objLinkDetails;
}

/**
 * Rewrites the share list of a document for the current login: it first sets SHARE_STATUS to R on
 * every row this login shared for the document. It then inserts each listed user with status S, or
 * updates only REMARKS when a row already exists, and commits at the end. Any exception rolls back
 * and returns the ITMException message; on success it returns the response JSON for code
 * VTCLSUASUC.
 */
public String updateSharedUsersDetails(UserInfoBean userInfo, String docId, String usersList, String remarks) throws RemoteException, SQLException 
{
	String response = "";

	Connection connection = null;
	PreparedStatement pstmt = null;
	ResultSet rs = null;

	try{
		String transDB = userInfo.getTransDB();
		ConnDriver connDriver	= new ConnDriver();
		connection	= connDriver.getConnectDB(transDB);
		int insertCount = 0;
		int count = 0;
		String selectSql = "SELECT COUNT(*) as count FROM SHARE_DOCS WHERE DOC_ID=? and USER_ID_SHARED=?";	
																												
		pstmt = connection.prepareStatement(selectSql);
		pstmt.setString(1, docId);															
		pstmt.setString(2, userInfo.getLoginCode());
		rs = pstmt.executeQuery();
		
		int sqlCount = 0;
		if (rs.next()) {
			sqlCount = rs.getInt("count");
		}
		pstmt.close();
		pstmt = null;
		rs.close();
		rs = null;

		int cnt = 0;
		// Runs only when the login already shared this document; the later update for users listed
		// again changes REMARKS and leaves this status as it is.
		if (sqlCount > 0) {
			String updateSharedSql = "UPDATE SHARE_DOCS SET SHARE_STATUS=? WHERE DOC_ID=? and USER_ID_SHARED=?";
			pstmt = connection.prepareStatement(updateSharedSql);
			pstmt.setString(1, "R");
			pstmt.setString(2, docId);
			pstmt.setString(3, userInfo.getLoginCode());
			cnt = pstmt.executeUpdate();
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		}
		
		// usersList is split on commas without trimming, so "u1, u2" looks up a user id with a
		// leading space.
		String[] strArray = usersList.split(",");
		for (int i = 0; i < strArray.length; i++)
		{	
			String sql = "SELECT COUNT(*) as count FROM SHARE_DOCS WHERE DOC_ID=? and USER_ID=? and USER_ID_SHARED=?";

			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, docId);
			pstmt.setString(2, strArray[i]);
			pstmt.setString(3, userInfo.getLoginCode());
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// COUNT(*) always yields one row, so count is reset for each user before the check
				// below.
				count = rs.getInt("count");
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			if (count == 0) {
				// The sharer's own id is skipped by comparing with getLoginUserId, while every
				// stored user column uses getLoginCode.
				if (!(strArray[i].equals(userInfo.getLoginUserId()))) {
					String insertSql = "Insert into SHARE_DOCS (DOC_ID,USER_ID,USER_ID_SHARED,REMARKS,SHARE_STATUS,ADD_TERM,ADD_USER,ADD_DATE,CHG_TERM,CHG_USER,CHG_DATE) values (?,?,?,?,?,?,?,?,?,?,?)";
					pstmt = connection.prepareStatement(insertSql);
					pstmt.setString(1, docId);
					pstmt.setString(2, strArray[i]);
					pstmt.setString(3, userInfo.getLoginCode());
					pstmt.setString(4, remarks);
					pstmt.setString(5, "S");
					pstmt.setString(6, userInfo.getLoginCode());
					pstmt.setString(7, userInfo.getLoginCode());
					pstmt.setDate(8, new java.sql.Date((new Date()).getTime()));
					pstmt.setString(9, userInfo.getLoginCode());
					pstmt.setString(10, userInfo.getLoginCode());
					pstmt.setDate(11, new java.sql.Date((new Date()).getTime()));
					insertCount = pstmt.executeUpdate();
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}
				}
			} else if (count > 0) {
				String updateSql = "UPDATE SHARE_DOCS SET REMARKS=? WHERE DOC_ID=? and USER_ID=? and USER_ID_SHARED=?";
				pstmt = connection.prepareStatement(updateSql);
				pstmt.setString(1, remarks);
				pstmt.setString(2, docId);
				pstmt.setString(3, strArray[i]);
				pstmt.setString(4, userInfo.getLoginCode());
				pstmt.executeUpdate();
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			}
		}
		if(connection != null){
			connection.commit();
			connection.close();
			connection	= null;
		}
		response = bisUtility.getErrorJsonString("VTCLSUASUC", userInfo.getLoginCode(), null, getResponseTo(), ""); 
	}catch(Exception e){
		BaseLogger.log("0", userInfo, null, "Exception in updateSharedUsersList:["+E12GenericUtility.getStackTrace(e)+"]");
		ITMException itmExp = new ITMException(e);
		response = itmExp.getMessage();
		try{
			if(connection != null){
				connection.rollback();
				connection.close();
				connection = null;
			}
		}catch(Exception catche){
		}
	}finally{
		if(connection != null){
			if(rs != null){	
				rs.close();			
				rs = null;
			}
			if(pstmt != null){
				pstmt.close();
				pstmt = null;
			}
			if(connection != null){
				connection.close();
				connection = null;
			}
		}
	}
	BaseLogger.log("2", null, null, "Inside updateSharedUsersList response:::::::"+response);
	return response;
}
/**
 * Returns {"USERS_LIST": "u1,u2", "REMARKS": ...} for the users this login shared the document
 * with, the remarks coming from the last row read; with no rows the response is "{}", and on
 * failure it is the ITMException message.
 */
public String getSharedUsersDetails(UserInfoBean userInfo, String docId) throws RemoteException, SQLException 
{
	String response = "";
	Connection connection = null;
	PreparedStatement pstmt = null;
	ResultSet mResultSet = null;

	try
	{
		String transDB = userInfo.getTransDB();
		ConnDriver connDriver	= new ConnDriver();
		connection	= connDriver.getConnectDB(transDB);
		
		String sql = "SELECT USER_ID, REMARKS FROM SHARE_DOCS WHERE DOC_ID=? and USER_ID_SHARED=?";
		pstmt = connection.prepareStatement(sql);
		pstmt.setString(1, docId);
		pstmt.setString(2, userInfo.getLoginCode());

		mResultSet = pstmt.executeQuery();

		
		String usersList = ""; 
		JSONObject responseJsn= new JSONObject();
		while (mResultSet.next()) {
			String userId = E12GenericUtility.checkNull(mResultSet.getString("USER_ID"));
			String remarks = E12GenericUtility.checkNull(mResultSet.getString("REMARKS"));
			if("".equals(usersList) )
			{
				usersList = userId;
			}
			else
			{
			usersList =  usersList + "," + userId;
			}
			// Both keys are rewritten on every row, so after the loop USERS_LIST holds the full
			// comma-joined list and REMARKS the value of the last row.
			responseJsn.put("USERS_LIST", usersList);
			responseJsn.put("REMARKS", remarks);
				
		}
		response = responseJsn.toString();
		mResultSet.close();
		mResultSet = null;
		pstmt.close();
		pstmt = null;
	}catch(Exception e){
		BaseLogger.log("0", null, null, "Exception inside getSharedUsersDetails["+E12GenericUtility.getStackTrace(e)+"]");
		ITMException itmExp = new ITMException(e);
		response = itmExp.getMessage();
		try{
			if(connection != null){
				connection.rollback();
				connection.close();
				connection = null;
			}
		}catch(Exception catche){
		}
	}finally{
		if(connection != null){
			if(mResultSet != null){	
				mResultSet.close();			
				mResultSet = null;
			}
			if(pstmt != null){
				pstmt.close();
				pstmt = null;
			}
			if(connection != null){
				connection.close();
				connection = null;
			}
		}
	}
	BaseLogger.log("2", null, null, "Inside getSharedUsersDetails response:::::::"+response);
	return response;
}
/**
 * Supplies the responseTo field to getErrorJsonString in updateSharedUsersDetails.
 */
public String getResponseTo() {
	return responseTo;
}
}
