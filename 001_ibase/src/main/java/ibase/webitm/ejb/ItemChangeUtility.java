/*
 * Fills a document's header and line fields from an extracted JSON object by running the server's
 * item-change event and returns the resulting values as JSON. executeStateless builds a blank
 * header DOM and numbers it with assignNewDomID. It then runs a default item change and writes
 * each JSON key, mapped through the alias dictionary, into the DOM. For fields listed as mandatory
 * for the form in OBJ_ITEMCHANGE, it also runs a per-field item change whose response
 * applyItemChangeResponse merges back. Entries under "lines" repeat this as form 2, each new row
 * appended under Header0. Two instance maps carry state between these methods and are never
 * cleared, so an earlier call on the same instance leaves its counters and values behind.
 */
package ibase.webitm.ejb;

import ibase.bis.utility.BISDictionary;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.DWFactory;
import ibase.webitm.utility.DWObject;
import ibase.webitm.utility.ITMException;
import ibase.webitm.utility.XMLBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ItemChangeUtility {

	/**
	 * Per "objName_objContext" key, the last domID handed out by assignNewDomID; created on first
	 * use.
	 */
	private LinkedHashMap<String, Integer> maxDomIdMap = null;
	/**
	 * Values per row, keyed "form.domId" (for example "1.1" for the header, "2.3" for the third
	 * line), each holding field name to value in insertion order. executeStateless stores the
	 * input values here and applyItemChangeResponse stores the item-change output, so a later
	 * value for the same field replaces an earlier one. The final JSON is built from this map, not
	 * from the XML.
	 */
	LinkedHashMap<String, LinkedHashMap<String, String>> headerDetailMap = new LinkedHashMap<String, LinkedHashMap<String, String>>();
	
	/**
	 * Returns header fields as top-level keys and line fields as objects in a "lines" array. Any
	 * failure is logged with its stack trace and rethrown wrapped in ITMException.
	 */
	public JSONObject executeStateless(JSONObject extractedJsonObj, UserInfoBean userInfo, String docType) throws IOException, ServletException, ITMException{
		BaseLogger.log("0", userInfo, null, "ItemChangeUtility.executeStateless() Start Time : ["+printCurrDateTime()+"]");
		E12GenericUtility e12genericUtility = new E12GenericUtility();
		JSONObject returnExtractedJsonObject = new JSONObject();
		String xmlString = "", retString = "";
		String eventCode = "", domId = "" ;
		String xtraParams = "";
		String objContext = "";
		try{
	        BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() docType : ["+docType+"]");
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() extractedJsonObj : ["+extractedJsonObj+"]");
			BISDictionary bi = new BISDictionary();
			// The alias response is passed to getValueForAlias below to turn incoming JSON keys
			// into DOM field names.
			JSONObject bisDictResp = bi.getProductIdentificationAlias(userInfo);
			String transDB = userInfo.getTransDB();
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() transDB : ["+transDB+"]");
			
			// Name=value pairs joined by "~~". runMode is fixed to I, and the terminal id is sent
			// as both termId and chgTerm.
			xtraParams = "loginCode=" + userInfo.getLoginCode() + "~~" + "loginEmpCode="
					+ userInfo.getEmpCode() + "~~" + "loginSiteCode="
					+ userInfo.getSiteCode() + "~~" + "entityCode="
					+ userInfo.getEntityCode() + "~~" + "profileId="
					+ userInfo.getProfileId() + "~~" + "userType="
					+ userInfo.getUserType() + "~~" + "runMode="+ "I"
					+ "~~" + "charEnc=" + userInfo.getCharEnc() + "~~termId="
					+ userInfo.getTermId()+"~~chgTerm="+userInfo.getTermId();
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() xtraParams : ["+xtraParams+"]");
			
			// Every item change in this method uses this event code. performItemChange sets the
			// edit action only for pre_validate or post_validate, so these calls run without it.
			eventCode = "default_data_wiz";
			
			DBAccessEJB dbAccess = new DBAccessEJB();
			// Single quotes are doubled so the document type can sit inside the SQL literal, for
			// example O'X becomes 'O''X'.
			String condition = "DOC_TYPE = '"+ docType.trim().replace("'", "''") + "'";
			String objName = dbAccess.getDBColumnValue("DOC_TYPE", "OBJ_NAME__IMP", condition, userInfo.getTransDB());
				BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() objName : ["+objName+"]");
			
			// Both values start empty, so the header is always handled as form 1, row 1.
			if("".equalsIgnoreCase(objContext)){
				objContext = "1";
			}
			if("".equalsIgnoreCase(domId)){
				domId = "1";
			}
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() objContext : ["+objContext+"]");
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() domId : ["+domId+"]");
			
			// Maps form number to its mandatory item-change field names. Only a field found in the
			// list for the current form triggers its own item change below.
			LinkedHashMap<String, ArrayList<String>> mandatoryItemChangeFormwiseMap = getMandatoryItemChangeFormWiseMap(objName, userInfo);
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() mandatoryItemChangeFormwiseMap : ["+mandatoryItemChangeFormwiseMap+"]"); 
			
			//Adding Header Dom before Item Change Call.
			String headerXmlString = getBlankDomForAdd(objName, "1", "2", userInfo, "", "");
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() headerXmlString : ["+headerXmlString+"]");
			NodeList detailList = null;
			int detailListLength = -1;
			// The blank header is parsed so its Detail1 node can be numbered before any item
			// change is sent.
			Document detailDom  = e12genericUtility.parseString(headerXmlString);
			detailList = searchNodes(detailDom, objContext, userInfo);
			detailListLength = detailList.getLength();
			Node lastDetailNode = null;
			
			//Assign Dom ID Here
			lastDetailNode = detailList.item(detailListLength - 1);
			assignNewDomID(lastDetailNode, Integer.parseInt(domId), objContext, objName, userInfo);
			headerXmlString = e12genericUtility.serializeDom(detailDom);
	        xmlString = headerXmlString;
			
			// Focused column itm_default marks the default-data call. The buffer leaves Header0
			// open, which is why "</Header0>" is added after the detail string.
			String headerXMLStr = buildItemChangeHeaderBuff("", objName, "2",  objContext, "itm_default", userInfo);
			
			// The transaction DOM holds the header members plus the single Detail node chosen by
			// currentTranString from the name "Detail1.1.itm_default", that is form 1, domID 1.
			String tranDomString = "<?xml version='1.0' encoding='UTF-8'?><DocumentRoot>" + "<description>Datawindow Root</description>"
					+ "<group0>" + "<description>Group0 description</description>"
					+ headerXMLStr
					+ currentTranString("Detail" + objContext + "." + domId + ".itm_default", headerXmlString, userInfo)
					+ "</Header0>" + "</group0></DocumentRoot>";
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() tranDomString : ["+tranDomString+"]");
			// The response is merged into the row for this form and domID. Its values are also
			// recorded in headerDetailMap, so defaults set by the server reach the result.
			retString = performItemChange(objName, eventCode, tranDomString, e12genericUtility.serializeDom(detailDom), domId, xtraParams, userInfo);
			xmlString = applyItemChangeResponse(e12genericUtility.serializeDom(detailDom), retString, objContext, domId, objName, userInfo);
			
			detailDom  = e12genericUtility.parseString(xmlString);
			
			Iterator<String> keys = extractedJsonObj.keys();
			
			// main header loop
	        while (keys.hasNext()) {
	            String key = keys.next();
	            BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() extractedJson object key : [" + key + "]");
	            // These keys hold line data and are skipped in the header pass. Only "lines" is
	            // read later; "Line Items" is not read anywhere else in this method.
	            if("lines".equals(key) || "Line Items".equals(key)) {
	            }else {
		            // A non-empty alias is used as the field name, otherwise the raw key is used,
		            // both lower-cased. For example, a key "Invoice No" whose alias is "INV_NO"
		            // writes to inv_no.
		            String keyAlias = bi.getValueForAlias(bisDictResp, key, null, null);
		            BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() extractedJson object keyAlias : ["+keyAlias+"]");
		            String nodeName = "";
		            String nodeValue = "";
		            if(!"".equalsIgnoreCase(keyAlias)) {
		            	nodeName = keyAlias.toLowerCase();
		                nodeValue = extractedJsonObj.optString(key);
		            }else {
		            	nodeName = key.toLowerCase();
		            	nodeValue = extractedJsonObj.optString(key);
		            }
		            BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() nodeValue 145" + nodeValue);
		            
		            // The input value is recorded under "1.1" before the DOM is touched, so it
		            // reaches the result even if no element of that name exists.
		            LinkedHashMap<String, String> headerDetialMap = headerDetailMap.get(objContext+"."+domId);
		    		if(headerDetialMap == null){
		    			headerDetialMap = new LinkedHashMap<String, String>();
		    		}
		    		headerDetialMap.put(nodeName, nodeValue);
		    		headerDetailMap.put(objContext+"."+domId, headerDetialMap);
		    		// updateDetailNode writes to the last element of that name in the whole
		    		// document, not only inside the found header node.
		    		Node headerNode = e12genericUtility.searchNode(detailDom,objContext, domId);
		    		headerNode = updateDetailNode(nodeName, nodeValue, headerNode, userInfo);
		    		// This serialized header is what currentTranString searches for the Detail
		    		// node to send.
		    		headerXmlString = e12genericUtility.serializeDom(headerNode);
		    		
		    		// Only mandatory fields of form 1 fire a per-field item change, with the field
		    		// itself as focused column.
		    		if(mandatoryItemChangeFormwiseMap != null && mandatoryItemChangeFormwiseMap.get(objContext) !=  null && mandatoryItemChangeFormwiseMap.get(objContext).contains(nodeName)) {
		    			headerXMLStr = buildItemChangeHeaderBuff("", objName, "2",  objContext, nodeName, userInfo);
		    			tranDomString = "<?xml version='1.0' encoding='UTF-8'?><DocumentRoot>" + "<description>Datawindow Root</description>"
			        					+ "<group0>" + "<description>Group0 description</description>"
			        					+ headerXMLStr
			        					+ currentTranString("Detail" + objContext + "." + domId + "." + nodeName, headerXmlString, userInfo)
			        					+ "</Header0>" + "</group0></DocumentRoot>";
		    			retString = performItemChange(objName, eventCode, tranDomString, e12genericUtility.serializeDom(detailDom), domId, xtraParams, userInfo);
		    			// Form and row are passed as "1" and "1", which equal objContext and domId
		    			// at this point.
		    			xmlString = applyItemChangeResponse(e12genericUtility.serializeDom(detailDom), retString, "1", "1", objName, userInfo);
		    			detailDom  = e12genericUtility.parseString(xmlString);
		    		}
	            }
	        }
	        // xmlString is kept only for the final log; the result is built from headerDetailMap.
	        xmlString  = e12genericUtility.serializeDom(detailDom);
	        
	        	// Lines are handled as form 2. Array element k-1 becomes domID k, so the third
	        	// element is row "3" with map key "2.3".
	        	if(extractedJsonObj.has("lines")) {
		        	objContext = "2";
		        	JSONArray linesArray =extractedJsonObj.getJSONArray("lines");
		        	for(int k = 1; k <= linesArray.length(); k++) {
		        		domId = k+"";
		        		BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() objContext : ["+objContext+"]");
		        		BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() domId : ["+domId+"]");
		        		// A non-object element gives null here, and keys() on it throws, ending in
		        		// an ITMException.
		        		JSONObject lineJsonObject = linesArray.optJSONObject(k-1);
		        		// Each line gets its own fresh blank form-2 DOM.
		        		String detailXmlString = getBlankDomForAdd(objName, objContext, "2", userInfo, "", "");
		        		Document detailLineDom  = e12genericUtility.parseString(detailXmlString);
		        		NodeList detailLineList = searchNodes(detailLineDom, objContext, userInfo);
		        		int detailLineListLength = detailLineList.getLength();
		        		Node lastDetailLineNode = null;
		        		//Assign Dom ID Here
		        		lastDetailLineNode = detailLineList.item(detailLineListLength - 1);
		        		// The domID comes from the maxDomIdMap counter, not from k. The first
		        		// form-2 row stores 1, and each later one adds one, so on a later call on
		        		// the same instance the numbering continues past k.
		        		assignNewDomID(lastDetailLineNode, Integer.parseInt(domId), objContext, objName, userInfo);
		        		detailXmlString = e12genericUtility.serializeDom(detailLineDom);
		        		// The new row is deep-copied under Header0 of the main DOM, so later item
		        		// changes see the header and all lines added so far.
		        		appendToDom(detailDom, detailLineDom, objContext, userInfo);
		        		// Each line first gets a default item change, then the per-field pass
		        		// below, as the header did.
		        		headerXMLStr = buildItemChangeHeaderBuff("", objName, "2",  objContext, "itm_default", userInfo);
		        		tranDomString = "<?xml version='1.0' encoding='UTF-8'?><DocumentRoot>" + "<description>Datawindow Root</description>"
			        					+ "<group0>" + "<description>Group0 description</description>"
			        					+ headerXMLStr
			        					+ currentTranString("Detail" + objContext + "." + domId + ".itm_default", detailXmlString, userInfo)
			        					+ "</Header0>" + "</group0></DocumentRoot>";
		        		retString = performItemChange(objName, eventCode, tranDomString, e12genericUtility.serializeDom(detailDom), domId, xtraParams, userInfo);
		        		xmlString = applyItemChangeResponse(e12genericUtility.serializeDom(detailDom), retString, objContext, domId, objName, userInfo);
		        		detailDom  = e12genericUtility.parseString(xmlString);

		        		Iterator<String> lineJsonKeys = lineJsonObject.keys();
		        		while (lineJsonKeys.hasNext()) {
			    	            String key = lineJsonKeys.next();
			    	            BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() detail key : [" + key + "]");
			    	            String keyAlias = bi.getValueForAlias(bisDictResp, key, null, null);
			    	            BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() detail keyAlias : ["+keyAlias+"]");
			    	            String nodeName = "";
				        		String nodeValue = "";
				        		if(!"".equalsIgnoreCase(keyAlias)) {
				        			nodeName = keyAlias.toLowerCase();
				        			nodeValue = lineJsonObject.optString(key);
				        		}else {
				        			nodeName = key.toLowerCase();
				        			nodeValue = lineJsonObject.optString(key);
				        		}
				        		BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() nodeValue 284" + nodeValue);
				    		    
				        		// Line values are recorded under "2.k" before the DOM is changed.
				        		LinkedHashMap<String, String> headerDetialMap = headerDetailMap.get(objContext+"."+domId);
			    		    	if(headerDetialMap == null){
			    		    		headerDetialMap = new LinkedHashMap<String, String>();
			    				}
			    		    	headerDetialMap.put(nodeName, nodeValue);
			    		    	headerDetailMap.put(objContext+"."+domId, headerDetialMap);
		    		    	    // The new row is appended last under Header0, so the last element
		    		    	    // with this field name in document order belongs to the newest
		    		    	    // line.
		    		    	    Node detailLineNode = e12genericUtility.searchNode(detailDom,objContext, domId);
		    		    	    detailLineNode = updateDetailNode(nodeName, nodeValue, detailLineNode, userInfo);
		    		    	    detailXmlString = e12genericUtility.serializeDom(detailLineNode);
		    		    	    
		    		    	    // Only mandatory fields of form 2 fire a per-field item change for
		    		    	    // the line.
		    		    	    if(mandatoryItemChangeFormwiseMap != null && mandatoryItemChangeFormwiseMap.get(objContext) !=  null && mandatoryItemChangeFormwiseMap.get(objContext).contains(nodeName)) {
		    		    	    	headerXMLStr = buildItemChangeHeaderBuff("", objName, "2",  objContext, nodeName, userInfo);
		    		    	    	tranDomString = "<?xml version='1.0' encoding='UTF-8'?><DocumentRoot>" + "<description>Datawindow Root</description>"
		    		    	    			+ "<group0>" + "<description>Group0 description</description>"
		    		    	    			+ headerXMLStr
		    		    	    			+ currentTranString("Detail" + objContext + "." + domId + "." + nodeName, detailXmlString, userInfo)
		    		    	    			+ "</Header0>" + "</group0></DocumentRoot>";
		    		    	    	retString = performItemChange(objName, eventCode, tranDomString, e12genericUtility.serializeDom(detailDom), domId, xtraParams, userInfo);
		    		    			xmlString = applyItemChangeResponse(e12genericUtility.serializeDom(detailDom), retString, objContext, domId, objName, userInfo);
		    		    			detailDom  = e12genericUtility.parseString(xmlString);
		    		    	    }
		    		    	    
		        		}
		        	}
	        	}
	        	
	        	BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() final xmlString : ["+xmlString+"]");
	        	BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() final headerDetailMap : ["+headerDetailMap.toString()+"]");
	        	// Keys starting with "1" become top-level pairs. Keys starting with "2" fill
	        	// lines[domId-1]. With no "lines" yet, the first field creates the array with one
	        	// object, for example row "2.1" gives lines[0].
	        	if(headerDetailMap != null && headerDetailMap.size() > 0) {
	        		Iterator<String> iterator = headerDetailMap.keySet().iterator();
	        		while (iterator.hasNext()) {
	        			String key = iterator.next();
	        			// Text after the first dot, for example "2.3" gives "3".
	        			String domID = key.substring(key.indexOf(".") + 1);
	        			
	        			if(key.startsWith("1")) {
	        				LinkedHashMap<String, String> headerMap = headerDetailMap.get(key);
	        				if(headerMap != null) {
	        					Iterator<String> headerIterator = headerMap.keySet().iterator();
	    	        			while (headerIterator.hasNext()) {
	    	        				String nodeName = headerIterator.next();
	    	    	            	String nodeValue = headerMap.get(nodeName);
	    	    	            	returnExtractedJsonObject.put(nodeName, nodeValue);
	    	        			}
	        				}
	        			}else if(key.startsWith("2")) {
	        				LinkedHashMap<String, String> detailMap = headerDetailMap.get(key);
	        				if(detailMap != null) {
	        					Iterator<String> detailIterator = detailMap.keySet().iterator();
	        					while (detailIterator.hasNext()) {
			        				String nodeName = detailIterator.next();
			    	            	String nodeValue = detailMap.get(nodeName);
			    	            	
			    	            	if(returnExtractedJsonObject.has("lines")){
			    	            		// A new object is appended when the array is not yet long
			    	            		// enough for this row. For row "2.2" with one object
			    	            		// present, the check 1 > 1 fails, so {a} is appended, and
			    	            		// the next field b goes into index 1.
			    	            		if(!(returnExtractedJsonObject.getJSONArray("lines").length() > (Integer.parseInt(domID) - 1))) {
			    	            			JSONObject detailJsonObject = new JSONObject();
			    	            			// The object's internal map field is swapped for a
			    	            			// LinkedHashMap, so the line's fields are written out
			    	            			// in the order they are put.
			    	            			Field mapField = detailJsonObject.getClass().getDeclaredField("map");
		    		        	        	mapField.setAccessible(true);
		    		        	        	mapField.set(detailJsonObject, new LinkedHashMap<String, String>());
		    		        	        	mapField.setAccessible(false);
		    		        	        	
			    	            			detailJsonObject.put(nodeName, nodeValue);
			    	            			returnExtractedJsonObject.getJSONArray("lines").put(detailJsonObject);
			    	            		}else {
			    	            			returnExtractedJsonObject.getJSONArray("lines").getJSONObject(Integer.parseInt(domID) - 1).put(nodeName, nodeValue);
			    	            		}
			    	            	}else {
			    	            		JSONObject detailJsonObject = new JSONObject();
			    	            		// The same map swap keeps field order for the first line
			    	            		// object.
			    	            		Field mapField = detailJsonObject.getClass().getDeclaredField("map");
	    		        	        	mapField.setAccessible(true);
	    		        	        	mapField.set(detailJsonObject, new LinkedHashMap<String, String>());
	    		        	        	mapField.setAccessible(false);
	    		        	        	
			    	            		detailJsonObject.put(nodeName, nodeValue);
			    	            		JSONArray detailJsonArray = new JSONArray();
			    	            		detailJsonArray.put(detailJsonObject);
			    	            		returnExtractedJsonObject.put("lines", detailJsonArray);
			    	            	}
	        					}
	        				}
	        			}
	        		}
	        		BaseLogger.log("3", userInfo, null, "ItemChangeUtility.executeStateless() returnExtractedJsonObject : ["+returnExtractedJsonObject.toString()+"]");
	        	}
	        	
		}catch(Exception e){
			// Any exception, including JSON, reflection or DOM errors, is logged and rethrown
			// wrapped.
			BaseLogger.log("0", userInfo, null, "ItemChangeUtility.executeStateless() Exception : [ "+E12GenericUtility.getStackTrace(e)+"]");
			throw new ITMException(e);
		}
		BaseLogger.log("0", userInfo, null, "ItemChangeUtility.executeStateless() End Time : ["+printCurrDateTime()+"]");
		return returnExtractedJsonObject;
	}
	
	/**
	 * First reads the highest form number for the window, then runs one query per form from 1 up
	 * to that number. The result is keyed "1", "2" and so on. One connection serves all queries
	 * and is closed in finally.
	 */
	private LinkedHashMap<String, ArrayList<String>> getMandatoryItemChangeFormWiseMap(String objName,
			UserInfoBean userInfo) throws ITMException {
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		LinkedHashMap<String, ArrayList<String>> mandatoryItemChangeFormwiseMap = new LinkedHashMap<String, ArrayList<String>>();
		try {
			String transDB = userInfo.getTransDB();
			ConnDriver mConnDriver = new ConnDriver();
			connection = mConnDriver.getConnectDB(transDB);
			String maxFormNoSQL = "select max(form_no) as maxFormNo from obj_forms where win_name = ?";
			pstmt = connection.prepareStatement(maxFormNoSQL);
			// The window name is "w_" plus the object name, so object abc looks up w_abc.
			pstmt.setString(1, "w_" + objName);
			rs = pstmt.executeQuery();
			int maxFormNo = 0;
			if (rs.next()) {
				// getInt returns 0 for SQL NULL, so an object with no forms loops zero times and
				// yields an empty map.
				maxFormNo = rs.getInt(1);
			}
			// Each statement is closed before the next is prepared, so only one is open at a time;
			// finally closes whatever is left after a failure.
			pstmt.close();
			pstmt = null;
			rs.close();
			rs = null;
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.getMandatoryItemChangeFormWiseMap() maxFormNo : [" + maxFormNo+ "]");
			for (int i=1 ; i<=maxFormNo ; i++){
				String formNo = i + "";
				String SQL =  "SELECT FIELD_NAME, FORM_NO FROM OBJ_ITEMCHANGE WHERE MANDATORY= 'Y' AND OBJ_NAME= ? AND FORM_NO= ?";
				pstmt = connection.prepareStatement(SQL);
				pstmt.setString(1, objName);
				// The form number is bound as text, for example "2".
				pstmt.setString(2, formNo);
				rs = pstmt.executeQuery();
				ArrayList<String> mandatoryItemChgList = new ArrayList<String>();
				while (rs.next()) {
					String fieldName = rs.getString("FIELD_NAME");
					mandatoryItemChgList.add(fieldName);
				}
				
				// Every form in range gets an entry, even an empty list, so the contains check in
				// executeStateless then returns false.
				mandatoryItemChangeFormwiseMap.put(i+"", mandatoryItemChgList);
				pstmt.close();
				pstmt = null;
				rs.close();
				rs = null;
			}
			return mandatoryItemChangeFormwiseMap;
		} catch (Exception e) {
			throw new ITMException(e);
		} finally {
			// Cleanup runs only when a connection was obtained. A failure while closing is printed
			// and rethrown, which in Java replaces any exception already thrown by the try block.
			try {
				if (connection != null) {
					if (rs != null) {
						rs.close();
						rs = null;
					}
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}
					connection.close();
					connection = null;
				}
			} catch (Exception e) {
				System.err
						.println("Exception inside getMandatoryColumnsList \n"
								+ e);
				throw new ITMException(e);
			}
		}
	}
	
	/**
	 * Builds the blank add-mode XML for one form. It resolves the metadata file path from object,
	 * form, page context, form name and the user's profile, enterprise and editor values, then
	 * lets XMLBuilder produce the DOM. Callers in this class pass empty editor and form name.
	 */
	public String getBlankDomForAdd(String objName, String objContext, String pageContext, UserInfoBean userInfo, String editor, String formName) throws java.rmi.RemoteException, ibase.webitm.utility.ITMException {
		String blankDomStr = "";

		BaseLogger.log("3", userInfo, null, "ItemChangeUtility.getBlankDomForAdd() objName : ["+objName+"]");
		BaseLogger.log("3", userInfo, null, "ItemChangeUtility.getBlankDomForAdd() objContext : ["+objContext+"]");
		BaseLogger.log("3", userInfo, null, "ItemChangeUtility.getBlankDomForAdd() pageContext : ["+pageContext+"]");
		BaseLogger.log("3", userInfo, null, "ItemChangeUtility.getBlankDomForAdd() formName : ["+formName+"]");
		try {
			XMLBuilder xmlBuilder = new XMLBuilder();

			LinkedHashMap<String, String> propEditorInfoMap = new LinkedHashMap<String, String>();
			// The null check guards only this map; getTransDB below is still called, so a null
			// userInfo ends in an ITMException.
			if (userInfo != null) {
				propEditorInfoMap.put("PROFILE_ID_RES", userInfo.getProfileIdRes());
				propEditorInfoMap.put("ENTERPRISE_ID_RES",userInfo.getEnterprise());
				propEditorInfoMap.put("EDITOR", editor);
				propEditorInfoMap.put("USER_ID",userInfo.getLoginCode());
			}
			E12GenericUtility genericUtility = new E12GenericUtility();
			String defaultPathForMetadataXML = genericUtility.getMetaDataFilePath(objName, objContext, pageContext, formName, propEditorInfoMap, userInfo.getTransDB());
			blankDomStr = xmlBuilder.getDomForAdd(objName, objContext,defaultPathForMetadataXML, userInfo);
		} catch (ibase.webitm.utility.ITMException itme) {
			throw itme;
		} catch (Exception e) {
			throw new ITMException(e);
		}

		BaseLogger.log("3", userInfo, null, "ItemChangeUtility.getBlankDomForAdd() blankDomStr : ["+blankDomStr+"]");
		
		return blankDomStr;
	}
	
	/**
	 * Returns the serialized Detail element whose domID matches the one in a name of the form
	 * "Detail<form>.<domId>.<column>". For "Detail2.3.item_code", the first dot is at 7 and the
	 * last at 9, giving domID "3", and the text from 6 to 7 gives form "2". Returns "" when
	 * nothing matches.
	 */
	private String currentTranString(String fieldName, String xmlString,
			UserInfoBean userInfo) throws ITMException {
		String currDomXmlString = "";
		int pos = 0, pos1 = 0, ctr = 0;
		String currDomID = "", currFormNo = "";
		String tempDomId = "";
		Node parentNode = null;
		NodeList parentNodeList = null;
		Document dom = null;
		try {
			BaseLogger.log("3",userInfo,null,"ItemChangeUtility.currentTranString() fieldName : ["+ fieldName + "]");
			// The "detail" test ignores case. Names without it return "" without parsing the XML.
			if (fieldName.toLowerCase().indexOf("detail") != -1) {
				pos = fieldName.indexOf(".");
				pos1 = fieldName.lastIndexOf(".");
				// The text between the first and last dot; a column name containing a dot would
				// move the last dot.
				currDomID = fieldName.substring(pos + 1, pos1);

				pos1 = fieldName.indexOf("Detail");
				currFormNo = fieldName.substring(pos1 + 6, pos);

				dom = (new E12GenericUtility()).parseString(xmlString);

				// Detail elements are scanned in document order. domIDs are compared trimmed and
				// without case, and the first match wins. A Detail without a domID attribute
				// throws here.
				parentNodeList = dom.getElementsByTagName("Detail" + currFormNo);

				for (ctr = 0; ctr < parentNodeList.getLength(); ctr++) {
					parentNode = parentNodeList.item(ctr);
					tempDomId = parentNode.getAttributes().getNamedItem("domID").getNodeValue();

					BaseLogger.log("3", userInfo, null, "ItemChangeUtility.currentTranString() currDomID : [" + currDomID +"]");
					BaseLogger.log("3", userInfo, null, "ItemChangeUtility.currentTranString() tempDomId : [" + tempDomId +"]");

					if (tempDomId.trim().equalsIgnoreCase(currDomID.trim())) {
						currDomXmlString = (new E12GenericUtility().serializeDom(parentNode));
						break;
					}
				}
			}
		} catch (Exception e) {
			throw new ITMException(e);
		}
		BaseLogger.log("3", userInfo, null, "ItemChangeUtility.currentTranString() currDomXmlString : [" + currDomXmlString + "]");
		return currDomXmlString;
	}
	
	/**
	 * Returns the opening Header0 element and its item-change members, each value in CDATA,
	 * without the closing tag. The caller appends the Detail node and "</Header0>". editFlag and
	 * action are empty, elementName, keyValue and taxKeyValue are "1", forcedSave and taxInFocus
	 * are "false", and saveLevel is "0".
	 */
	public static String buildItemChangeHeaderBuff(String pkValues,
			String objName, String pageContext, String objContext,
			String focusedColumn, UserInfoBean userInfo) throws ITMException {

		try {
			StringBuffer selectedDataBuff = new StringBuffer();
			selectedDataBuff.append("<Header0>");
			selectedDataBuff.append("<objName><![CDATA[").append(objName)
					.append("]]></objName>");
			selectedDataBuff.append("<pageContext><![CDATA[")
					.append(pageContext).append("]]></pageContext>");
			selectedDataBuff.append("<objContext><![CDATA[")
					.append(objContext).append("]]></objContext>");
			selectedDataBuff.append("<editFlag><![CDATA[").append("")
					.append("]]></editFlag>");
			selectedDataBuff.append("<focusedColumn><![CDATA[")
					.append(focusedColumn).append("]]></focusedColumn>");
			selectedDataBuff.append("<action><![CDATA[").append("")
					.append("]]></action>");
			selectedDataBuff.append("<elementName><![CDATA[")
					.append("1").append("]]></elementName>");
			selectedDataBuff.append("<forcedSave><![CDATA[")
					.append("false").append("]]></forcedSave>");
			selectedDataBuff.append("<taxInFocus><![CDATA[")
					.append("false").append("]]></taxInFocus>");
			selectedDataBuff.append("<pkValues><![CDATA[").append(pkValues)
					.append("]]></pkValues>");
			selectedDataBuff.append("<keyValue><![CDATA[").append("1")
					.append("]]></keyValue>");
			selectedDataBuff.append("<taxKeyValue><![CDATA[")
					.append("1").append("]]></taxKeyValue>");
			selectedDataBuff.append("<saveLevel><![CDATA[").append("0")
					.append("]]></saveLevel>");
			selectedDataBuff.append("<description>").append("Header0 members")
					.append("</description>");
			return selectedDataBuff.toString();
		} catch (Exception e) {
			throw new ITMException(e);
		}
		
	}

	/**
	 * Sets the domID and id attributes of a detail node from a counter kept per object and form.
	 * The first call for a key stores the given domId. Later calls ignore the argument and use the
	 * stored value plus one, for example 1, then 2, then 3. A node without a domID or id attribute
	 * throws.
	 */
	private void assignNewDomID(Node detailNode, int domId, String objContext,String objName, UserInfoBean userInfo) throws Exception{
		int maxDomID = 0;
		String detailDomId = "";
		if(maxDomIdMap == null) {
			maxDomIdMap = new LinkedHashMap<String, Integer>();
		}
		if(maxDomIdMap.get(objName+"_"+objContext) == null) {
			maxDomID = domId;
			maxDomIdMap.put(objName+"_"+objContext, maxDomID);
		}else {
			maxDomID = maxDomIdMap.get(objName+"_"+objContext);
			++maxDomID;
			maxDomIdMap.put(objName+"_"+objContext, maxDomID);
		}
		
		// objContext must be numeric, or parseInt throws. Only forms above 1 carry the counter
		// into the id.
		if(Integer.parseInt(objContext) > 1) {
			detailDomId = String.valueOf(maxDomID);
		}
		detailNode.getAttributes().getNamedItem("domID").setNodeValue(String.valueOf(maxDomID));
		String id = "";
		String headerPKValues = "";
		// The header id is always "1:1:", whatever the counter. Other forms get "<form>:<n>:",
		// such as "2:3:", since headerPKValues is empty.
		if(objContext != null & objContext.equals("1")) {
			id = objContext + ":" + objContext + ":" + headerPKValues;
		}else {
			id = objContext + ":" + detailDomId + ":" + headerPKValues;
		}
		detailNode.getAttributes().getNamedItem("id").setNodeValue(id);
	}
	
	/**
	 * Returns all Detail<form> elements in document order, with a null form treated as "1".
	 */
	private NodeList searchNodes(Document dom, String objContext, UserInfoBean userInfo) throws ITMException {
		try {
			objContext = (objContext == null ? "1" : objContext);
			return dom.getElementsByTagName("Detail" + objContext);
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}
	
	/**
	 * Runs one system event through a fresh EventManagerEJB. It sends the transaction DOM, the
	 * full DOM, the extra parameters and the row domID, and returns the response XML. The manager
	 * is removed after a successful call.
	 */
	private String performItemChange(String objName, String eventCode, String transDomString, String detailDomString, String domId, String xtraParams, UserInfoBean userInfo) throws ITMException{
		String retStr = "";
		EventManagerEJB eventManager = null;
		try{
			eventManager = new EventManagerEJB();
			eventManager.setUserInfo(userInfo);
			// The edit action is set only around pre_validate or post_validate and is cleared
			// again after the event.
			if("pre_validate".equalsIgnoreCase(eventCode) || "post_validate".equalsIgnoreCase(eventCode)){
        		eventManager.setAction("edit");
        	}
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.performItemChange() domId : ["+domId+"]");
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.performItemChange() objName : ["+objName+"]");
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.performItemChange() eventCode : ["+eventCode+"]");
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.performItemChange() xtraParams : ["+xtraParams+"]");
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.performItemChange() transDomString : ["+transDomString+"]");
			
			retStr = eventManager.executeSystemEvent(objName, eventCode, null, transDomString, detailDomString, xtraParams, domId, userInfo);
			
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.performItemChange() retStr : ["+retStr+"]");
			if("pre_validate".equalsIgnoreCase(eventCode) || "post_validate".equalsIgnoreCase(eventCode)){
        		eventManager.setAction("");
        	}
			eventManager.remove();
			eventManager = null;
		} catch (ITMException itme) {
			throw itme;
		} catch (Exception e) {
			throw new ITMException(e);
		}
		return retStr;
	}
	
	/**
	 * Merges an item-change response into the row found by form and domID in xmlString. For each
	 * element child of the response's Detail node, it records the value in headerDetailMap, then
	 * finds the row's child with the same tag. It converts date and time values, copies the
	 * attributes, and sets the value. Returns the whole document serialized.
	 */
	private String applyItemChangeResponse(String xmlString, String itemChgRespStr, String objContext, String domId, String objName, UserInfoBean userInfo) throws ITMException{
		E12GenericUtility e12GenericUtility = new  E12GenericUtility();
		String returnString = "";
		try{
			DWObject dwObject = getDWObject(objName, Integer.parseInt(objContext), userInfo);
			// Column name to database type for this form. Columns missing here get a null type and
			// are copied as plain text.
			Hashtable dbTypes = dwObject.getUpdateableLogNameColType();
			Document detailDom = e12GenericUtility.parseString(xmlString); 
			Document itemChgRspDom = e12GenericUtility.parseString(itemChgRespStr);
			
			if(itemChgRspDom != null && detailDom != null)
	        {
	        	// Only the first Detail<form> of the response is read; its own domID is not
	        	// compared with domId.
	        	Node detailNode = itemChgRspDom.getElementsByTagName("Detail" + objContext).item(0);
	        	
	        	Node domDetailNode = e12GenericUtility.searchNode(detailDom, objContext, domId);
	        	NodeList domDetailChildList = domDetailNode.getChildNodes();
	        	int domDetailChildListLength = domDetailChildList.getLength();
	        	if(detailNode != null && domDetailNode != null)
	            { 
	            	NodeList detailChildNodeList = detailNode.getChildNodes();
	            	
	            	if(detailChildNodeList != null){
	
	            		for (int j = 0; j < detailChildNodeList.getLength(); j++) {
	            			Node newNode = null;
	            			// Only element children are handled; text and whitespace between tags
	            			// are skipped.
	            			if ((detailChildNodeList.item(j)).getNodeType() == Node.ELEMENT_NODE) 
	            			{
	            				String clientDetailUnitTagName = detailChildNodeList.item(j).getNodeName();
	            				String clientDetailUnitTagValue = "";
	            				 newNode = detailChildNodeList.item(j).getFirstChild();
	            				String dataType = (String) dbTypes.get(clientDetailUnitTagName);
	            				// An empty response element has no first child, so it is not
	            				// recorded in headerDetailMap. Its attributes are still copied,
	            				// and its value stays "".
	            				if (newNode != null) {
	            					if (dataType != null && dataType.length() > 0) {
	            						// For XMLTYPE columns the value is the whole serialized
	            						// element, not its text.
	            						if (dataType.toUpperCase().indexOf(
	            								"XMLTYPE") != -1)
	            							clientDetailUnitTagValue = e12GenericUtility.serializeDom(detailChildNodeList
	            									.item(j));
	            						else {
	            							clientDetailUnitTagValue = newNode
	            									.getNodeValue();
	            						}
	            					} else {
	            						clientDetailUnitTagValue = newNode
	            								.getNodeValue();
	            					}
	            					BaseLogger.log("3", userInfo, null, "ItemChangeUtility.applyItemChangeResponse() clientDetailUnitTagName  : ["+clientDetailUnitTagName+"]");
									BaseLogger.log("3", userInfo, null, "ItemChangeUtility.applyItemChangeResponse() clientDetailUnitTagValue : ["+clientDetailUnitTagValue+"]");
									
						    		      // Overwrites the value recorded from the input for the
						    		      // same field in this row.
						    		      LinkedHashMap<String, String> headerDetialMap = headerDetailMap.get(objContext+"."+domId);
						    		    	if(headerDetialMap == null){
						    		    		headerDetialMap = new LinkedHashMap<String, String>();
						    				}
						    		    	headerDetialMap.put(clientDetailUnitTagName, clientDetailUnitTagValue);
						    		    	headerDetailMap.put(objContext+"."+domId, headerDetialMap);
	            				}
	            				// for each tag inside Detail
	            				NamedNodeMap attributeMap = detailChildNodeList.item(j).getAttributes();
	            				
	            					// Linear search of the row's children for the same tag; the
	            					// first match is handled, then the loop stops.
	            					for (int oCtr = 0; oCtr < domDetailChildListLength; oCtr++) 
	                            	{
	            						Node curDomDetChild = domDetailChildList.item(oCtr);
	            						NamedNodeMap currDomAttrMap = curDomDetChild.getAttributes();
	            						String domUnitTagName = curDomDetChild.getNodeName();
	            						if(clientDetailUnitTagName.equals(domUnitTagName)) {
	            							CDATASection cDataSection = null;
	            							// The type tests are substring matches checked in
	            							// order: DATETIME or TIMESTAMP, then DATE, then TIME.
	            							// A DATETIME column therefore never reaches the DATE
	            							// branch.
	            							if(dataType != null) {
	            								String displayDateVal = null;
	            	            				String displayDataFormat = null;
	            	            				String validApplDateVal = null;
	            	            				if ((dataType.toUpperCase().indexOf("DATETIME") != -1)
	            	            						|| (dataType.toUpperCase().indexOf("TIMESTAMP") != -1)) 
	            	            				{
	            									displayDateVal = clientDetailUnitTagValue;
	            									int countColon = 0;
	            									 for (int i = 0; i < displayDateVal.length(); i++) {
	       									        char character = displayDateVal.charAt(i);
	       									        if (character == ':') {
	       									            countColon++;
	       									        }
	            									 }
	       									// A value with one colon, such as "05-03-2024 10:30",
	       									// gets its seconds ":00" appended. A value with no colon
	       									// gets " 00:00:00". A full time is left as it is.
	       									if (displayDateVal.indexOf(":") != -1 && countColon == 1) {
	       										displayDateVal = displayDateVal
	       												+ ":00";
	       									}
	       									if (!"".equals(displayDateVal) && (displayDateVal.indexOf(":") == -1)) {
	       										BaseLogger.log("3", userInfo, null, "222");
	       										displayDateVal = displayDateVal
	       												+ " 00:00:00";
	       									}
	            									// The completed value is converted to the
	            									// application date-time format; an empty value stays
	            									// "" and is not padded.
	            									displayDataFormat = e12GenericUtility
	            											.getDispDateFormat();
	            									validApplDateVal = ((displayDateVal != null) && (displayDateVal.length() > 0)) ? e12GenericUtility
	            											.getValidDateTimeString(displayDateVal,e12GenericUtility.getApplDateTimeFormat())	: "";
	            									cDataSection = detailDom.createCDATASection(validApplDateVal);
											} 
	            	            				else if (dataType.toUpperCase().indexOf("DATE") != -1 ) 
	            	            				{
	            									displayDateVal = clientDetailUnitTagValue;
	            									displayDataFormat = e12GenericUtility.getDispDateFormat();
	            									// DATE values are converted to the application date
	            									// format, and an empty value stays "".
	            									validApplDateVal =  ((displayDateVal != null) && (displayDateVal.length() > 0)) ? e12GenericUtility
	            											.getValidDateString(displayDateVal,e12GenericUtility.getApplDateFormat()) : "";
	            									cDataSection = detailDom.createCDATASection(validApplDateVal);
	            									
	            	            				} 
	            	            				else if (dataType.toUpperCase().indexOf("TIME") != -1 ) 
	            	            				{
	            									displayDateVal = clientDetailUnitTagValue;
	            									displayDataFormat = e12GenericUtility.getDisplayTimeFormat();
	            									// TIME values are read with the display time format
	            									// and rebuilt with the pattern "hh:mm:ss".
	            									validApplDateVal =  ((displayDateVal != null) && (displayDateVal.length() > 0)) ? e12GenericUtility
	            											.getValidDateString(displayDateVal, displayDataFormat, "hh:mm:ss") : "";
	            									cDataSection = detailDom.createCDATASection(validApplDateVal);
	            								}
	            	            				else if(dataType.toUpperCase().indexOf("XMLTYPE") == - 1) 
	            	            				{
	            									cDataSection = detailDom.createCDATASection(clientDetailUnitTagValue);
	            								}
	            							}else{
	            								cDataSection = detailDom.createCDATASection(clientDetailUnitTagValue);
	            							}
	            							
	            							boolean isAttrFound;
	            							int currAttrCnt;
	            							int currDomAttrMapLength = currDomAttrMap.getLength();
	            							 // Each response attribute either updates the
	            							 // same-named attribute on the row child, with names
	            							 // compared after trimming, or is added as a new one.
	            							 for (int attrCnt = 0; attrCnt < attributeMap.getLength(); attrCnt++) 
	            			                    {
	            									 Node eachAttribute = attributeMap.item(attrCnt);
	            		                             String attributeName = eachAttribute.getNodeName().trim();
	            		                             String attributeValue = eachAttribute.getNodeValue().trim();
	            		                             isAttrFound = false;
	            		                             currAttrCnt = 0;
	            		                             while (currAttrCnt < currDomAttrMapLength) {
	            		                                Node currDetAttr = currDomAttrMap.item(currAttrCnt);

	            		                                String currAttrName = ((currDetAttr.getNodeName())).trim();

	            		                                if (attributeName.equals(currAttrName)) {
	            		                                    isAttrFound = true;
	            		                                    currDetAttr.setNodeValue(attributeValue);
	            		                                }

	            		                                currAttrCnt++;
	            		                            }

	            		                            if (!isAttrFound) {
															((Element) curDomDetChild)
																	.setAttribute(attributeName, attributeValue);
	            		                            	}
	            			                    }
	            							 
	            							// When the row child already holds text or CDATA, that
	            							// node receives the raw response value. The converted
	            							// CDATA is appended only when the child is empty.
	            							Node colValueNode = curDomDetChild.getFirstChild();
	            							if (colValueNode != null) 
	            							{
												if (colValueNode.getNodeValue() != null)
													colValueNode
															.setNodeValue(clientDetailUnitTagValue);
												else {
												// A first child without a node value, such as an
												// element, is replaced only for XMLTYPE columns.
												// importNode makes a deep copy owned by this
												// document, since a node cannot move between
												// documents.
												if ((dataType != null && dataType.length() > 0 && (dataType.toUpperCase().indexOf("XMLTYPE") != -1)))
												{
													Node importNd = curDomDetChild
															.getOwnerDocument()
															.importNode(newNode,true);

													curDomDetChild.replaceChild(
																	importNd,
																	curDomDetChild.getFirstChild());
												}
																											}
											} 
	            		    				else {
												// Attach CDATA section as the node
												// has no child yet.
												curDomDetChild
														.appendChild(cDataSection);
											}
	            							break;
	            						}
	                            	}
	            			}
	            		}
	            	}
	            }
	        }
			
			returnString  = e12GenericUtility.serializeDom(detailDom);
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.applyItemChangeResponse() detailDom : ["+returnString+"]");
			BaseLogger.log("3", userInfo, null, "ItemChangeUtility.applyItemChangeResponse() headerDetailMap : ["+headerDetailMap.toString()+"]");
		} catch (Exception e) {
			throw new ITMException(e);
		}
		return returnString;
	}
	
	/**
	 * Loads the column metadata for a form under the name objName + "2" + form number, for example
	 * abc and form 1 give "abc21". A blank object name is rejected.
	 */
	private DWObject getDWObject(String objName, int objContext, UserInfoBean userInfo) throws ITMException {

		DWObject dwObject = null;
		try {

			if (objName == null || objName.trim().length() == 0) {
				throw new ITMException(new Exception("objName is null"));
			}
			String metaDataFileName = objName + "2" + objContext;
			DWFactory dws = new DWFactory(userInfo);
			dwObject = dws.getDataWindow(metaDataFileName);

		} catch (Exception e) {
			throw new ITMException(e);
		}
		return dwObject;
	}
	
	private void appendToDom(Document tempParentDom, Document tempChildDom, String childObjContext, UserInfoBean userInfo) throws ITMException {
		/*
		 * Appends the detail nodes of the child dom under Header0 of the
		 * parent dom.
		 */
		try {
			// Only the first Header0 of the parent receives the rows. A parent without one gives
			// null, and appendChild then throws an ITMException.
			NodeList oriHeaderList = tempParentDom.getElementsByTagName("Header0");
			NodeList newDetailList = tempChildDom.getElementsByTagName("Detail" + childObjContext);

			Node nDetail;
			int len;
			len = newDetailList.getLength();
			for (int j = 0; j < len; j++) {
				nDetail = newDetailList.item(j);

				// importNode deep-copies the child document's node into the parent, because a node
				// cannot be appended across documents. Rows are appended in their original order.
				Node importedNode = tempParentDom.importNode(nDetail, true);
				(oriHeaderList.item(0)).appendChild(importedNode);
			}
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}
	
	/**
	 * Writes a value into the last element named nodeName in the node's owner document. If that
	 * element's first child holds text or CDATA, only that value is replaced, keeping a CDATA
	 * section as CDATA. Otherwise setTextContent replaces all its children with plain text. Errors
	 * are swallowed, and the same node is returned, null stays null.
	 */
	public Node updateDetailNode(String nodeName, String nodeValue, Node detailNode, UserInfoBean userInfo)  {
		try{
			E12GenericUtility e12GenericUtility = new E12GenericUtility();
			if(detailNode != null){
				NodeList nodeList = detailNode.getOwnerDocument().getElementsByTagName(nodeName);
				if(nodeList != null && nodeList.getLength() > 0){
					Node node = nodeList.item(nodeList.getLength() - 1);
					if(node != null){
						if(node.getNodeType() == Node.ELEMENT_NODE && node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null){
							Node firstNode = node.getFirstChild();
							firstNode.setNodeValue(nodeValue);
						} else {
							node.setTextContent(nodeValue);
						}
					} 
				}
			}
			final String returnXML = e12GenericUtility.serializeDom(detailNode);
			BaseLogger.log("0", userInfo, null, "ItemChangeUtility.updateDetailNode() detailNode : ["+returnXML+"]");
		}catch(Exception e){
		}
		return detailNode;
	}
	
	/**
	 * Current local time formatted as "yyyy/MM/dd HH:mm:ss", used in the start and end log lines.
	 */
	public static String printCurrDateTime()
	{
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
		LocalDateTime now = LocalDateTime.now();
		return dtf.format(now); 
	}
	
}
