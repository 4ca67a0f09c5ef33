/*
 * Serves single-transaction editor requests by turning request parameters into an XML document.
 * The document goes either to the master stateful bean for an edit or save, or to the event
 * manager for a named system event such as an item change. doPost builds a header, merges every
 * Detail<form>.<domID>.<field> parameter into per-row Detail elements through createDBXMLString,
 * and chooses the path from the ACTION and Dummy_Action parameters. The returned XML is searched
 * for a TranID; with a positive WORKFLOW_OPT in TRANSETUP, that triggers addFollowUpAction.
 * removeDuplicateTag then regroups the result into one Detail element per form and domID before it
 * is written, as JSON when OUTPUT is JSON. The ctx field is held by the servlet instance and
 * replaced by every getInitialContext call, while servletContext comes from init and must be set
 * before addFollowUpAction runs.
 */
package ibase.webitm.servlet;

import ibase.ejb.CommonDBAccessEJB;
import ibase.ejb.UserEventLogEJB;
import ibase.system.config.AppConnectParm;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.bean.E12SingleTranEditorBean;
import ibase.webitm.bean.ITMTransactionCoreModel;
import ibase.webitm.ejb.EventManagerEJB;
import ibase.webitm.ejb.MasterStatefulLocal;
import ibase.webitm.utility.ITMException;
import ibase.wrkflw.E12FollowUpActionEJB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class E12SingleTranEditorServlet extends HttpServlet   {

		/**
		 * Held on the servlet instance, so every request handled by this instance sees the same
		 * reference; doPost creates it only when it is still null, and each getInitialContext call
		 * replaces it.
		 */
		InitialContext ctx = null;
		
		/**
		 * Filled only by init; addFollowUpAction reads the shared pendingWrkflwMap attribute
		 * through it, so it must not be used before init has run.
		 */
		ServletContext servletContext = null;
		ServletConfig servletConfig = null;
	
		/**
		 * Keeps the config and its context for later requests instead of looking them up per call.
		 */
		public void init(ServletConfig servletConfig)  throws ServletException   {
		this.servletConfig = servletConfig;
		this.servletContext = servletConfig.getServletContext();
		}
		
		/**
		 * GET requests are sent through the same path as POST, so both methods accept the same
		 * parameters and give the same response.
		 */
		public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
			doPost(request, response);
		}

		/**
		 * Builds the editor XML from the request, runs either processRequest or a system event,
		 * adds workflow follow-up when a transaction id comes back, and writes the reshaped
		 * result. Any exception is turned into a Root/Errors reply, and the connection and
		 * stateful bean are released in finally whatever the outcome.
		 */
		public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
		{
			String objName           = "";
			String paramValue		 = "";
			String paramName		 = "";
			String updateFlag        = "";
			String retString         ="";
			String xmlString         = "";
			String editFlag           = "";
			String eventCode		  = "";
			String fieldName          = "";
			String pkValues			  = "";
			String forcedSave		  = "";
			String domId			  = "";
			String tranDomString  	  = "";
			String xtraParams		  = "";
			String output		  = "";
			
			String objContext = "";
			
			int pos = 0;
			int pos1 = 0;
			Connection  		conn				=	null;
			MasterStatefulLocal 	masterStateful 		= 	null;
			// The buffer is opened with <Header0> and collects the header fields first; a copy
			// taken after the header (tranDomString) is reused on the event path as a header-only
			// prefix before any Detail rows are appended.
			StringBuffer			selectedDataBuff	= 	new StringBuffer();
			selectedDataBuff.append("<Header0>");
			E12SingleTranEditorBean	bean				= null;
			UserInfoBean			userInfo			= null;
			boolean					preValWritten		= false;
			
			// The event-log record is opened as Pending on the event path and later marked Success
			// or Exception with the same login, object, session, editor id and start time.
			UserEventLogEJB 		userEventLogEJB		= new UserEventLogEJB();
 			String editorId							= "";
 			String action							="";
 			  Date startTime = new Date();
			
 			 // userInfo is still null here because the session is read only inside the try block.
 			 BaseLogger.log("2",userInfo,null,"XXXXXXXXXXXX ENTER - E12SingleTranEditorServlet  XXXXXXXXXXXXXXXX");
 			  
			try
			{
				HttpSession session = request.getSession();
				
				// The context is created once per servlet instance; userInfo is still null at this
				// point, so the lookup logging carries no user.
				if(ctx == null)
				ctx		   			=   getInitialContext(userInfo);
			    ConnDriver connDriver = new ConnDriver();

				// Requires a USER_INFO session attribute; without it getTransDB throws, and the
				// catch block replies with the error XML while the event log is skipped because
				// userInfo is null.
				userInfo			= (UserInfoBean) request.getSession().getAttribute( "USER_INFO");
				String transDB=userInfo.getTransDB();
				conn    			= connDriver.getConnectDB( transDB);
				// Auto-commit is switched off on the connection handed to processRequest; the
				// connection itself is closed in the finally block.
				conn.setAutoCommit( false);
				connDriver			= null;
				bean				= new E12SingleTranEditorBean();
				bean.setUserInfo(request);

				
				objName	= request.getParameter( "OBJ_NAME");
				
				bean.setObjName(objName);

				// A missing ACTION becomes the empty string so the trim/length tests below never
				// see null.
				eventCode				= (request.getParameter("ACTION")==null)?"":request.getParameter("ACTION");

				editorId= request.getParameter("EDITOR_ID");

				masterStateful    = (MasterStatefulLocal) ctx.lookup("ibase/MasterStatefulEJB/local");					
				xtraParams			=   bean.getXtraParams();
				objName		  	 	=   request.getParameter( "OBJ_NAME");
				output				=   E12GenericUtility.checkNull(request.getParameter("OUTPUT"));
				pkValues        	=   request.getParameter( "pkValues");

				forcedSave      	=   request.getParameter( "forcedSave");

				updateFlag             =   request.getParameter( "updateFlag");
				eventCode				= (request.getParameter("ACTION")==null)?"":request.getParameter("ACTION");
				fieldName			=   request.getParameter("FOCUSED_COL");
				String dummyAction = request.getParameter("Dummy_Action");
				// When no ACTION is given and Dummy_Action is anything but the empty string, a
				// missing FOCUSED_COL is normalised to "" for the empty-string tests further down.
				if((eventCode.trim().length()==0) && (dummyAction!=null || (!"".equalsIgnoreCase(dummyAction))))
				{
					if(fieldName==null)
						fieldName = "";
				}
				BaseLogger.log("3",userInfo,editorId,"objName = [" + objName + "] updateFlag = ["
														+ updateFlag + "] pkValues [" +  pkValues + "]" );
				// action is only a label for the event log: ADD when updateFlag is "A", otherwise
				// EDIT, and any other updateFlag, including a missing one, is rewritten to "E".
				action ="EDIT";
				if( "A".equals( updateFlag ))
				{
					editFlag  = "A";
					action ="ADD";
				}
			    else
				{
					updateFlag  = "E";
					editFlag  = "E";
				}

				// forcedSave ends up as exactly "true" or "false"; any other value, or none,
				// becomes "false".
				if( "true".equals( forcedSave ))
				{
					//DO NOTHING.
				}
				else
					forcedSave = "false";
				
				BaseLogger.log("3",userInfo,editorId,"eDITFLAG[" + editFlag + "]" );

				selectedDataBuff.append("<objName><![CDATA[" + objName + "]]></objName>");

				// Without an ACTION the header describes a whole-document save or edit: page
				// context 2, object context 1, and an action of EDIT for editFlag E or SAVE for A.
				if( (eventCode.trim().length() == 0))
				{
					selectedDataBuff.append("<pageContext><![CDATA[" + 2 + "]]></pageContext>");
					selectedDataBuff.append("<objContext><![CDATA[" + 1 + "]]></objContext>");
					selectedDataBuff.append("<editFlag><![CDATA[" + editFlag + "]]></editFlag>");
					selectedDataBuff.append("<focusedColumn><![CDATA[" + ""  + "]]></focusedColumn>");

					selectedDataBuff.append("<action><![CDATA[" + ( "E".equals( editFlag)?"EDIT":"SAVE")  + "]]></action>");

					selectedDataBuff.append("<elementName><![CDATA[" + "" + "]]></elementName>");
					selectedDataBuff.append("<forcedSave><![CDATA[" + forcedSave + "]]></forcedSave>");
					selectedDataBuff.append("<taxInFocus><![CDATA[" + "false" + "]]></taxInFocus>");
					
					if(!"E".equalsIgnoreCase(editFlag))
					{
						action ="SAVE";
					}

				}
				else
				{
					// With an ACTION the focused column names a field such as
					// "Detail2.3.item_code"; the text between "Detail" and the first dot ("2") is
					// written as both pageContext and objContext, and the part after the last dot
					// ("item_code") becomes focusedColumn.
					pos = fieldName.indexOf( "Detail");
					pos1 = fieldName.indexOf(".");
					domId = fieldName.substring(pos+6,pos1);
					
					selectedDataBuff.append("<pageContext><![CDATA[" + domId + "]]></pageContext>");
					selectedDataBuff.append("<objContext><![CDATA[" + domId + "]]></objContext>");
					selectedDataBuff.append("<editFlag><![CDATA[" + "" + "]]></editFlag>");
					pos1 = fieldName.lastIndexOf(".");
					selectedDataBuff.append("<focusedColumn><![CDATA[" + fieldName.substring(pos1+1,fieldName.length()) + "]]></focusedColumn>");

					selectedDataBuff.append("<action><![CDATA[" + "" + "]]></action>");

					selectedDataBuff.append("<elementName><![CDATA[" + 1 + "]]></elementName>");
					selectedDataBuff.append("<forcedSave><![CDATA[" + "false" + "]]></forcedSave>");
					selectedDataBuff.append("<taxInFocus><![CDATA[" + "false" + "]]></taxInFocus>");
				}

				// These trailing header fields are written on both paths; keyValue, taxKeyValue
				// and saveLevel are fixed at 1, 1 and 0.
				selectedDataBuff.append("<pkValues><![CDATA[" + pkValues + "]]></pkValues>");

				selectedDataBuff.append("<keyValue><![CDATA[" + 1 + "]]></keyValue>");

				selectedDataBuff.append("<taxKeyValue><![CDATA[" + 1 + "]]></taxKeyValue>");
				selectedDataBuff.append("<saveLevel><![CDATA[" + 0 + "]]></saveLevel>");
				selectedDataBuff.append("<description>" + "Header0" + " members" + "</description>");


				// Taken before </Header0> and the Detail rows are added, so tranDomString is the
				// open header only.
				tranDomString =selectedDataBuff.toString();

				// Sorting the names puts every parameter of the same Detail<form>.<domID>
				// together, so each row's Detail element is created once and its fields are merged
				// in name order. Only the first value of a repeated parameter is used, and names
				// containing ".0." are left out of this document.
				TreeMap<String, String> dataMap = new TreeMap<String, String>();
				
				for(Enumeration en  = request.getParameterNames(); en.hasMoreElements();)
				{
					paramName = (String)en.nextElement();
					paramValue = request.getParameterValues(paramName)[0];
					
					BaseLogger.log("3",userInfo,editorId,"Enumeration >> paramName -> [" + paramName+ "], paramValue -> ["+paramValue+"]" );
							
						if(paramName.indexOf(".0.") == -1)
						{
							BaseLogger.log("3",userInfo,editorId,"After checking .0."+paramName);
							dataMap.put(paramName, paramValue);
						}
				}
 			
				if(dataMap != null)
				{
					Iterator<String> dataMapIterator = null;
					paramName = "";
					paramValue = "";
					dataMapIterator = dataMap.keySet().iterator();
					
					while(dataMapIterator.hasNext())
					{
						paramName = dataMapIterator.next();
						paramValue = dataMap.get(paramName);

						BaseLogger.log("3",userInfo,editorId,"dataMap >> paramName -> [" + paramName+ "], paramValue -> ["+paramValue+"]" );	
						
						// createDBXMLString may return a new buffer rather than appending to the
						// one passed in, so the result has to be assigned back for the next
						// parameter to see the merged text.
						selectedDataBuff =	createDBXMLString( objName,paramName, paramValue, selectedDataBuff,request,userInfo );
						
					}
				}				
						
				selectedDataBuff.append("</Header0>");

				xmlString= selectedDataBuff.toString();

				// The event path runs when an ACTION is present or Dummy_Action is a non-empty
				// string; otherwise the full document goes to processRequest.
				if( ( eventCode.trim().length()  != 0) || (dummyAction!=null && (!"".equalsIgnoreCase(dummyAction))))
				{
					
						if(userEventLogEJB != null && userInfo != null)
						{
							// An empty EDITOR_ID is replaced by the current time in milliseconds
							// so the log entry has a key; a missing parameter stays null here.
							if("".equals(editorId))
							{
								editorId=new Date().getTime()+"";
							}
							userEventLogEJB.setEventLog(userInfo.getLoginCode(), objName, userInfo.getSesstionId(), editorId, action, eventCode, startTime, null, "domId:["+domId+"], fieldName:["+fieldName+"]", pkValues,"Pending","SA","");
						}

					// Derives the row and form from the focused field: for "Detail2.3.item_code"
					// the text between the first and last dot gives domId "3", and the single
					// character before the first dot gives objContext "2".
					if(!"".equalsIgnoreCase(fieldName))
					{
						pos = fieldName.indexOf( ".");
						pos1 = fieldName.lastIndexOf( ".");
						domId = fieldName.substring(pos+1,pos1);
						objContext = fieldName.substring(pos-1,pos);
					}
					if("".equalsIgnoreCase(objContext))
					{
						objContext = "1";
					}	
					
					// The header-only prefix opens an outer Header0 that the trailing "</Header0>"
					// closes, and the complete Header0 built above, with its own header and all
					// Detail rows, sits inside it under DocumentRoot/group0.
					xmlString=	"<?xml version='1.0' encoding='UTF-8'?>"+
					"<DocumentRoot><description>Datawindow Root</description>" + 
					"<group0><description>Group0 description</description>"
					+tranDomString
					+ xmlString + "</Header0></group0></DocumentRoot>";

					BaseLogger.log("9",userInfo,editorId,"XMLsTRING AT 173["+xmlString+"] fieldName["+fieldName+"]");
						
					// Same wrapper, but only the one Detail element whose form and domID match the
					// focused field is added; currentTranString yields "" when the field name has
					// no detail part, leaving just the header.
					tranDomString	 = "<?xml version='1.0' encoding='UTF-8'?>"+
							"<DocumentRoot><description>Datawindow Root</description>" + 
							"<group0><description>Group0 description</description>"
							+tranDomString
							+ currentTranString(fieldName,xmlString,userInfo) + "</Header0></group0></DocumentRoot>";
					
					
		BaseLogger.log("3",userInfo,editorId,"tranDomString AT 173["+tranDomString+"]");
					BaseLogger.log("3",userInfo,editorId,"TRanDomString for Item Changed["+tranDomString+"]");
					BaseLogger.log("9",userInfo,editorId,"TRanDomString for Item Changed["+xmlString+"]");
					
					// This second pass starts from an empty buffer, uses the request's own
					// parameter order, and does not skip ".0." names, so itemChangeBuffer holds
					// only Detail elements and stays empty when no Detail parameters exist.
					StringBuffer itemChangeBuffer = new StringBuffer();
					
					for(Enumeration <String> en  = request.getParameterNames(); en.hasMoreElements();)
					{
						paramName = en.nextElement();
						paramValue = request.getParameterValues(paramName)[0];
						itemChangeBuffer =	createDBXMLString( objName,paramName, paramValue, itemChangeBuffer,request,userInfo );
					}
					
					// A row id is needed for keyValue; "1" is used when the focused field gave
					// none.
					if("".equalsIgnoreCase(domId))
					{
						domId = "1";
					}

					String itemChangeXml = itemChangeBuffer.toString();
					
					// Wraps the Detail rows in a Root/Header0 document with a fixed edit header,
					// the shape passed to validateAndPerformAction and setData below.
					itemChangeXml = itemchangeString(itemChangeXml,objName,objContext,pkValues,domId);
					
					BaseLogger.log("3",userInfo,editorId,"E12SingleTranEditorServlet itemChangeXml["+itemChangeXml+"]");
					
					BaseLogger.log("3",userInfo,editorId,"xtraParam in E12SingleTranEditor["+xtraParams+"]");
			
					// A transaction database name that is non-blank and not the text "null"
					// selects the overload that passes userInfo into the event manager and sets
					// the edit action for pre/post validate; otherwise the plain overload runs.
					if(transDB!=null && (!"null".equalsIgnoreCase(transDB.trim())) && transDB.trim().length()>0)
					{
						retString = executeSystemEvent(objName, eventCode,tranDomString, xmlString, domId, xtraParams, userInfo);
					}
					else
					{
						retString = executeSystemEvent(userInfo, objName, eventCode, tranDomString, xmlString, domId, xtraParams);				
					}
					
					// The dummy item change expects the session to hold the editor's
					// ITMTransactionCoreModel under the editor id; if it is absent the field
					// access throws and the catch block sends the error reply.
					if(dummyAction!=null && "dummy_itemchnage".equalsIgnoreCase(dummyAction))
					{
						ITMTransactionCoreModel itmTransCoreMdl = null;
						itmTransCoreMdl = (ITMTransactionCoreModel)session.getAttribute(editorId);
						itmTransCoreMdl.masterStateful.setEditorId(editorId);
						if(!"".equalsIgnoreCase(itemChangeBuffer.toString()) )
						{
							// The row data is validated and stored on the session's stateful bean
							// before pre_validate runs on the same XML, so the event sees the
							// updated state. The pre-validate reply is printed at once and
							// preValWritten stops the later print.
							itmTransCoreMdl.masterStateful.validateAndPerformAction(itemChangeXml,"VAL_DATA");
							itmTransCoreMdl.masterStateful.setData(itemChangeXml);
							if(!"V".equalsIgnoreCase(updateFlag)){
								String preValString = executeSystemEvent(objName, "pre_validate", tranDomString, itemChangeXml, domId, xtraParams, userInfo);
								response.setContentType("text/html; charset=" + CommonConstants.ENCODING);
								PrintWriter writetemp = response.getWriter();
								writetemp.print(preValString);
								preValWritten = true;
							}	
						} 
					} 
					// Closes the Pending entry written at the start of the event path, using the
					// same key values.
					if(userEventLogEJB != null && userInfo != null)
					{
						userEventLogEJB.updateEventLog(userInfo.getLoginCode(), objName, userInfo.getSesstionId(), editorId, action, eventCode, startTime, new Date(), "domId:["+domId+"], fieldName:["+fieldName+"]", pkValues,"Success","SA","");
					}
					else
					{
						BaseLogger.log("3",userInfo,editorId," ============ User info is null then never created event log in E12SingleTranEditorServlet.java file");
					}
				}
				else
				{   
					BaseLogger.log("3",userInfo,editorId,"xml string ["+xmlString+"]");
					// Non-event path: the whole client document, Detail rows included, goes to
					// processRequest on the connection opened above.
					retString = masterStateful.processRequest(userInfo, xmlString, false, conn);  
				}
				response.setContentType("text/html; charset=" + CommonConstants.ENCODING);
				PrintWriter write = response.getWriter();
				int workFlowOp=0;
				CommonDBAccessEJB commonDBAccesss=new CommonDBAccessEJB();
				E12GenericUtility E12=new E12GenericUtility();
				// Read straight from the request again, so a timestamp substituted for an empty
				// EDITOR_ID is not part of the workflow key.
				String coreModelID=request.getParameter("EDITOR_ID");
				BaseLogger.log("3",null,null,"coreModelID - ["+coreModelID+"]");
				String columnName="WORKFLOW_OPT";
				String tableName="TRANSETUP";
				// Looks up the workflow option for the window "w_" plus the object name, with
				// single quotes doubled; for objName "sorder" the condition is TRAN_WINDOW
				// ='w_sorder'. An empty value leaves workFlowOp at 0, and a non-numeric one throws
				// into the catch block.
				String condition=" WHERE TRAN_WINDOW ='w_"+ objName.trim().replace("'", "''")+"' ";
				String workFlowOpt=E12.checkNull(commonDBAccesss.getDBColumnValue(tableName,columnName,condition,userInfo.getTransDB()));
				BaseLogger.log("3",null,null,"workFlowOpt::" + workFlowOpt);
				if(workFlowOpt.length()>0)
				{
					workFlowOp=Integer.parseInt(workFlowOpt);
				}
				BaseLogger.log("3",null,null,"workFlowOp::" + workFlowOp);
				
				// Only the text of the first TranID element counts; a TranID with no child node
				// leaves tranID empty.
				Document retDom=new E12GenericUtility().parseString(retString);
				Node tranIdNode = null;
				
					if(retDom!=null)
					{

						NodeList tranIdNodeList = retDom.getElementsByTagName("TranID");
						if (tranIdNodeList!=null)
						{
							tranIdNode =  tranIdNodeList.item(0);
						}
					}
					String tranID="";
					
					if(tranIdNode!=null && tranIdNode.getFirstChild()!=null)
					{
					 tranID =tranIdNode.getFirstChild().getNodeValue();
					}
					 BaseLogger.log("3",null,null,"tranID - ["+tranID+"]");
					 BaseLogger.log("3",null,null,"userInfo - ["+userInfo+"]");
				// Follow-up actions are registered only when the result carries a transaction id
				// and the window has a positive workflow option.
				if(tranID!=null && tranID.length()>0 && workFlowOp>0)
				{
					BaseLogger.log("3",null,null,(new StringBuilder("inside the userId - [").append(userInfo.getLoginCode()).append("]").toString()));
					BaseLogger.log("3",null,null,(new StringBuilder("inside the coreModelID - [").append(coreModelID).append("]").toString()));			
					BaseLogger.log("3",null,null,(new StringBuilder("inside the objName - [").append(objName).append("]").toString()));
					BaseLogger.log("3",null,null,(new StringBuilder("inside the tranID - [").append(tranID).append("]").toString()));
					 
					 addFollowUpAction(userInfo.getLoginCode(),coreModelID,tranID,objName,userInfo);
					 
					 
				}
					BaseLogger.log("3",null,null,"retString with multiple tags:::::::::::::["+retString+"]");
					// Regroups the reply into one Detail element per form and domID under a Root
					// element before it is sent.
					if(retString != null && retString.length() > 0)	{
						retString =removeDuplicateTag(retString,xmlString,objContext,domId,userInfo);
						BaseLogger.log("3",null,null,"retString::::::::::::: 418["+retString+"]");
					}
					
				// The JSON variant is produced from the regrouped XML through org.json's XML
				// conversion, so it mirrors that structure.
				if("JSON".equalsIgnoreCase(output))
				{
					JSONObject jsonObject = XML.toJSONObject(retString);
					retString=jsonObject.toString();
				}
				BaseLogger.log("3",userInfo,editorId,"process complete xmlString["+retString+"]");
				// A dummy item change is answered by its pre-validate result alone
				if(!preValWritten)
				{
					write.print(retString);
				}
				
			} catch (Exception e) {
				
				// Marks the event-log entry as failed with the wrapped exception's message;
				// nothing is logged when the session had no user.
				if(userEventLogEJB != null && userInfo != null)
				{
				ITMException ie = new ITMException(e);
				userEventLogEJB.updateEventLog(userInfo.getLoginCode(), objName, userInfo.getSesstionId(), editorId, action, eventCode, startTime, new Date(), "domId:["+domId+"], fieldName:["+fieldName+"]", pkValues,"Exception","SA",ie.getMessage());
				}
				BaseLogger.log("0",userInfo, null, "Exception : " + "E12SingleTranEditorServlet"
						+ " : getSuccessMessageArguments(String,wizardBean) :" + e);
				// The wrapped exception is only printed and never propagates, so the client always
				// gets the error reply below.
				try {
					throw new ITMException(e);
				} catch (ITMException e1) {
					e1.printStackTrace();
				}
				// The exception message and its string form are placed in CDATA sections; the
				// reply is converted to JSON when OUTPUT asks for it.
				String errString = "<Root><Errors><error type=\"E\"><message><![CDATA[" + e.getMessage() + "]]></message><description><![CDATA[" + e + "]]></description></error></Errors></Root>";
				response.setContentType("text/html; charset=" + CommonConstants.ENCODING);
				response.getWriter().print("JSON".equalsIgnoreCase(output) ? XML.toJSONObject(errString).toString() : errString);
				
		} finally {
			// The connection is closed and the stateful bean removed whichever path ran; a failure
			// here is printed and does not change the reply.
			try {
				if(conn!=null)
				{
					conn.close();
					conn  = null ;
				}

				if ( masterStateful != null )
				{
					masterStateful.remove();
					masterStateful  = null;
				}
							
			}
			catch(Exception d)
			{
					d.printStackTrace();
					try {
						throw new ITMException(d);
					} catch (ITMException e1) {
						e1.printStackTrace();
					}
			}
				
		}
	}
		
	/**
	 * Parses the reply, takes the children of its Root element (or DocumentRoot when Root is
	 * missing), and gathers the children of every element whose name starts with "Detail" into a
	 * map keyed formNo_domID_childName. It then rebuilds a Root document with one Detail element
	 * per form and domID. The rebuilt elements carry only the domID attribute, and clientXML plays
	 * no part in the result.
	 */
	private String removeDuplicateTag(String returnXml,String clientXML,String objContext,String domID,UserInfoBean userInfo) throws ITMException
	{
		BaseLogger.log("0",userInfo,null,"removeDuplicateTag Xlm::::::::"+returnXml);
		TreeMap <String, Node> treeMap = new TreeMap <String, Node>();
		String retString="";
		try
		{
			
			E12GenericUtility					e12genericUtility		=	new E12GenericUtility();
			Document							retDom					=	e12genericUtility.parseString( returnXml );
			
			Node 								rootNode				=	retDom.getElementsByTagName( "Root" ).item( 0 );
			if(rootNode==null)
			{
				rootNode = retDom.getElementsByTagName( "DocumentRoot" ).item( 0 );
			}
			NodeList							xmlStrDetailList		=	rootNode.getChildNodes();
			Node 								currXMLStrDetail 		= 	null;
			String								tagName					=	"";
			String								formNo					=	"";
			int									xmlStrDetailListLength 	=	xmlStrDetailList.getLength();
			String								domId					=	"";
			for(int i=0;i<xmlStrDetailListLength;i++)
			{
				currXMLStrDetail 		= 	xmlStrDetailList.item(i);
				BaseLogger.log("0",userInfo,null, "xmlStrDetailList::::::::"+serializeDom(currXMLStrDetail,userInfo));
				tagName	 			= 	currXMLStrDetail.getNodeName();
				formNo = null;domId = null;
				
				BaseLogger.log("3",userInfo,null,"tagName ["+tagName+"]");

				if(tagName.startsWith("Detail")){
					// A tag such as "Detail2" gives form "2"; a bare "Detail" falls back to the
					// caller's objContext.
					formNo = tagName.length() > "Detail".length() ? tagName.substring("Detail".length()) : objContext;
					
					// Form "1" defaults to domID "1" and other forms to the caller's domID, but a
					// domID attribute on the element always overrides either default.
					domId = (formNo != null && formNo.equalsIgnoreCase("1")) ? "1" : domID;
					BaseLogger.log("0",userInfo,null,":::::currXMLStrDetail.getAttributes() ).getNamedItem( \"domID\" ) )::::::"+currXMLStrDetail.getAttributes().getNamedItem( "domID" ));
					if(currXMLStrDetail.getAttributes().getNamedItem( "domID" ) != null ){
						domId = currXMLStrDetail.getAttributes().getNamedItem( "domID" ).getNodeValue();
					}
					NodeList childNodeList = currXMLStrDetail.getChildNodes();
					BaseLogger.log("0",userInfo,null, "domIdStr:::::"+domId);
					// Keep only the first occurrence of each child tag per form and domID
					for(int j=0;j<childNodeList.getLength();j++){
						Node childNode = childNodeList.item(j);
						// For a Detail2 element with domID "3" holding <item_code>, the key is
						// "2_3_item_code"; a second item_code in any Detail2 with domID 3 produces
						// the same key and is dropped. Whitespace text children are keyed by their
						// node name too.
						String key = formNo+"_"+domId+"_"+childNode.getNodeName(); 
						if(!(treeMap.containsKey(key))){
							treeMap.put(key, childNode);
						}
					}
					BaseLogger.log("0",userInfo,null, " final treeMap :"+treeMap.toString());
				}
			}
			// The declaration uses the user's character encoding, while serializeDom encodes with
			// CommonConstants.ENCODING.
			StringBuffer changedXMLStrBuff	=	new StringBuffer( "<?xml version='1.0' encoding='" ).append( userInfo.getCharEnc() ).append ( "'?><Root>\n" );
			LinkedHashMap<String, String> formWiseDataMap = new LinkedHashMap<String, String>();
			String prevFormNo = "";
			StringBuffer formDataBuffer = new StringBuffer();
			// Because the TreeMap sorts its keys, entries sharing a form_domID prefix arrive one
			// after another. The buffer restarts whenever the prefix changes, and the map entry is
			// overwritten with the growing string, so it ends up holding every child of that
			// group.
			for (Iterator<Map.Entry<String, Node>> iterator = treeMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, Node> entry = iterator.next();
				String key = entry.getKey();
				Node childNode = entry.getValue();
				// The key is split on "_", so the first two pieces are read as the form number and
				// the domID.
				String []parts = key.split("_");
				String formNo1 = parts[0];
				String domIdStr1 = parts[1];
				if(!prevFormNo.equalsIgnoreCase(formNo1 + "_" + domIdStr1)){
					prevFormNo = formNo1 + "_" + domIdStr1;
					formDataBuffer = new StringBuffer();
				}
				formDataBuffer.append(serializeDom(childNode,userInfo));
				formWiseDataMap.put(""+formNo1+"_"+domIdStr1,formDataBuffer.toString());
			}
			// The LinkedHashMap keeps the sorted order, so groups are written in string order of
			// their keys; for example "10_1" comes before "2_1".
			for (Iterator<Map.Entry<String, String>> iterator = formWiseDataMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String detailData = entry.getValue();
				String []parts = key.split("_");
				String formNo1 = parts[0];
				String domIdStr1= parts[1];
				// Each group becomes, for example, <Detail2 domID="3"> followed by its serialized
				// children and </Detail2>.
				changedXMLStrBuff.append("<Detail"+formNo1+" domID=\""+domIdStr1+"\">\n");
				changedXMLStrBuff.append(detailData);
				changedXMLStrBuff.append("</Detail"+formNo1+">\n");
			}
			changedXMLStrBuff.append("</Root>\n");			
			retString  = changedXMLStrBuff.toString();
		}
		catch(Exception e)
		{
			BaseLogger.log("0",userInfo,null,"Exception :removeDuplicateTag :"+e);
			throw new ITMException(e);
		}		
		BaseLogger.log("0",userInfo,null,"removeDuplicateTag"+retString);
		return retString;
	}

	/**
	 * Writes a node through an identity Transformer into a byte buffer and decodes the bytes with
	 * the same encoding used to write them. Failures are logged and rethrown as ITMException.
	 */
	private String serializeDom(Node dom,UserInfoBean userInfo) throws ITMException {

		String retString  = null;
		try
		{
		   ByteArrayOutputStream  out 		=	new ByteArrayOutputStream();
		   Transformer         serializer  =	TransformerFactory.newInstance().newTransformer();
	       // Only element nodes get the XML declaration suppressed, so they can be pasted inside
	       // another document.
	       if(dom.getNodeType () == Node.ELEMENT_NODE)
	       {
	    	   serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	       }
	       serializer.setOutputProperty(OutputKeys.ENCODING, CommonConstants.ENCODING);
	       serializer.transform(   new DOMSource(dom),   new StreamResult(out));
	       retString = out.toString (CommonConstants.ENCODING);
	       out.flush();
	       out.close();
	       out	=	null;
		}catch(Exception e)
		{
			BaseLogger.log("0",userInfo,null,"Exception : MasterStatefulEJB : serializeDom :" + e);
			throw new ITMException( e);
		}
	       return retString;
	}
	/*
	 * Retrieve the current transaction details from client XML
	 * Step 1: Find the domID of current transaction.
	 * Step 2: Find the Detail which contents current transaction based on domID and Formnumber
	 * @ param fieldname, xmlsting
	 * return string  
	 */
	private String currentTranString(String fieldName,String xmlString,UserInfoBean userInfo) throws ITMException{

		String currDomXmlString = "";
		int pos = 0;
		int pos1 = 0;
		int ctr = 0;
		String currDomID = "";
		String currFormNo = "";
		String tempDomId = "";
		Document dom = null;
		NodeList parentNodeList = null;
		Node parentNode = null;
		
		
		try
		{
			// For "Detail2.3.item_code" the row id is "3" (between the first and last dot) and the
			// form is "2" (between "Detail" and the first dot). The first Detail2 whose domID
			// attribute matches, trimmed and ignoring case, is serialized. The result is "" when
			// nothing matches or the name has no detail part.
			if(fieldName.toLowerCase().indexOf("detail") != -1)
			{
					pos = fieldName.indexOf(".");
					pos1 = fieldName.lastIndexOf(".");
					currDomID = fieldName.substring(pos + 1, pos1);
					pos1 = fieldName.indexOf("Detail");
					currFormNo = fieldName.substring(pos1+6,pos);
					dom = new E12GenericUtility().parseString(xmlString);
					parentNodeList =  dom.getElementsByTagName("Detail" + currFormNo);

					for(ctr = 0;ctr <parentNodeList.getLength() ;ctr++)
					{
						parentNode = parentNodeList.item(ctr);
						// Every Detail element of that form must carry a domID attribute; a
						// missing one makes getNamedItem return null and the exception is rethrown
						// as ITMException.
						tempDomId = parentNode.getAttributes().getNamedItem("domID").getNodeValue();
						if(tempDomId.trim().equalsIgnoreCase(currDomID.trim()))
						{
							currDomXmlString = new E12GenericUtility().serializeDom(parentNode);
							break;
							}
						}
				}
				
		}
		catch(Exception e)
		{
			BaseLogger.log("0",userInfo, null, "Exception : " + "E12SingleTranEditorServlet"
					+ " : getSuccessMessageArguments(String,wizardBean) :" + e);
			throw new ITMException( e);
		}
		 BaseLogger.log("2",userInfo, null, "Return XMLString for current transaction["+currDomXmlString+"]");
		return currDomXmlString;
	}
	
	/*
	 * Method to Create XML string of the parameter passed from clientText.
	 * @ param Objname, paramname, paramvalue, selectedDataBuff,request
	 * returns: StringBuffer containing combined XML string.
	 */
	private StringBuffer createDBXMLString( String objName,String paramName, 
			String paramValue,StringBuffer selectedDataBuff,HttpServletRequest request,UserInfoBean userInfo 
			) throws ITMException 
		{


			// Parameters whose names lack "detail" leave the buffer untouched; only row fields are
			// merged.
			String				nodeValue			=	"";
			String 				currFormNo			= 	"";
			String				appendString		=	"";
			String				status				=	"";
			String				pkNames				=	"";
			String				dbID				=	"";
			String				updateFlag			=	"";
			int    pos=0;
			int 	pos1=0;
			String     currDomID			= 	"";
			String 	tempParamName		=	"";
			String  tempStr				=	"";
			String 	searchStr			=	"";
			
			try {
					if (paramName.toLowerCase().indexOf("detail") != -1)
					{
						tempParamName = paramName;
						pos = tempParamName.indexOf(".");
						pos1 = tempParamName.indexOf("Detail");
						// For "Detail2.3.item_code" this yields form "2", row "3" and field
						// "item_code". A deeper name such as "Detail2.3.tax.rate" with value 5
						// ends as field "tax" with value "<rate>5</rate>". A Detail name without a
						// dot throws here.
						currFormNo = tempParamName.substring(pos1+6,pos);
						tempParamName = tempParamName.substring(pos + 1);
						pos1 = tempParamName.indexOf(".");
						currDomID = tempParamName.substring(0, pos1);
						tempParamName = tempParamName.substring(pos1 + 1);
												
						nodeValue = paramValue;
						while (tempParamName.indexOf(".") != -1)  // Wrap the value in a tag for each nested part of the name
						{
							pos = tempParamName.lastIndexOf(".");
							tempStr = tempParamName.substring(pos + 1);
							tempParamName = tempParamName.substring(0, pos);
							nodeValue = "<" + tempStr + ">" + nodeValue + "</"+ tempStr +">";
						}
				
						// After parsing paramValue, the resultant in 'nodeValue'
						paramName = tempParamName;
						paramValue = nodeValue;
						if(currFormNo.length()>0 && currDomID.length()>0)
						{
							String currentStr = selectedDataBuff.toString();
							BaseLogger.log("3",userInfo,null,"createDBXMLString >> currFormNo =[" + currFormNo+ "],currDomID =[" + currDomID +"],currentStr ::"+currentStr);
								
							// The opening tag text is the marker used to find this row's element
							// in the buffer; it is created only the first time a row is seen.
							searchStr = "<Detail" + currFormNo + " domID=\"" + currDomID  +  "\"";
			
							int currentPos = currentStr.indexOf(searchStr);
			
							if (currentPos == -1) 
							{		
								 // The row element's attributes come from companion parameters
								 // named Detail<form>.<domID>.pkNames, .dbID, .status, .updateFlag
								 // and .objName; a missing companion is written as the text null.
								 pkNames = request.getParameter("Detail" + currFormNo + "." + currDomID + ".pkNames");
								 dbID = request.getParameter("Detail" + currFormNo	+ "."	+currDomID	+ ".dbID");
								 status = request.getParameter("Detail" + currFormNo + "." + currDomID + ".status");
								 
									 updateFlag = request.getParameter("Detail" + currFormNo + "." + currDomID + ".updateFlag");
								 objName = request.getParameter("Detail" + currFormNo + "." + currDomID + ".objName");
									 // Any update flag other than A (add) or D (delete) is stored
									 // as E; a missing flag stays null.
									 if(updateFlag!=null && !updateFlag.equals("A")  && !updateFlag.equals("D"))
									 {
										 updateFlag="E"; 
									 }
								selectedDataBuff.append("<Detail").append( currFormNo + " domID=\"" +
											currDomID + "\" objContext=\"" + currFormNo + "\" objName=\"" + objName + "\" dbID=\"" +dbID + "\" selected=\"Y\" >");
									
		
								// The row is closed at once after an attribute element, so later
								// fields are inserted just before its closing tag.
								selectedDataBuff.append("<attribute selected=\"Y\" updateFlag=\"" + updateFlag + "\" status=\"" + status +
										"\" pkNames=\"" + pkNames + "\"/></Detail").append(currFormNo + ">");
							}
							
								
							// These names are the row metadata already written as attributes, so
							// they are not added again as field elements.
							if (paramName.indexOf("dbID") != -1	|| paramName.indexOf("objName") != -1	|| paramName.indexOf("pkNames") != -1 
									|| "status".equals(paramName) || "updateFlag".equals(paramName))
							{
								// Do Nothing, procced for next parameter....
							}
							else	// Merge parameter with the existing client xml string.
							{
								appendString = selectedDataBuff.toString();
									
									 BaseLogger.log("3",userInfo,null,"createDBXMLString >> appendString ::" + appendString);
									 
									 searchStr = "<Detail" + currFormNo + " domID=\"" + currDomID  +  "\"";
		  							 
		  								// Splits the buffer into three pieces: text before the
		  								// row, the row from its opening tag up to its closing tag,
		  								// and the closing tag with everything after it. Only the
		  								// middle piece is edited before the three are joined
		  								// again.
		  								pos = appendString.indexOf(searchStr);
		  								String appendString1 = appendString.substring(0,pos);
		  								String appendString2 = appendString.substring(pos , appendString.length());
		  								pos = appendString2.indexOf("</Detail" + currFormNo); 
		  								String appendString3 = appendString2.substring(pos, appendString2.length());
		  								appendString2 = appendString2.substring(0, pos );
		  								
		  								// When the field already exists, its content is compared
		  								// with the new value tag by tag. For existing
		  								// <tax><rate>5</rate></tax> and new value <rate>7</rate>,
		  								// the shared opening path becomes "<tax><rate>" and the
		  								// new value shrinks to "7".
		  								if ( (appendString2.indexOf("<" + paramName + ">") != -1)
		  										&& (appendString2.indexOf("</" + paramName + ">") != -1) )
		  								{
		  									boolean isExist = true;
		  									nodeValue = paramValue;
		  									String backDataStr = "<" + paramName + ">";
		  									pos = appendString2.indexOf("<" + paramName + ">");
		  									pos1 = appendString2.indexOf("</" + paramName + ">");
		  									appendString = appendString2.substring(pos, pos1);
		  									appendString = appendString.replace("<"+paramName + ">" , "");
		  									appendString = appendString.replace("</" + paramName + ">" , "");
		  									
		  									// The walk stops at the first tag that differs or once
		  									// the new value holds no closing tag; every matching
		  									// tag pair is removed from both strings.
		  									while((nodeValue.indexOf("</") != -1) && isExist) 
		  									{
		  										pos = appendString.indexOf("<");
		  										pos1 = appendString.indexOf(">");
		  										String tempStr1 = appendString.substring( pos+1, pos1);
		  										pos = nodeValue.indexOf("<");
		  										pos1 = nodeValue.indexOf(">");
		  										tempStr = nodeValue.substring( pos+1, pos1);
		  										if (tempStr1.equals(tempStr)) 
		  										{
		  											backDataStr = backDataStr + "<" + tempStr + ">";
		  											nodeValue = nodeValue.replace("<" + tempStr + ">", "");  //   <nodeValue>....</nodeValue>
		  											nodeValue = nodeValue.replace("</" + tempStr + ">", "");
		  											appendString = appendString.replace("<" + tempStr + ">", ""); //   <nodeValue>....</nodeValue> Might be <context>....</context>
		  											appendString = appendString.replace("</" + tempStr + ">",""); // Might be </context>
		  										}
		  										else
		  											isExist = false;
		  									} 
		  								
		  									paramValue = nodeValue;
		  									// A value is wrapped in CDATA unless it already
		  									// contains a CDATA section, so one supplied that way
		  									// is not wrapped twice.
		  									if ( paramValue != null && paramValue.indexOf("<![CDATA") == -1)
		  									{
		  										paramValue = "<![CDATA[" + paramValue + "]]>";
		  									}
										
		  									// The reduced value is inserted right after the
		  									// matched opening path, ahead of the content already
		  									// there.
		  									pos1 = backDataStr.length();
		  									pos = appendString2.indexOf(backDataStr);
		  									appendString2 = appendString2.substring(0 , pos + pos1) + paramValue +
		  														appendString2.substring(pos + pos1 );
		  									selectedDataBuff = new StringBuffer( appendString1 + appendString2 + appendString3 );
												
		  								}
		  								else 
		  								{
											
		  									if ( paramValue != null && paramValue.indexOf("<![CDATA") == -1)
		  									{
		  										paramValue = "<![CDATA[" + paramValue + "]]>";
		  									}
		  									// A new field is placed just before the row's closing
		  									// tag, e.g. <item_code><![CDATA[X]]></item_code>
		  									// before </Detail2>.
		  									appendString3 = "<" + paramName + ">" +	paramValue + "</" 
		  												+ paramName +   ">" + appendString3;
		  									
		  									selectedDataBuff = new StringBuffer( appendString1 + appendString2 + appendString3 );
		  									
		  								}
							}

						}
					}

		} 
		catch (Exception e) {
			// Any failure while splitting names or locating the row is rethrown as ITMException
			// and ends the request in doPost's catch block.
			throw new ITMException( e);
		}
		
		
			return selectedDataBuff;
				
		}

	/**
	 * Creates a fresh event manager per call, runs the event without passing userInfo to
	 * executeSystemEvent, and removes the manager afterwards. ITMException passes through
	 * unchanged and other exceptions are wrapped. The call also replaces the shared ctx field.
	 */
	private String executeSystemEvent(UserInfoBean userInfo,String objName,String eventCode,
			String transDomString, String detailDomString, String domId, String xtraParams )
			throws ITMException
	{
		String retStr = "";
		try
		{
			ctx = getInitialContext(userInfo);
			EventManagerEJB eventManager = new EventManagerEJB();
			eventManager.setUserInfo(userInfo);
			retStr = eventManager.executeSystemEvent(objName, eventCode, null, transDomString, detailDomString, xtraParams, domId);
			eventManager.remove();
			eventManager = null;
		}
		catch (ITMException itme) {
			BaseLogger.log("0",userInfo,null, "ITMException :StatelessItemChangeServlet :executeSystemEvent :==>");
			throw itme;
		}
		catch(Exception e)
		{
			BaseLogger.log("0",userInfo,null, "Exception :StatelessItemChangeServlet :executeSystemEvent :==>");
			throw new ITMException( e);
		}

		return retStr;

	}
	/**
	 * Same as the other overload, but also passes userInfoBean to the event manager. For
	 * pre_validate and post_validate, checked ignoring case, it sets the manager's action to
	 * "edit" around the call and resets it to "" afterwards.
	 */
	private String executeSystemEvent(String objName,String eventCode,
			String transDomString, String detailDomString, String domId, String xtraParams,UserInfoBean userInfoBean)
			throws ITMException
	{
		String retStr = "";
		try
		{
			ctx = getInitialContext(userInfoBean);
			EventManagerEJB eventManager = new EventManagerEJB();
			eventManager.setUserInfo(userInfoBean);
			if("pre_validate".equalsIgnoreCase(eventCode) || "post_validate".equalsIgnoreCase(eventCode)) 
			{
				eventManager.setAction("edit");	
			}
			retStr = eventManager.executeSystemEvent(objName, eventCode, null, transDomString, detailDomString, xtraParams, domId, userInfoBean);
			if("pre_validate".equalsIgnoreCase(eventCode) || "post_validate".equalsIgnoreCase(eventCode)) 
			{
				eventManager.setAction("");	
			}
			eventManager.remove();
			eventManager = null;
		}
		catch (ITMException itme) {
			BaseLogger.log("0",userInfoBean,null, "ITMException :StatelessItemChangeServlet :executeSystemEvent :==>");
			throw itme;
		}
		catch(Exception e)
		{
			BaseLogger.log("0",userInfoBean,null, "Exception :StatelessItemChangeServlet :executeSystemEvent :==>");
			throw new ITMException( e);
		}

		return retStr;

	}
	/**
	 * Builds a new naming context from the application connection properties, stores it in the
	 * shared ctx field and returns it; an error is logged and surfaced as ITMException.
	 */
	private InitialContext getInitialContext(UserInfoBean userInfo) throws ITMException
	{
		try
		{
			BaseLogger.log("3",userInfo,null, "getInitialContext");
		    AppConnectParm appConnect = new AppConnectParm();
		    ctx 					= new InitialContext(appConnect.getProperty());

		    
		}
		catch (ITMException itme) {
			BaseLogger.log("0",userInfo,null, "ITMException :StatelessItemChangeServlet :getInitialContext :==>");
			throw itme;
		}
		catch(Exception e)
		{
			BaseLogger.log("0",userInfo,null, "Exception :StatelessItemChangeServlet :getInitialContext :==>");
			throw new ITMException(e);
		}
		return ctx;
	}
	/**
	 * Removes the id from the application-wide list kept under E12SINGLETRAN_EDITOR_ID_LIST and
	 * stores the list back; nothing happens when the list is absent.
	 */
	private void removeEditorId(String editorId, HttpServletRequest request)
	{
		ArrayList<String> editorIds  = (ArrayList<String>)request.getSession().
					getServletContext().getAttribute( "E12SINGLETRAN_EDITOR_ID_LIST" );
		if( editorIds != null)
		{
			editorIds.remove(editorId);
			request.getSession().getServletContext().setAttribute(
										"E12SINGLETRAN_EDITOR_ID_LIST" , editorIds );
		}
		
	}
	
	/**
	 * Wraps Detail rows in Root/Header0 with a fixed header: page context 1, edit flag E, forced
	 * save true, and keyValue set to the given row id, e.g. "3" for domId "3".
	 */
	private String itemchangeString(String transDomXml,String objName,String objContext,String pkValues,	String domId)
	{
		StringBuilder xml = new StringBuilder();
		xml.append( "<?xml version='1.0' encoding='UTF-8'?><Root><Header0><header>" );
		
		xml.append( "<objName><![CDATA[" ).append( objName ).append(
			"]]></objName>" );

		xml.append( "<pageContext><![CDATA[" ).append( 1 ).append(
			"]]></pageContext>" );

		xml.append( "<objContext><![CDATA[" ).append( objContext ).append("]]></objContext>" );
		
		xml.append( "<editFlag><![CDATA[" ).append( "E" ).append("]]></editFlag>" );

		xml.append( "<focusedColumn><![CDATA[" ).append("").append(
			"]]></focusedColumn>" );

		xml.append( "<action><![CDATA[" ).append( "" ).append(
			"]]></action>" );

		xml.append( "<elementName><![CDATA[" ).append( "false" ).append(
			"]]></elementName>" );

		xml.append( "<forcedSave><![CDATA[" ).append( "true" ).append(
			"]]></forcedSave>" );

		xml.append( "<taxInFocus><![CDATA[" ).append( "false" ).append(
			"]]></taxInFocus>" );

		xml.append( "<pkValues><![CDATA[" )
			.append( pkValues ).append( "]]></pkValues>" );

		xml.append( "<keyValue><![CDATA[" ).append( domId ).append(
			"]]></keyValue>" );

		xml.append(	"<taxKeyValue><![CDATA[" ).append( 1 ).append("]]></taxKeyValue>");

		xml.append("<saveLevel><![CDATA[").append(0).append("]]></saveLevel>");

		xml.append("</header>");
		
		xml.append( transDomXml ).append( "</Header0></Root>" );
		
		return xml.toString();
	}
	
	/**
	 * Records a pending workflow entry in the application-wide pendingWrkflwMap and asks
	 * E12FollowUpActionEJB to act on it. Exceptions are logged and swallowed, so the editor reply
	 * is unaffected.
	 */
	private void addFollowUpAction(String userId,String  editorId,String tranId,String objName,UserInfoBean userInfo) 
	{
			try
			{
			 
			 // For user "U1", editor "E9", object "sorder" and transaction "T1", the key is
			 // "U1~E9" and the value "sorder~T1".
			 String pendingWrkflwMapKey=userId+"~"+editorId;
			 String pendingWrkflwMapValue=objName+"~"+tranId;
			 
			 BaseLogger.log("3",userInfo,editorId,"pendingWrkflwMapKey::"+pendingWrkflwMapKey);
			 BaseLogger.log("3",userInfo,editorId,"pendingWrkflwMapValue::"+pendingWrkflwMapValue);
			 
			 Map<String,String>	pendingWrkflwMap=new HashMap<String,String>();
			 
			
			 // Only an existing pendingWrkflwMap attribute is updated; when the attribute is
			 // absent, no entry is recorded and no follow-up runs.
			 if(servletContext.getAttribute("pendingWrkflwMap")!=null)
			 {
			  pendingWrkflwMap =(Map<String,String>)servletContext.getAttribute("pendingWrkflwMap"); 
				 
				 BaseLogger.log("3",userInfo,editorId,"pendingWrkflwMap::"  + pendingWrkflwMap );
				 if(pendingWrkflwMap != null)
				 {
					 pendingWrkflwMap.put(pendingWrkflwMapKey, pendingWrkflwMapValue);
				 }
				 
				
				 AppConnectParm 			appConnect			=	new AppConnectParm();
				 InitialContext 			ctx 	   			= 	new InitialContext( appConnect.getProperty() );
				 E12FollowUpActionEJB         followUpActionLocal = 	new E12FollowUpActionEJB();
				 
				 BaseLogger.log("3",userInfo,editorId,"pendingWrkflwMapKey::"+pendingWrkflwMapKey);
				 // The follow-up receives just the key and the servlet context, so it depends on
				 // the entry put into the shared map above.
				 followUpActionLocal.followUpAction(pendingWrkflwMapKey,servletContext,userInfo);
				
			 }
			 BaseLogger.log("3",userInfo,editorId,"pendingWrkflwMap - "+servletContext.getAttribute("pendingWrkflwMap"));
			
			}
			catch(Exception e)
			{
				
             BaseLogger.log("0",userInfo,editorId,"Exception - "+e.getMessage());
             e.printStackTrace();
			}
	   }
		
}
