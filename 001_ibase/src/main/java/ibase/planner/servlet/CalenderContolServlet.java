/*
 * Serves a calendar planner's HTTP requests. Each request names a calendar object and an ACTION,
 * and the servlet loads that user's XML data-provider file, copying it from the shared setting
 * folder when the user's copy is missing or when compareFiles returns true, then parses it into a
 * DOM. GET_DATA, SAVE_DATA, DEL_DATA and DEL_TRAN pick DATA_SOURCE or ID-addressed nodes from that
 * DOM and hand them to callComponent. callComponent reads their properties, builds a positional
 * argument list, invokes the named class reflectively, and recolours and stamps the returned item
 * XML. GET_DATA stores the date range and the userArg session attributes that callComponent reads,
 * so the other component actions depend on an earlier GET_DATA in the same session.
 */
package ibase.planner.servlet;

import ibase.ejb.UserEventLogEJB;
import ibase.planner.utility.ValidateXMLInput;
import ibase.system.config.AppConnectParm;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.ejb.EventManagerEJB;
import ibase.webitm.ejb.LinkControllerEJB;
import ibase.webitm.utility.ITMException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


public class CalenderContolServlet extends HttpServlet
{

	ServletContext servletContext = null;
	ServletConfig servletConfig = null;


	public void init(ServletConfig config) throws ServletException
	{
		this.servletConfig = config;
		this.servletContext = config.getServletContext();
	}


	/**
	 * GET and POST share one handler, so every action below can be reached with either method.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException
	{
		doPost(request,response);
	}

	/**
	 * Dispatches on ACTION after loading the data provider. Each branch either catches its own
	 * exceptions or lets the outer catch print them, so a failure usually ends the request with an
	 * empty body and no error status.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
	BaseLogger.log("2",	null, null,	"CalenderContolServlet Called");
	BufferedReader bfr=null;
	E12GenericUtility e12GenericUtility=new E12GenericUtility();
	try
	{

		// The default suffix is replaced below by a locale-specific one whenever a user is logged
		// in. For example, language en and country US give _en_US_DataProvider.xml, so each locale
		// keeps its own provider file.
		String dpSuffix="_DataProvider.xml";// locale specific data provider
		Document dataProvider = null;
		E12GenericUtility genericUtility=new E12GenericUtility();
		HttpSession session = 	request.getSession();
		UserInfoBean userInfo = (UserInfoBean)session.getAttribute("USER_INFO");
		String sessionId = "";
		if(userInfo != null)
		{
			dpSuffix="_"+userInfo.getUserLanguage()+"_"+userInfo.getUserCountry()+dpSuffix;// locale specific data provider
			sessionId = userInfo.getSesstionId();
		}
		// Employee details are looked up once per session; the IS_EMP_INFO_SET flag stops the
		// database query from running again on later requests.
		if ( userInfo != null && !"true".equals(session.getAttribute("IS_EMP_INFO_SET") ))
		{
			DBAccessEJB dbAccess = new DBAccessEJB();
			// getEmpCode falls back to the entity code when the user has no employee code, and
			// checkNull turns a missing value into an empty string before the DBAccessEJB lookup.
			userInfo.setEmpInfo(dbAccess.getEmpInfo(checkNull(getEmpCode(userInfo.getLoginCode(),userInfo)), userInfo.getSiteCode(), userInfo.getTransDB()));
			session.setAttribute("IS_EMP_INFO_SET","true");
			dbAccess = null;
		}

			String calObjName = request.getParameter("calObjName")!= null ? request.getParameter("calObjName") : "";
			BaseLogger.log("3", null, null, " request.getParameter(VIEW_PLAN_ON_CONF) =["+request.getParameter("VIEW_PLAN_ON_CONF")+"] ");
			String action = request.getParameter("ACTION") != null ? request.getParameter("ACTION") : "";
			BaseLogger.log("3", null, null, " action ["+action+"] ");
			// A USER_INFO session attribute is required from here on. Without it getLoginCode
			// throws, and the outer catch ends the request with nothing written.
			String fileName = CommonConstants.JBOSSHOME +File.separator+"resource"+File.separator+userInfo.getLoginCode()+File.separator+calObjName+dpSuffix;
			// pathInside resolves both paths canonically and throws when the result leaves the
			// user's folder. For example, a calObjName of ../other/x resolves into a sibling
			// folder and is rejected, ending the request in the outer catch.
			fileName = pathInside(CommonConstants.JBOSSHOME +File.separator+"resource"+File.separator+userInfo.getLoginCode(), fileName);
			BaseLogger.log("3", null, null, " fileName ["+fileName+"] ");
			// This branch writes its text but does not return. The request still continues into
			// the data-provider loading below and ends at the final return, since no later action
			// matches.
			if(action.equalsIgnoreCase("GET_BROW_DATA_DEF"))
			{
				String str = getBrowDataDef(calObjName, userInfo);
				str = checkNull(str);
				response.setContentType("text/plain");
				response.getWriter().write(str);
			}
			// The folder here comes from the user request parameter rather than the session login,
			// and both paths are checked to stay under the resource folder. Like the previous
			// branch it does not return, and its exceptions are only printed, never sent to the
			// client.
			if(action.equalsIgnoreCase("DATA_PROVIDER_DOC"))
			{
				try
				{
					String dpCalObjName = request.getParameter("calObjName");
					String user = request.getParameter("user");
					String filePath = pathInside(CommonConstants.JBOSSHOME + File.separator+"resource", CommonConstants.JBOSSHOME + File.separator+"resource"+File.separator+user+File.separator);
					String dpFileName = pathInside(filePath, filePath  + dpCalObjName+ dpSuffix);
					BaseLogger.log("3", null, null, "fileName ["+dpFileName+"]");
					File dpFile = new File(dpFileName);
					// A missing user copy is seeded from the shared setting folder. dpFile is then
					// pointed at the setting file, so the content sent back is read from that
					// file, which matches the fresh copy.
					if(!dpFile.exists())
					{
						if(!(new File(CommonConstants.JBOSSHOME +File.separator+"resource")).exists())
						{
							new File(CommonConstants.JBOSSHOME +File.separator+"resource").mkdir();
						}
						if(!(new File(CommonConstants.JBOSSHOME +File.separator+"resource"+File.separator+user)).exists())
						{
							new File(CommonConstants.JBOSSHOME +File.separator+"resource"+File.separator+user).mkdir();
						}
						BaseLogger.log("3", null, null, "User Specific Data Provider Doesn't exists for the user ["+user+"] ");
						String inpFile = pathInside(CommonConstants.JBOSSHOME + File.separator+"setting", CommonConstants.JBOSSHOME + File.separator+"setting"+File.separator+dpCalObjName+dpSuffix);
						dpFile = new File(inpFile);

						if(!dpFile.exists())
						{
							throw new Exception("Data Provider File Not Found");
						}
						copyFile(inpFile, dpFileName);
					}
					else
					{
				        //Compare two files and update
						String inpFile = pathInside(CommonConstants.JBOSSHOME + File.separator+"setting", CommonConstants.JBOSSHOME + File.separator+"setting"+File.separator+dpCalObjName+dpSuffix);
						// When compareFiles returns true, the shared setting file overwrites the
						// user's copy, so changes to the setting version reach users who already
						// have a copy.
						if(e12GenericUtility.compareFiles(inpFile, dpFileName)){
							BaseLogger.log("3", null, null, "Replacing files");
							copyFile(inpFile, dpFileName);

						}
					}

					FileInputStream dpFileIn = new FileInputStream(dpFile);
					BufferedReader dpReader = new BufferedReader(new InputStreamReader(dpFileIn));
					String dpLine = null;
					StringBuffer dpContent = new StringBuffer();
					// readLine drops line terminators, so the file is sent back as one line with
					// its lines joined directly; text that wrapped across lines loses the break
					// between them.
					while((dpLine = dpReader.readLine()) != null)
					{
						dpContent.append(dpLine);
					}
					response.setContentType("text/xml; charset=" + CommonConstants.ENCODING);
					response.getWriter().write(dpContent.toString());

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		
		// Defaults to N and is only passed along in the monthly planner redirect URLs.
		String viewPlanOnConf = request.getParameter("VIEW_PLAN_ON_CONF")!= null ? request.getParameter("VIEW_PLAN_ON_CONF") : "N";
		BaseLogger.log("3", null, null, " viewPlanOnConf ["+viewPlanOnConf+"] ");
			File dataProviderFile = new File(fileName);
			// The main provider load repeats the seeding logic for the logged-in user. It fails
			// the request with an exception when neither the user copy nor the setting file
			// exists.
			if(!dataProviderFile.exists())// create the person specific data provider file if it does not exist
			{
				String dpCalObjName = request.getParameter("calObjName");
				String user = request.getParameter("user");
                                 // The request's user parameter is replaced by the login code so
                                 // this folder matches the one fileName was built from; otherwise
                                 // the seeding and the later existence check would refer to
                                 // different files.
                                 user = userInfo.getLoginCode(); // the folder of fileName
				String filePath = pathInside(CommonConstants.JBOSSHOME + File.separator+"resource", CommonConstants.JBOSSHOME + File.separator+"resource"+File.separator+user+File.separator);
				String dpFileName = pathInside(filePath, filePath  + dpCalObjName+ dpSuffix);
				BaseLogger.log("3", null, null, "fileName ["+dpFileName+"]");
				File dpFile = new File(dpFileName);
				if(!dpFile.exists())
				{
					if(!(new File(CommonConstants.JBOSSHOME +File.separator+"resource")).exists())
					{
						new File(CommonConstants.JBOSSHOME +File.separator+"resource").mkdir();
					}
					if(!(new File(CommonConstants.JBOSSHOME +File.separator+"resource"+File.separator+user)).exists())
					{
						new File(CommonConstants.JBOSSHOME +File.separator+"resource"+File.separator+user).mkdir();
					}
					BaseLogger.log("3", null, null, "User Specific Data Provider Doesn't exists for the user ["+user+"] ");
					String inpFile = pathInside(CommonConstants.JBOSSHOME + File.separator+"setting", CommonConstants.JBOSSHOME + File.separator+"setting"+File.separator+dpCalObjName+dpSuffix);
					dpFile = new File(inpFile);

					if(!dpFile.exists())
					{
						throw new Exception("Data Provider File Not Found");
					}
					// The copy targets fileName, which after the override above is the same path
					// as dpFileName.
					copyFile(inpFile, fileName);
				}
				
				// File.exists checks the disk on each call, so this confirms that the copy just
				// made actually landed at fileName.
				if(!dataProviderFile.exists())
				{
					throw new Exception(fileName+" Data Provider File Not Found.");
				}

			}
			else
			{
		        //Compare two files and update
				String dpCalObjName = request.getParameter("calObjName");
				String inpFile = pathInside(CommonConstants.JBOSSHOME + File.separator+"setting", CommonConstants.JBOSSHOME + File.separator+"setting"+File.separator+dpCalObjName+dpSuffix);
				// Same refresh rule as the DATA_PROVIDER_DOC branch, applied to the file parsed
				// below.
				if(e12GenericUtility.compareFiles(inpFile, fileName)){
					BaseLogger.log("3", null, null, "Replacing files");
					copyFile(inpFile, fileName);

				}

			}
			FileInputStream fMainIn = new FileInputStream(dataProviderFile);
			bfr = new BufferedReader(new InputStreamReader(fMainIn) );
			String outTempStr = null;
			StringBuffer fileContent = new StringBuffer();
			// Lines are joined without separators before parsing. parseString returns null on
			// malformed content, and any branch below that then uses dataProvider throws into the
			// outer catch.
			while ( ( outTempStr = bfr.readLine()) != null )
			{
				fileContent.append(outTempStr);
			}
			dataProvider = parseString(fileContent.toString());

			String targetView = request.getParameter("TARGET")!= null ? request.getParameter("TARGET") : "";
			String calendarViewMode = request.getParameter("VIEW_MODE") != null ? request.getParameter("VIEW_MODE") : "";
			BaseLogger.log("3", null, null, "action ["+action+"] ");
			BaseLogger.log("3", null, null, "VIEW_MODE ["+calendarViewMode+"] ");
		// The id carries the object and the record in one token split at its last underscore:
		// A_B_7 gives object A_B and key 7. An id with no underscore makes lastIndexOf return -1,
		// and substring throws.
		if(action.equalsIgnoreCase("DEL_DATA"))
		{
			BaseLogger.log("3", userInfo, null, "Enter in Delete Data");
			String id = request.getParameter("id") != null ? request.getParameter("id") : "";
			String objName = id.substring(0, id.lastIndexOf("_"));
			String pkFldValue = id.substring(id.lastIndexOf("_")+1, id.length());

			

			String xmlData = "<ROOT><OBJ_NAME>"+objName+"</OBJ_NAME><PRIMARY_KEY_VALUE>"+pkFldValue+"</PRIMARY_KEY_VALUE></ROOT>";

			// delData looks up the provider node with ID objName_DL. It returns an empty string
			// when there is none, and that empty string is written as the response body.
			String retrnValue = delData(xmlData, session, dataProvider , objName);

			response.setContentType("text/xml; charset=" + CommonConstants.ENCODING);
			response.getWriter().write(retrnValue);
			return;

		}
		else if(action.equalsIgnoreCase("DEL_TRAN"))
		{
			// The line number is appended to the key values as well as sent on its own. For
			// example, pkValues P1 and lineNo 2 give PRIMARY_KEY_VALUE P12 and LINE_NO 2, and a
			// missing lineNo becomes empty through checkNull.
			String objName = request.getParameter("OBJ_NAME");
			String pkValues = request.getParameter("pkValues");
			String lineNoValues = E12GenericUtility.checkNull(request.getParameter("lineNo"));
			
			String xmlData = "<ROOT><OBJ_NAME>"+objName+"</OBJ_NAME><PRIMARY_KEY_VALUE>"+pkValues+lineNoValues+"</PRIMARY_KEY_VALUE><LINE_NO>"+lineNoValues+"</LINE_NO></ROOT>";

			String retrnValue = deleteTranData(xmlData, session, dataProvider , objName);

			// The component's reply is sorted and, when it holds items, saved to a session cache
			// file. The file's URL is appended as an extra item before the reply is returned.
			retrnValue = writeDataInXMLFile(objName, retrnValue, sessionId);

			response.setContentType("text/xml; charset=" + CommonConstants.ENCODING);
			response.getWriter().write(retrnValue);
			return;
		}
		else if(action.equalsIgnoreCase("GET_DATA"))
		{
			// setDatesToSession must run before getData or getDataMonthly, because SESSION
			// arguments such as toDate are read from the session inside callComponent.
			setDatesToSession(request.getParameter("year"), request.getParameter("month"), request.getParameter("day"), targetView, calendarViewMode, session);
			
			String userArg = request.getParameter("userArg");
			// userArg is read by callComponent and getUserArgsValues, which split it on ~ and = to
			// find argument values. A missing parameter leaves no attribute, and their later
			// toString calls then throw.
			session.setAttribute("userArg",userArg);
			// A monthly view outside timeline mode G goes through an XSL-generated JavaScript file
			// and a redirect; every other combination of view and mode returns XML directly.
			if("MONTHLY".equalsIgnoreCase(targetView) && !"G".equalsIgnoreCase(calendarViewMode))
			{
				String xmlString = getDataMonthly(session, dataProvider);
				BaseLogger.log("3", null, null, "xmlString ["+xmlString+"]");
				
				// A result of exactly false from a data source passes through getDataMonthly
				// unchanged and becomes a redirect flagged sprs_plan=false.
				if(xmlString.equals("false"))
				{
					String uri = "/ibase/planner/jsp/MonthlyPlanner.jsp?sprs_plan=false&calObjName="+calObjName+"&VIEW_PLAN_ON_CONF="+viewPlanOnConf;
					BaseLogger.log("3", null, null, "uri ["+uri+"] ");
					response.sendRedirect(uri);
				}
				else
				{
					// validate receives the monthly XSL name for this calendar object, the data
					// string, and the .js extension. Its result is used as the path of the
					// generated file, and only that path matters below.
					ValidateXMLInput vxi = new ValidateXMLInput();
// this is just done to create output file.
					String outputFileName = vxi.validate("MonthlyData_"+calObjName+".xsl", xmlString, "data", ".js");

					BaseLogger.log("3", null, null, "outputFileName ["+outputFileName+" ] ");
					



					FileInputStream fis = new FileInputStream(outputFileName);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int i = -1;
					while( ( i = fis.read() ) != -1 )
					{
						baos.write(i);
					}
					// dataFileName is the output file's base name without folder or extension: a
					// path ending in data_1.js gives data_1. curMonth is the year and month
					// request parameters joined by a hyphen.
					String uri = "/ibase/planner/jsp/MonthlyPlanner.jsp?calObjName="+calObjName+"&curMonth="+request.getParameter("year")+"-"+request.getParameter("month")+"&dataFileName="+outputFileName.substring(outputFileName.lastIndexOf(File.separator)+1, outputFileName.lastIndexOf("."))+"&VIEW_PLAN_ON_CONF="+viewPlanOnConf;
					
					BaseLogger.log("3", null, null, "uri ["+uri+"] ");
					response.sendRedirect(uri);

				}
				return;
			}
			
			else//Condition for Weekly or Daily Planner
			{
				// For weekly and daily views, the sorted data is cached to a file only when no
				// Errors element came back; error XML is returned as is.
				String objName = request.getParameter("calObjName"); 
				String xmlString = getData(session, dataProvider);
				if(xmlString != null && xmlString.indexOf("<Errors>") == -1 )
				{
					xmlString = writeDataInXMLFile(objName, xmlString, sessionId);
				}

				response.setContentType("text/xml; charset=" + CommonConstants.ENCODING);
				response.getWriter().write(xmlString);
				return;
			}
		}
		else if(action.equalsIgnoreCase("SAVE_DATA"))
		{
			// Both dates arrive in the application date-time format and are normalised to
			// dd-MMM-yyyy HH:mm, then split at the first space into a dd-MMM-yyyy part and an
			// HH:mm part. A converted string without a space makes substring throw, ending the
			// request in the outer catch.
			String id = request.getParameter("id") != null ? request.getParameter("id") : "";
			String eventStartDate = request.getParameter("eventStartDate") != null ? request.getParameter("eventStartDate") : "";
			String eventEndDate = request.getParameter("eventEndDate") != null ? request.getParameter("eventEndDate") : "";

			BaseLogger.log("3", null, null, "eventStartDate ["+eventStartDate+"] eventEndDate ["+eventEndDate+"] id ["+id+"] ");
// converting applDateTimeFormat to Standard Format.
			eventStartDate = genericUtility.getValidDateString(eventStartDate,genericUtility.getApplDateTimeFormat(),"dd-MMM-yyyy HH:mm");
			int idx = eventStartDate.indexOf(" ");
			String updStartDate = eventStartDate.substring(0, idx);
			String updStartTime = eventStartDate.substring(idx+1,eventStartDate.length());

			eventEndDate = genericUtility.getValidDateString(eventEndDate, genericUtility.getApplDateTimeFormat(), "dd-MMM-yyyy HH:mm");
			idx = eventEndDate.indexOf(" ");
			String updEndDate = eventEndDate.substring(0, idx);
			String updEndTime = eventEndDate.substring(idx+1,eventEndDate.length());

			String objName = id.substring(0, id.lastIndexOf("_"));
			String pkFldValue = id.substring(id.lastIndexOf("_")+1, id.length());

			String xmlData = "<ROOT><OBJ_NAME>"+objName+"</OBJ_NAME><PRIMARY_KEY_VALUE>"+pkFldValue+"</PRIMARY_KEY_VALUE><START_DATE_VALUE>"+updStartDate+"</START_DATE_VALUE><END_DATE_VALUE>"+updEndDate+"</END_DATE_VALUE><START_TIME_VALUE>"+updStartTime+"</START_TIME_VALUE><END_TIME_VALUE>"+updEndTime+"</END_TIME_VALUE></ROOT>";

			// saveData routes to the node whose ID is objName_CH. DATA arguments of that node read
			// the fields built above back through getValueFromData, matching by element name.
			String retrnValue = saveData(xmlData, session, dataProvider , objName);

			response.setContentType("text/xml; charset=" + CommonConstants.ENCODING);
			response.getWriter().write(retrnValue);
			return;	
		}

// This segment of the code is relevent to get the Object Name based on Current server date and Event date.
		else if(action.equalsIgnoreCase("GET_OBJNAME") && "G".equalsIgnoreCase(calendarViewMode))
		{
			// Only timeline mode G answers this action. The object name to add under is chosen by
			// comparing the two request dates, both parsed with the application date-time format.
			String currDate=request.getParameter("currDate");
			String eventDate=request.getParameter("eventDate");
			String objName = calObjName;
			try
			{
				Date date1= new SimpleDateFormat(genericUtility.getApplDateTimeFormat()).parse(currDate);
				Date date2=new SimpleDateFormat(genericUtility.getApplDateTimeFormat()).parse(eventDate);

				// A current time after the event picks PREV_ADD_DP, a time before it picks
				// AFTER_ADD_DP, and an exact match picks CURR_ADD_DP. A missing tag or an
				// unparsable date is printed and nothing is written.
				if(date1.after(date2))
				{
					objName = dataProvider.getElementsByTagName("PREV_ADD_DP").item(0).getFirstChild().getNodeValue();
				}
				else if(date1.before(date2))
				{
					objName = dataProvider.getElementsByTagName("AFTER_ADD_DP").item(0).getFirstChild().getNodeValue();
				}
				else
				{
					objName = dataProvider.getElementsByTagName("CURR_ADD_DP").item(0).getFirstChild().getNodeValue();

				}
				BaseLogger.log("3", null, null, "return OBJNAME["+objName+"]");
				response.getWriter().write(objName);
				return;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return;
		}
		else if(action.equalsIgnoreCase("GET_ACTIONS"))
		{
			BaseLogger.log("3", null, null, "action!!!! =["+action+"]");
			// An editor object name, when given, replaces the calendar object for the action
			// lookup and also triggers the CompHandler check below.
			String actionCalObjName = request.getParameter("calObjName")!= null ? request.getParameter("calObjName") : "";
			String editorObjName = request.getParameter("editorObjName")!= null ? request.getParameter("editorObjName") : "";
			BaseLogger.log("3", null, null, "----------inside GET_ACTIONS --calObjName2 ["+actionCalObjName+"] editorObjName ["+editorObjName+"]");
			if(!"".equals(editorObjName))
			{
				actionCalObjName = editorObjName;
			}
			// The reply is the action list, then _SEP_, then the link information. For CompHandler
			// calls, ~~ and the editor's XSL are appended below.
			String actionXmlStr=getActionStr(userInfo, actionCalObjName);
			BaseLogger.log("3", null, null, "GWTCAL : actionXmlStr ["+actionXmlStr.length() +"]");
			if(!"".equalsIgnoreCase(editorObjName))
			{
				BaseLogger.log("3", null, null, "--111---");
				String callFrom=(request.getParameter("CalledFrm")!= null ? request.getParameter("CalledFrm") : "");
				BaseLogger.log("3", null, null, "CalledFrm --- ["+callFrom+"]");
				if("CompHandler".equalsIgnoreCase(callFrom))
				{
					try {
						String path = CommonConstants.APPLICATION_CONTEXT;
						BaseLogger.log("9", null, null, "----11### path ["+path+"]");
						// The XSL name is the upper-cased editor name plus _WS.xsl inside
						// planner/xsl, so editor abc reads ABC_WS.xsl. A read failure is logged,
						// and the actions are sent without the XSL.
						path = path + "planner"+File.separator+"xsl"+File.separator+ editorObjName.toUpperCase() +"_WS.xsl";
						path = pathInside(CommonConstants.APPLICATION_CONTEXT + "planner"+File.separator+"xsl", path);
						BaseLogger.log("3", null, null, "!!** Path is ["+path+"]");

						FileReader fr = new FileReader(path);
						StringBuilder xslBuilder = new StringBuilder();
						BufferedReader bufr = new BufferedReader(fr);
						String line;
						line = bufr.readLine();
						while (line != null) {
							xslBuilder.append(line);
							line = bufr.readLine();
						}

						bufr.close();
						actionXmlStr = actionXmlStr + "~~" +xslBuilder.toString();
					} catch(Exception e) {
						BaseLogger.log("0", null, null, "Exception while reading xsl file ["+e+"]");
					}
				}
			}

			response.setContentType("text/xml; charset=" + CommonConstants.ENCODING);
			response.getWriter().write(actionXmlStr);
			return;
		}
		else if(action.equalsIgnoreCase("GET_ADD_EVENT"))
		{
			// USE_PLUGIN is optional: when the tag is absent the response body stays empty.
			if(dataProvider.getElementsByTagName("USE_PLUGIN").getLength() > 0)
			{
				String usePlugin = dataProvider.getElementsByTagName("USE_PLUGIN").item(0).getFirstChild().getNodeValue();
				response.getWriter().write(usePlugin);
			}
			return;
		}
		// Any other ACTION, as well as the GET_BROW_DATA_DEF and DATA_PROVIDER_DOC branches above,
		// ends here with whatever was already written.
		return;
	}

	catch(Exception exception)
	{
		exception.printStackTrace();
	}
}

	/**
	 * Collects item elements from each DATA_SOURCE, in document order, into one root element. Each
	 * component result first has its event dates reformatted by convertDateFormat, and a result of
	 * exactly false stops the collection and returns false.
	 */
	private String getDataMonthly(HttpSession session, Document dataProvider)
	{
		StringBuffer retDataStrBuff=new StringBuffer("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?> <root> ");
		BufferedReader bfr=null;
		try
		{
			NodeList dataSrcNodeList=dataProvider.getElementsByTagName("DATA_SOURCE");
			int dataSrcNodeListLen=dataSrcNodeList.getLength();
			BaseLogger.log("3", null, null, "dataSrcNodeListLen ["+dataSrcNodeListLen+"]");

			for(int nodeCtr=0; nodeCtr < dataSrcNodeListLen;nodeCtr++)
			{
				Node dataSrcNode = dataSrcNodeList.item(nodeCtr);
				if(!"DATA_SOURCE".equalsIgnoreCase(dataSrcNode.getNodeName()))
				{
					continue;
				}
				// convertDateFormat wraps the items in a Root element, so the loop below takes the
				// items from that wrapper; an empty component result becomes an empty wrapper and
				// is skipped.
				String retDataStr = convertDateFormat(callComponent(session, dataSrcNode, "", "GET_DATA"));
				if(retDataStr.equals("false"))
				{
					return "false"; 
				}
				else if(retDataStr.indexOf("item") != -1)
				{
					Document retDataDom=parseString(retDataStr);
					// Only direct children of the root are scanned, so items nested deeper are not
					// copied.
					NodeList retNodeList = retDataDom.getChildNodes().item(0).getChildNodes();	// to avoid <root> from document

					int nodeListLen = retNodeList.getLength();
					for(int ctr=0;ctr < nodeListLen; ctr++)
					{
						Node currNode = retNodeList.item(ctr);
						BaseLogger.log("3", null, null, "currNode.getNodeName() ["+currNode.getNodeName()+"]");

						if(currNode != null && "item".equalsIgnoreCase(currNode.getNodeName()))
						{
							retDataStrBuff.append(serializeDom(currNode));
						}
					}
				}
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if(bfr!=null)
				{
					bfr.close();
					bfr=null;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return retDataStrBuff.append("</root>").toString();
	}
	

	/**
	 * Same collection as getDataMonthly, without the date reformatting. The first result
	 * containing an Errors element stops the loop and is returned alone, discarding items already
	 * gathered.
	 */
	private String getData(HttpSession session, Document dataProvider)
	{
		StringBuffer retDataStrBuff=new StringBuffer("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?> <root> ");
		BufferedReader bfr=null; String errorStr=null;
		
		try
		{
			NodeList dataSrcNodeList=dataProvider.getElementsByTagName("DATA_SOURCE");
			int dataSrcNodeListLen=dataSrcNodeList.getLength();
			BaseLogger.log("3", null, null, "dataSrcNodeListLen ["+dataSrcNodeListLen+"]");

			for(int nodeCtr=0; nodeCtr < dataSrcNodeListLen;nodeCtr++)
			{
				Node dataSrcNode = dataSrcNodeList.item(nodeCtr);
				if(!"DATA_SOURCE".equalsIgnoreCase(dataSrcNode.getNodeName()))
				{
					continue;
				}
				// Each DATA_SOURCE gets an empty request XML, so DATA arguments resolve to empty
				// strings through getValueFromData.
				String retDataStr = callComponent(session, dataSrcNode, "", "GET_DATA");
				if(retDataStr.contains("<Errors>"))
				{
					errorStr=retDataStr; break;
				}
				else if(retDataStr.indexOf("item") != -1)
				{
					Document retDataDom=parseString(retDataStr);
					NodeList retNodeList = retDataDom.getChildNodes().item(0).getChildNodes();	// to avoid <root> from document

					int nodeListLen = retNodeList.getLength();
					for(int ctr=0;ctr < nodeListLen; ctr++)
					{
						Node currNode = retNodeList.item(ctr);
						BaseLogger.log("3", null, null, "currNode.getNodeName() ["+currNode.getNodeName()+"]");

						if(currNode != null && "item".equalsIgnoreCase(currNode.getNodeName()))
						{
							retDataStrBuff.append(serializeDom(currNode));
						}
					}
				}
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if(bfr!=null)
				{
					bfr.close();
					bfr=null;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if(errorStr!=null) return errorStr;
		return retDataStrBuff.append("</root>").toString();
	}

	/**
	 * Finds the node through getElementById(provID + _CH), which only matches attributes declared
	 * as type ID in the document's DTD. No match leaves the empty string as the result.
	 */
	private String saveData(String xmlData, HttpSession session, Document dataProvider,String provID) throws Exception
	{
		String retDataStr = "";

		try
		{
			Node dataSrcNode = dataProvider.getElementById(provID+"_CH");
			BaseLogger.log("3", null, null, " saveData dataSrcNode["+dataSrcNode+"]");
			if(dataSrcNode != null)
			{
				retDataStr = callComponent(session, dataSrcNode, xmlData, "SAVE_DATA");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		BaseLogger.log("2", null, null, "retDataStr ["+retDataStr+"]");
		return retDataStr;
	}


	/**
	 * Same lookup as saveData with the _DL suffix, passing DEL_DATA to callComponent.
	 */
	private String delData(String xmlData, HttpSession session, Document dataProvider,String provID) throws Exception
	{
		String retDataStr = "";
		
		try
		{
			Node dataSrcNode = dataProvider.getElementById(provID+"_DL");
			BaseLogger.log("3", null, null, " delData: dataSrcNode["+dataSrcNode+"]");
			if(dataSrcNode != null)
			{
				BaseLogger.log("3", null, null, "Call Component");
				retDataStr = callComponent(session, dataSrcNode, xmlData, "DEL_DATA");

			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		BaseLogger.log("2", null, null, "retDataStr ["+retDataStr+"]");
		return retDataStr;
	}

	/**
	 * Uses the _DL_TRAN suffix and DEL_TRAN; the node is serialised only for the log line.
	 */
	private String deleteTranData(String xmlData, HttpSession session, Document dataProvider,String provID) throws Exception
	{
		String retDataStr = "";

		try
		{
			Node dataSrcNode = dataProvider.getElementById(provID+"_DL_TRAN");
			BaseLogger.log("3", null, null, " deleteTranData: dataSrcNode["+dataSrcNode+"]");
			if(dataSrcNode != null)
			{
				BaseLogger.log("3", null, null, "Call Component::"+serializeDom(dataSrcNode));
				retDataStr = callComponent(session, dataSrcNode, xmlData, "DEL_TRAN");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		BaseLogger.log("2", null, null, "retDataStr ["+retDataStr+"]");
		return retDataStr;
	}

	/**
	 * Resolves each TYPE entry as a fully qualified class name, creates the component through its
	 * no-argument constructor, finds a public method with exactly those parameter types, and casts
	 * its result to String. Any failure, such as an unknown class, a mismatched signature or a
	 * non-String return, is printed and null is returned.
	 */
	private String invokeJB(String compName, String methodName, ArrayList argsTypes, ArrayList argsValues) throws Exception
	{
		String returnValue = null;

		try
		{
			int noOfParams = argsTypes.size();
			int noOfValue = argsValues.size();
			BaseLogger.log("3", null, null, "noOfParams ["+noOfParams+"] noOfValue ["+noOfValue+"]");
			BaseLogger.log("3", null, null, "argsTypes ["+argsTypes+"] argsValues ["+argsValues+"]");

			// Types and values are paired by position, so argsValues must be at least as long as
			// argsTypes; callComponent always adds one of each together to keep that true.
			Class[] paramSpec = new Class [noOfParams];
			Object[]params = new Object [noOfParams];	
			for(int paramCtr=0; paramCtr<noOfParams; paramCtr++)
			{
				String dataType = (String)argsTypes.get(paramCtr);
				paramSpec[paramCtr] = Class.forName(dataType);
				params[paramCtr] = argsValues.get(paramCtr);
			}

			Class classObj = Class.forName(compName);
			Object comp= classObj.newInstance();
			BaseLogger.log("3", null, null, " comp ["+comp+"]");
			Method metObj = classObj.getMethod(methodName,paramSpec);
			metObj.setAccessible(true);
			returnValue = (String)metObj.invoke(comp, params);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}

		BaseLogger.log("3", null, null, "invokeJB returnValue ["+returnValue+"]");

		return returnValue;
	}

	/**
	 * Returns null for a null or empty string and for any parse failure, so callers must check
	 * before use. The bytes handed to the parser come from String.getBytes with the platform
	 * default charset.
	 */
	public Document parseString(String xmlString)throws Exception
	{

		Document dom = null;
		try
		{
			if (xmlString != null && (xmlString.length() > 0))
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				dbf.setIgnoringComments(true);
				// no external entities; the internal DTD subset is still needed for ID attributes
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlString.getBytes());
				dom = db.parse(inputStream);
			}
		}
		catch(Exception exception)
		{
			dom = null;
			exception.printStackTrace();

		}
		return dom;
	}

	/**
	 * Writes the node, or a whole document, through an identity transformer. The output is decoded
	 * with the platform default charset, and null is returned if the transform fails.
	 */
	public String serializeDom(Node dom) throws Exception
	{
		String retString = null;

		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Transformer serializer = TransformerFactory.newInstance().newTransformer();
			// omit the XML declaration in the output
			serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			serializer.transform (new DOMSource(dom), new StreamResult(out));
			retString = out.toString();

			out.flush();
			out.close();

			out = null;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}

		return retString;
	}

	/**
	 * Rewrites each item's eventStartDate and eventEndDate from the application date format to
	 * dd/MM/yy, keeping the time part, and returns the items inside a Root wrapper. The string
	 * false passes through as is, and null or empty input gives an empty wrapper.
	 */
	private String convertDateFormat(String xmlData)
	{
		BaseLogger.log("9", null,	null, "xmlData ["+xmlData+"]");
		StringBuffer retXMLDataBuff=new StringBuffer("");

		try
		{
			if(xmlData != null && xmlData.length() > 0)
			{
				if(xmlData.equals("false")) return "false";
				Document dom=parseString(xmlData);
				NodeList nodeList = dom.getElementsByTagName("item");
				int nodeLen = nodeList.getLength();
				for(int ctr=0; ctr<nodeLen; ctr++)
				{
					Node currNode = nodeList.item(ctr);
					NodeList childNodeList = currNode.getChildNodes();
					int childLen=childNodeList.getLength();
					for(int cldCtr=0; cldCtr < childLen; cldCtr++)
					{
						Node childNode = childNodeList.item(cldCtr);
						if(childNode != null && childNode.getFirstChild() != null && childNode.getNodeType() == Node.ELEMENT_NODE)
						{
							String nodeValue = childNode.getFirstChild().getNodeValue();
							String nodeName = childNode.getNodeName();// node name eventStartDate/eventEndDate
							BaseLogger.log("3", null, null, "nodeName [" + nodeName + "]");
							if(nodeName.equals("eventStartDate") || nodeName.equals("eventEndDate"))
							{
								// The value is split at its first space, and the time part keeps
								// that space, so the result is the converted date, a space and the
								// original time. A value without a space makes substring throw,
								// and the output then holds only the items serialised before it.
								String dateVal = nodeValue.substring(0, nodeValue.indexOf(" "));
								String timeVal = nodeValue.substring(nodeValue.indexOf(" ") );
								BaseLogger.log("3", null, null, "nodeValue [" + dateVal + "] timeVal ["+timeVal+"]");
								
								E12GenericUtility gu = new E12GenericUtility();
								BaseLogger.log("3", null, null, "CommonConstants.APPL_DATE_FORMAT ["+CommonConstants.APPL_DATE_FORMAT+"]");
								dateVal = gu.getValidDateString(dateVal, CommonConstants.APPL_DATE_FORMAT, "dd/MM/yy");
								BaseLogger.log("3", null, null, "nodeValue [" + dateVal + "] timeValue ["+timeVal+"]");
								childNode.getFirstChild().setNodeValue(dateVal + timeVal);
							}
						}
					}
					retXMLDataBuff.append(serializeDom(currNode));
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		BaseLogger.log("2", null, null, "retXMLData ["+ retXMLDataBuff.toString() +"]");
		return "<Root>"+retXMLDataBuff.toString()+"</Root>";
	}


	/**
	 * Stores fromDate and toDate, in dd-MMM-yyyy form, for the view being shown. Monthly views run
	 * from day 01 to the month's last day, daily timeline views start and end on the same day, and
	 * all others span seven days from the given day. A parse failure is printed and leaves any
	 * earlier session values in place.
	 */
	private void setDatesToSession(String year, String mon, String day, String targetView, String calendarViewMode, HttpSession session)
	{
		try
		{
			SimpleDateFormat simpleDateFormat  = new SimpleDateFormat("MM-dd-yyyy");
			if("MONTHLY".equals(targetView)) 
			{
				day = "01";
			}
			// The parts are joined as MM-dd-yyyy, so month, day and year must be numeric strings.
			// SimpleDateFormat is lenient by default, so a day beyond the month's length rolls
			// into the next month.
			Date dateObj = simpleDateFormat.parse(mon + "-"+day+"-"+year);
			Calendar calObj = Calendar.getInstance();
			calObj.setTime(dateObj);
			String fromDate = simpleDateFormat.format(calObj.getTime());

			if("MONTHLY".equals(targetView))
			{
				// move to the last day of the month, whose day count varies by month
				BaseLogger.log("3", null, null, "Maximum number of days in Months : ["+calObj.getActualMaximum(Calendar.DAY_OF_MONTH)+"]");
				// Adding the day count minus one moves from day 01 to the last day: a 30-day month
				// adds 29 days and lands on day 30. The count is that of the shown month because
				// the calendar still sits on its first day.
				calObj.add(Calendar.DATE, calObj.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
			}
			//Condition for Daily Planner in Timeline mode 
			else if("G".equalsIgnoreCase(calendarViewMode) && "DAILY".equals(targetView))
			{
				calObj.add(Calendar.DATE, 0);
			}
			else
			{		
				// Six days after the start gives an inclusive seven-day range; starting on day 3,
				// the range ends on day 9, or on the matching day of the next month when it
				// crosses the month end.
				calObj.add(Calendar.DATE, 6);
			}
			String toDate = simpleDateFormat.format(calObj.getTime());
			BaseLogger.log("3", null, null, " First day of that week [" + fromDate + "] Last day of that week ["+ toDate +"]");
			E12GenericUtility gu = new E12GenericUtility();
			fromDate = gu.getValidDateString(fromDate, "MM-dd-yyyy", "dd-MMM-yyyy");
			toDate = gu.getValidDateString(toDate, "MM-dd-yyyy", "dd-MMM-yyyy");
			BaseLogger.log("3", null, null, " First day of that week [" + fromDate + "] Last day of that week ["+ toDate +"]");
			session.setAttribute("fromDate",fromDate);
			session.setAttribute("toDate",toDate); 
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Looks only at direct children of the root of xmlData and returns the text of the first whose
	 * name matches ignoring case. For example, NAME start_date_value finds START_DATE_VALUE in the
	 * SAVE_DATA XML. No match, an empty child or unparsable XML all give an empty string.
	 */
	private String getValueFromData(String xmlData, String elementName) throws Exception
	{
		BaseLogger.log("2", null, null, "********* getValueFromData elementName ["+elementName+"]");
		String elementVal = "";
		try
		{

			NodeList curNodeList = parseString(xmlData).getChildNodes().item(0).getChildNodes();
			int curNodeListLen = curNodeList.getLength();
			BaseLogger.log("3", null, null, "curNodeListLen ["+curNodeListLen+"]");

			for(int ctr=0; ctr<curNodeListLen; ctr++)
			{
				Node curChildNode = curNodeList.item(ctr);
				BaseLogger.log("3", null, null, "curChildNode.getNodeName() ["+curChildNode.getNodeName()+"]");

				if( curChildNode.getNodeName().equalsIgnoreCase(elementName) && curChildNode.getFirstChild() != null)
				{
					elementVal = curChildNode.getFirstChild().getNodeValue();
					break;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return elementVal;
	}

	/**
	 * 
	 * @param session
	 * @param dataSrcNode
	 * @param xmlData
	 * @param action the request's ACTION
	 * @return XmlString after executing Procedure or Component
	 * @throws Exception
	 */
	private String callComponent(HttpSession session, Node dataSrcNode, String xmlData, String action) throws Exception
	{
		// Reads one provider node's child properties in any order, builds the argument list, runs
		// the pre_ds_validate system event for GET_DATA, and then invokes the component
		// reflectively. Only COMP_TYPE JB leads to a call, so any other type returns an empty
		// string.
		String retDataStr = "";
		try
		{
			UserInfoBean userInfo = (UserInfoBean)session.getAttribute("USER_INFO");
			BaseLogger.log("3", null, null, "xmlData ["+xmlData+"]");

			String compType = "";
			String compName = "";
			String methodName = "";
			String active = "";
			String bgColor = "";
			String juniorBgColor ="";
			String sprsCodeFor ="";
			
			ArrayList argsTypes = new ArrayList();
			ArrayList argsValues = new ArrayList();
			String defaultTransMode = "";

			String fieldName="";
			// The node must carry a NODE_ID attribute; getUserArgsValues looks up the matching
			// user-arguments element by this id plus _UA.
			String dataSrcNodeId = dataSrcNode.getAttributes().getNamedItem("NODE_ID").getNodeValue();
			Map<String,String> colorCodeMap=new HashMap<String, String>();

			NodeList dataSrcNodeList = dataSrcNode.getChildNodes();
			int provNodeListLen = dataSrcNodeList.getLength();
			
			String calObjName="";
			String columnName = "";
			// colVal is the value of the first ~-separated userArg entry, so mandatory
			// =Y~emp_code=000020~facility= gives Y. It later goes into the validation XML and is
			// appended to toDate. A missing userArg, or a first entry without =, throws here, and
			// the caught exception leaves an empty result.
			String colVal=session.getAttribute("userArg").toString().trim();
			
			String[] colValArr=colVal.split("~");  //mandatory =Y~emp_code=000020~facility=
			colValArr =colValArr[0].split("=");  //mandatory
			colVal=colValArr[1];
			
			
			for(int k=0; k<provNodeListLen; k++)
			{
				Node propNode = dataSrcNodeList.item(k);
				if(propNode == null || propNode.getFirstChild() == null) continue;
				String propName = propNode.getNodeName();
				BaseLogger.log("3", null, null, "propName [" + propName + "]");
				
				// COLOR_FIELD_NAME names the item child whose text selects a colour from COLOR_MAP
				// in updateBgColor.
				if("COLOR_FIELD_NAME".equals(propName))
				{
					BaseLogger.log("3", null, null, "fieldName = " + fieldName);
					fieldName = propNode.getFirstChild().getNodeValue();
					BaseLogger.log("3", null, null, "fieldName = " + fieldName);
				}
				
				// Each element child of COLOR_MAP contributes one CODE to COLOR_VALUE pair. A
				// missing CODE or COLOR_VALUE stores an empty string, and a repeated code keeps
				// the last colour.
				if("COLOR_MAP".equals(propName))
				{
					NodeList colorMapNodeList = propNode.getChildNodes();
					BaseLogger.log("3", null, null, "colorMapNodeList length = " + colorMapNodeList.getLength());
					for(int l=0;l<(colorMapNodeList.getLength());l++)
					{
						BaseLogger.log("3", null, null, "l = " + l);
						Node colorField = colorMapNodeList.item(l);
						if(colorField.getNodeType() == Node.ELEMENT_NODE){
							String code = "";
							String color = "";
							String nodeName = colorField.getNodeName();
							BaseLogger.log("3", null, null, "nodeName = " + nodeName);
							NodeList colorAttrList = colorField.getChildNodes();
							BaseLogger.log("3", null, null, "colorAttrList.getLength() = " + colorAttrList.getLength());
							for ( int childCtr = 0; childCtr < colorAttrList.getLength(); childCtr++)
							{
								Node argChildNode = colorAttrList.item(childCtr);
								if(argChildNode!=null && argChildNode.getFirstChild()!=null && argChildNode.getNodeType()==Node.ELEMENT_NODE)
								{
									String argChildNodeName = argChildNode.getNodeName();
									if ("CODE".equalsIgnoreCase(argChildNodeName))
									{
										code = argChildNode.getFirstChild().getNodeValue();
									}
									if ("COLOR_VALUE".equalsIgnoreCase(argChildNodeName))
									{
										color = argChildNode.getFirstChild().getNodeValue();
									}
								}
							}
							colorCodeMap.put(code, color);
						}
					}
					BaseLogger.log("3", null, null, "colorCodeMap= "+  colorCodeMap);
				}
				
				if("BACKGROUND_COLOR".equals(propName))
				{
					bgColor = propNode.getFirstChild().getNodeValue();
				}
				if("JUNIOR_BACKGROUND_COLOR".equals(propName))
				{
					juniorBgColor = propNode.getFirstChild().getNodeValue();
					BaseLogger.log("3", null, null, "ClenderControlServlet :: callComponent :: juniorBgColor[" + juniorBgColor +"]");
				}
				if("COMP_TYPE".equals(propName))
				{
					compType = propNode.getFirstChild().getNodeValue();	// JB and Procedure
				}
				if("COMP_NAME".equals(propName))
				{
					compName = propNode.getFirstChild().getNodeValue();	// class name or procedure name
				}
				if("METHOD_NAME".equals(propName))
				{
					methodName = propNode.getFirstChild().getNodeValue();
				}
				// The continue here skips only the remaining checks for the ACTIVE node itself;
				// whether the component runs is decided after the loop from the stored active
				// value.
				if("ACTIVE".equals(propName))
				{
					active = propNode.getFirstChild().getNodeValue();
					BaseLogger.log("3", null, null, "active [" + active +"]");
					if(!"Y".equalsIgnoreCase(active))
					{
						BaseLogger.log("3", null, null, "Continue to next datasource as current is not active");
						continue;	// continue to next datasource
					}
				}
				
				BaseLogger.log("3", null, null, " compType ["+ compType +"] compName ["+ compName +"] methodName ["+ methodName +"] ");
				// Each element child becomes one positional argument. TYPE gives its class name,
				// and SRC decides where the value comes from: CONSTANT text, DATA from the request
				// XML, USER_INFO properties, SESSION attributes, a USER_ARGUMENTS where clause, or
				// an EMP_CODE marker.
				if("ARGUMENTS".equals(propName))
				{
					// arguments for the dynamically invoked method
					String objName = "";
					String colName = "";
					NodeList argsNodeList = propNode.getChildNodes();
					int argsLen = argsNodeList.getLength();
					BaseLogger.log("3", null, null, "argsLen==="+argsLen);
					boolean isEmpCodeNode = false;
					int indexOfToDAte = -1;
					int indexOfUserArgs = -1;
					for(int argsCtr=0; argsCtr < argsLen; argsCtr++)
					{
						Node argNode = argsNodeList.item(argsCtr);
						if(argNode.getNodeType()!=Node.ELEMENT_NODE)continue;
						// SRC and NAME are required on every argument element; a missing one
						// throws, and the call returns an empty result.
						String argSrc = argNode.getAttributes().getNamedItem("SRC").getNodeValue();
						String argName = argNode.getAttributes().getNamedItem("NAME").getNodeValue();
						BaseLogger.log("3", null, null, "argSrc ["+argSrc+"] argName ["+argName+"]");
						NodeList argsChildNodeList = argNode.getChildNodes();
						int argsChildsLen = argsChildNodeList.getLength();
						Object argValue = null;
						String argType = "";
						for ( int childCtr = 0; childCtr < argsChildsLen; childCtr++)
						{
							Node argChildNode = argsChildNodeList.item(childCtr);
							if(argChildNode!=null && argChildNode.getFirstChild()!=null)
							{
								String argChildNodeName = argChildNode.getNodeName();
								if ("TYPE".equals(argChildNodeName))
								{
									argType = argChildNode.getFirstChild().getNodeValue();
								}
								if ("CONSTANT".equalsIgnoreCase(argSrc) && "VALUE".equalsIgnoreCase(argChildNodeName))
								{
									argValue = argChildNode.getFirstChild().getNodeValue();
									// A constant named objName also sets the calendar object name
									// used in the validation XML and in the system event.
									if(argName.equalsIgnoreCase("objName"))
									{
										objName=(String)argValue;
									}
								}
								if("DATA".equalsIgnoreCase(argSrc))
								{
									argValue = getValueFromData(xmlData, argName);
								}
							}
						}
						if(!"CONSTANT".equals(argSrc))
						{
							if("USER_INFO".equalsIgnoreCase(argSrc))
							{
								argValue = userInfo.getPropValue(argName);
							}
							else if("SESSION".equalsIgnoreCase(argSrc))
							{
								// The position of toDate in the value list is remembered so it can
								// be rewritten once an EMP_CODE marker appears.
								if("toDate".equalsIgnoreCase(argName.trim()))
								{
									indexOfToDAte=argsValues.size();
								}
								argValue = session.getAttribute(argName);
							}
							else if("USER_ARGUMENTS".equalsIgnoreCase(argSrc))
							{
								indexOfUserArgs=argsValues.size();
								argValue = getUserArgsValues(dataSrcNode, dataSrcNodeId, session);
								BaseLogger.log("3", null, null, "=============="+"argValue=="+argValue);
								// colName is the where clause up to its first space, so (status =
								// 'P' gives (status. An empty clause, or one with no space, makes
								// substring throw.
								colName=argValue.toString().substring(0,argValue.toString().indexOf(" "));
							}
							else if("EMP_CODE".equalsIgnoreCase(argSrc))
							{
								isEmpCodeNode=true;
							}
						}

						BaseLogger.log("3", null, null, "Adding argType ["+argType+"] argValue ["+argValue+"] isEmpCodeNode ["+isEmpCodeNode+"]");
						// An argument is added unless it is the EMP_CODE marker, or a
						// USER_ARGUMENTS clause that comes after an EMP_CODE marker in this list.
						// With EMP_CODE listed first, the where clause is left out of the call.
						if(!"EMP_CODE".equalsIgnoreCase(argSrc) && !"USER_ARGUMENTS".equalsIgnoreCase(argSrc) || ("USER_ARGUMENTS".equalsIgnoreCase(argSrc) && !isEmpCodeNode))
						{
							argsTypes.add(argType);
							argsValues.add(argValue);
							BaseLogger.log("3", null, null, "argsValues.size() = " + argsValues.size());
						}
						
						// Once an EMP_CODE marker, a SESSION toDate and a USER_ARGUMENTS entry
						// have all been seen, the value at the toDate position becomes toDate, a
						// colon and colVal. For example, T with colVal Y gives T:Y.
						if(isEmpCodeNode && indexOfToDAte!=-1 && indexOfUserArgs!=-1)
						{
							String toDate=(String) argsValues.get(indexOfToDAte);
							BaseLogger.log("3", null, null, "#########toDate = "+toDate);
							argsValues.remove(indexOfToDAte);
							
							argsValues.add(indexOfToDAte, toDate+":"+colVal.trim()); 
						}
					}

					calObjName=objName;
					BaseLogger.log("3", null, null, "Replacing colName ["+colName+"]");
					// Parentheses are stripped so the column name can serve as an element name:
					// (status becomes status, and then STATUS in the XML below.
					columnName=colName.replaceAll("\\(", "").replaceAll("\\)", "");
					BaseLogger.log("3", null, null, "New colName ["+columnName+"]");

				}
				// Only the VALUE of a user argument whose NODE_ID contains _DS_UA after its first
				// character is kept, and a later match overwrites an earlier one. This sprsCodeFor
				// value feeds the recolouring choice after the call.
				if("USER_ARGUMENTS".equals(propName))
				{
					// Argument list
					NodeList argsNodeList = propNode.getChildNodes();
					int argsLen = argsNodeList.getLength();
					for(int argsCtr=0; argsCtr < argsLen; argsCtr++)
					{
						Node argNode = argsNodeList.item(argsCtr);
						if(argNode.getNodeType()!=Node.ELEMENT_NODE)continue;
						String nodeValue = argNode.getAttributes().getNamedItem("NODE_ID").getNodeValue();
						BaseLogger.log("3", null, null, "nodeValue["+nodeValue+"]");
						
						NodeList argsChildNodeList = argNode.getChildNodes();
						int argsChildsLen = argsChildNodeList.getLength();
						for ( int childCtr = 0; childCtr < argsChildsLen; childCtr++)
						{
							Node argChildNode = argsChildNodeList.item(childCtr);
							if(argChildNode!=null && argChildNode.getFirstChild()!=null)
							{
								String argChildNodeName = argChildNode.getNodeName();
								
								
								if((nodeValue.indexOf("_DS_UA") >0) && "VALUE".equalsIgnoreCase(argChildNodeName))
								{
									sprsCodeFor = argChildNode.getFirstChild().getNodeValue();
									BaseLogger.log("3", null, null, "sprsCodeFor [" + sprsCodeFor +"]");
								}
							}
						}
					}
					
				}
				// An unset DEFAULT_TRANS_MODE leaves defaultTransMode empty, and
				// setDefaultTransMode then writes that empty string into each item.
				if("DEFAULT_TRANS_MODE".equals(propName))
				{
					defaultTransMode = propNode.getFirstChild().getNodeValue();
				}

			}

			BaseLogger.log("3", null, null, "compType ["+compType+"] active ["+active+"]");
			// The component runs when ACTIVE is Y, or when the method is named anything other than
			// getData; an inactive source is therefore skipped only for getData, and a skipped
			// source returns an empty string.
			if("JB".equalsIgnoreCase(compType))
			{
				if("Y".equalsIgnoreCase(active) || !("getData".equals(methodName)) )
				{
					String loginEmpCode= userInfo.getEmpCode();
					// For GET_DATA, the pre_ds_validate event runs first on XML built from the
					// calendar object, the user-argument column and value, and the login's
					// employee code. Any non-empty result is returned in place of the data, so a
					// validation message reaches the caller without the component being invoked.
					if(action.equalsIgnoreCase("GET_DATA")){
					BaseLogger.log("3", null, null, "loginEmpCode in CalenderControlServlet["+loginEmpCode+"]");
					BaseLogger.log("3", null, null, "compName ["+compName+"]");
					BaseLogger.log("3", null, null, "methodName ["+methodName+"]");
					BaseLogger.log("3", null, null, "argsTypes ["+argsTypes+"]");
					BaseLogger.log("3", null, null, "argsValues ["+argsValues+"]");
					
					// Both strings carry a single detail row holding the user-argument column and
					// the employee code. For example, column STATUS with colVal Y yields a STATUS
					// element with Y next to an emp_code element with the user's code.
					String transDomString = "<?xml version='1.0' encoding='utf-8'?><Root><header><objName><![CDATA["+calObjName+"]]></objName><pageContext><![CDATA[2]]></pageContext><objContext><![CDATA[1]]></objContext><editFlag><![CDATA[E]]></editFlag><focusedColumn><![CDATA[emp_code]]></focusedColumn><elementName><![CDATA[]]></elementName><keyValue><![CDATA[]]></keyValue><taxKeyValue><![CDATA[]]></taxKeyValue><saveLevel><![CDATA[0]]></saveLevel><forcedSave><![CDATA[]]></forcedSave><taxInFocus><![CDATA[false]]></taxInFocus></header><Detail id ='1'><"+columnName.toUpperCase()+"><![CDATA["+colVal.trim()+"]]></"+columnName.toUpperCase()+"><emp_code><![CDATA["+checkNull(getEmpCode(userInfo.getLoginCode(),userInfo).trim())+"]]></emp_code></Detail></Root>";
					String detailDomString = "<?xml version='1.0' encoding='UTF-8'?><DocumentRoot><description>Datawindow Root</description><group0><description>Group0 description</description><Header0><description>Header0 members</description><Detail1 id='2' dbID='' domID='1' objName='"+calObjName+"' objContext='1'><attribute pkNames='' status='O' updateFlag='N' selected='N'/><"+columnName.toUpperCase()+"><![CDATA["+colVal.trim()+"]]></"+columnName.toUpperCase()+"><emp_code><![CDATA["+checkNull(getEmpCode(userInfo.getLoginCode(),userInfo).trim())+"]]></emp_code></Detail1></Header0></group0></DocumentRoot>";
					
					BaseLogger.log("3", null, null, "transDomString ["+transDomString+"]");
					BaseLogger.log("3", null, null, "detailDomString ["+detailDomString+"]");

					// The extra parameters are name=value pairs joined with ~~, starting
					// loginCode=..., then loginEmpCode=..., and ending with charEnc.
					StringBuffer xtraParamsBuff = new StringBuffer();
					String XTRA_PARAMS_SEPARATOR = "~~";
					xtraParamsBuff.append("loginCode=" + userInfo.getLoginCode());
					xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR + "loginEmpCode=" + userInfo.getEmpCode());
					xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR + "loginSiteCode=" + userInfo.getSiteCode());
					xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR + "entityCode=" + userInfo.getEntityCode());
					xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR + "profileId=" + userInfo.getProfileId());
					xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR + "userType=" + userInfo.getUserType());
					xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR + "runMode=I");
					xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR + "user_lang=" + userInfo.getUserLanguage());
					xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR + "user_country=" + userInfo.getUserCountry());
					xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR + "charEnc=" + userInfo.getCharEnc());
													
					String result = executeSystemEvent(calObjName, "pre_ds_validate",transDomString,detailDomString, xtraParamsBuff.toString(), session, null, userInfo, null);
					BaseLogger.log("3", null, null, "executeSystemEvent result ["+result+"]");
					if(result != null && result.length() > 0 )
					{
						return result;
					}
					
					}
					// update bgColor in retDataStr after this call
					retDataStr = invokeJB(compName, methodName, argsTypes, argsValues);
					
					BaseLogger.log("3", null, null, "retDataStr befor call updateBgColor ["+retDataStr+"]");
					
					// A null from invokeJB makes indexOf throw here, and the caught exception
					// hands null back to the caller.
					int errorCheckIndex = retDataStr.indexOf("<Errors>");
					BaseLogger.log("3", null, null, " errorCheckIndex["+errorCheckIndex+"]");
					// Every branch below calls updateBgColor the same way, so recolouring is
					// skipped only when sprsCodeFor is non-blank and the component returned
					// exactly false.
					if ( errorCheckIndex < 0 )
					{
								if(sprsCodeFor!=null &&  sprsCodeFor.trim().length() != 0  && !sprsCodeFor.equals(""))
								{
									if( !retDataStr.equals("false") && ( loginEmpCode.trim().equals(sprsCodeFor.trim())))
									{
										retDataStr = updateBgColor(retDataStr,bgColor,fieldName,colorCodeMap);						   
									}
									else if( !retDataStr.equals("false") && !(loginEmpCode.trim().equals(sprsCodeFor.trim())))
									{
										retDataStr = updateBgColor(retDataStr,bgColor,fieldName,colorCodeMap);						   
									}
								}
								else 
								{
									retDataStr = updateBgColor(retDataStr,bgColor,fieldName,colorCodeMap);						   
							
								}
							BaseLogger.log("3", null, null, " retDataStr after updateBgColor ["+retDataStr+"]");
							
							// defaultTransMode is stamped only into results that already carry
							// that element, and only into children that have text.
							if(retDataStr!=null && retDataStr.indexOf("<defaultTransMode>") != -1)
							{
								retDataStr = setDefaultTransMode(retDataStr, defaultTransMode);		
							}
					}
				}
				else
				{
					return "";
				}
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		BaseLogger.log("2", null, null, "callComponent retDataStr ["+retDataStr+"]");
		return retDataStr;
	}






	/**
	 * This method is used to update background Color in XML
	 * if argument eligible node is be there in Data Provider
	 * and data string given through Planner
	 * @param dataStr
	 * @param bgColor
	 * @return BackGround Color Updated xml String
	 */
	public String updateBgColor(String dataStr, String bgColor,String fieldName,Map<String, String> colorCodeMap)
	{
		String retDataStr = "";
		BaseLogger.log("2", null, null, " CalenderControlServlet:: updateBgColor :: fieldName["+fieldName+"]");
		try
		{
			// bgColor is compared by reference. When no BACKGROUND_COLOR was read, it is still the
			// empty literal set in callComponent, and the data is returned unparsed.
			if(bgColor!="")
			{
			// parse string to dom

				Document retDataDom = parseString(dataStr);
				NodeList retNodeList = retDataDom.getElementsByTagName("item");
				int nodeListLen = retNodeList.getLength();
				BaseLogger.log("3", null, null, "nodeListLen["+nodeListLen+"]");
				for(int ctr=0;ctr < nodeListLen; ctr++)
				{
					Node currNode = retNodeList.item(ctr);
					if(currNode != null && currNode.getNodeType() == Node.ELEMENT_NODE)
					{
						NodeList currChildNodeList = currNode.getChildNodes();
						int noOfChildNodes=currChildNodeList.getLength();
						BaseLogger.log("3", null, null, "noOfChildNodes["+noOfChildNodes+"]");
						String code = null;
						// The code is the text of the item's child named fieldName, taking the
						// last one if there are several. It stays null when there is none, which
						// leads to the default colour below.
						for(int childCtr=0;childCtr<noOfChildNodes;childCtr++)
						{
							Node currBgColorChildNode = currChildNodeList.item(childCtr);
							if(currBgColorChildNode != null && fieldName!=null && fieldName.equalsIgnoreCase(currBgColorChildNode.getNodeName()))
							{
								code = currBgColorChildNode.getFirstChild().getNodeValue();
								BaseLogger.log("3", null, null, "code["+code+"]");

							}
						}
						for(int childCtr=0;childCtr<noOfChildNodes;childCtr++)
						{
							Node currBgColorChildNode = currChildNodeList.item(childCtr);

							if(currNode != null && currNode.getNodeType() == Node.ELEMENT_NODE )
							{
								if(currBgColorChildNode != null && "bgColor".equalsIgnoreCase(currBgColorChildNode.getNodeName()))
								{
									// Each bgColor child gets the colour mapped to the code, or
									// the default bgColor when the code is unmapped or maps to an
									// empty string. For example, a map of P to red turns an item
									// with code P red and gives every other item bgColor.
									String color="";
									if(colorCodeMap!=null){
										color = colorCodeMap.get(code);
										
									}
									if(color==null || "".equalsIgnoreCase(color))
									{
										color = bgColor;
									}
									
									BaseLogger.log("3", null, null, "colorCodeMap bgColor 2 = "+color);
									String currBgColorChildNodeValue = "";
									 if(color!= null || !"".equalsIgnoreCase(color))
									{
										 BaseLogger.log("3", null, null, "color"+color+"]");
										currBgColorChildNode.getFirstChild().setNodeValue(color);
										currBgColorChildNodeValue = currBgColorChildNode.getFirstChild().getNodeValue();
										BaseLogger.log("3", null, null, "currBgColorChildNodeValue["+currBgColorChildNodeValue+"]");
									}
								}
							}
						}
					}
				}
				// The whole document is serialised, so the result keeps its root element but loses
				// the XML declaration.
				retDataStr=serializeDom(retDataDom);

				return retDataStr;
			}
			else
			{
				retDataStr = dataStr;
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return retDataStr;
	}
	/**
	 * Builds an SQL where clause from the element with ID dataSrcNodeId_UA. Each child argument
	 * contributes DB_NAME, EXPR and a quoted value taken from the session's userArg string, but
	 * only when userArg mentions the argument's NODE_ID. Returns an empty string when the element
	 * is missing or nothing matched.
	 */
	public String getUserArgsValues(Node dataNode, String dataSrcNodeId, HttpSession session)
	{
		BaseLogger.log("2", null, null, "DataProvAdminBean : getUserArgsValues  Called ...");
		StringBuffer userArgsBuff = new StringBuffer("");
		try
		{
			Node usrArgsNode = dataNode.getOwnerDocument().getElementById(dataSrcNodeId.trim() + "_UA");
			if(usrArgsNode != null)
			{
				BaseLogger.log("3", null, null, " userArgs "+ serializeDom(usrArgsNode) );
				NodeList usrArgsChildList = usrArgsNode.getChildNodes();
				int usrArgsChildLen = usrArgsChildList.getLength();
				BaseLogger.log("3", null, null, "usrArgsChildLen ["+usrArgsChildLen+"]");
				for(int argsCtr=0; argsCtr < usrArgsChildLen; argsCtr++)
				{
					Node argNode =  usrArgsChildList.item(argsCtr);

					if(argNode.getNodeType()!=Node.ELEMENT_NODE)continue;
					// DB_NAME, EXPR, DB_TYPE and NODE_ID are required attributes; a missing one
					// throws, and the clause built so far is returned.
					String argName = argNode.getAttributes().getNamedItem("DB_NAME").getNodeValue();
					String expr = argNode.getAttributes().getNamedItem("EXPR").getNodeValue();
					String dbType = argNode.getAttributes().getNamedItem("DB_TYPE").getNodeValue();
					String nodeId = argNode.getAttributes().getNamedItem("NODE_ID").getNodeValue();
					String operator = null;
					if(argNode.getAttributes().getNamedItem("OPERATOR") != null)
					{
						operator = argNode.getAttributes().getNamedItem("OPERATOR").getNodeValue();
					}
					NodeList argNodeChildList = argNode.getChildNodes(); // VALUE and DISPLAY_VALUE children
					int argNodeChildLen = argNodeChildList.getLength();
					String args = session.getAttribute("userArg").toString().trim();
					boolean isOperatorFound = false;
					
					for(int l=0; l< argNodeChildLen; l++)
					{
						Node childUsrArgsNode = argNodeChildList.item(l);
						// Only VALUE children count, and only when the userArg string contains the
						// NODE_ID anywhere. The actual value is still read from the userArg text
						// below, not from the VALUE element's text.
						if(childUsrArgsNode.getNodeType() != Node.ELEMENT_NODE || !("VALUE".equalsIgnoreCase(childUsrArgsNode.getNodeName())) ||(!args.contains(nodeId))) continue;
						// Without an OPERATOR attribute, clauses are joined by AND. With one, the
						// text so far is opened with a parenthesis that is closed after this
						// clause: a = 'x' followed by b = 'y' with OPERATOR OR gives (a = 'x'  OR
						// b = 'y' ).
						if(userArgsBuff.length() > 0)
						{
							if(operator == null)
							{
								operator = " AND ";
							}
							else
							{
								isOperatorFound = true;
								String condition = userArgsBuff.toString();
								userArgsBuff = null;
								userArgsBuff = new StringBuffer("(" + condition);
							}
							userArgsBuff.append(" " +( operator ) + " ");
						}
						if(expr.equalsIgnoreCase("in"))
						{
							userArgsBuff.append(  argName +" "+( expr) +"("  );
						}
						else
						{
							userArgsBuff.append(   argName +" "+ expr );
						}
						
						String val = "";
							if(childUsrArgsNode.getFirstChild() != null)
							{
								BaseLogger.log("3", null, null, "args===["+args+"]");
								// The value is the text after NODE_ID= up to the next ~, so
								// userArg status=P~x=1 with NODE_ID status gives P. A NODE_ID that
								// appears in userArg without = after it throws here.
								String[] argsArr = args.split(nodeId+"=");  //authorized=N, processed=P
								String[] argsNameArr = argsArr[1].split("~");
								val = argsNameArr[0];
								BaseLogger.log("3", null, null, "====args value for Node [" + nodeId + "] ["+ val +"]");
							}
							// checking for data types.
							if("VARCHAR".equalsIgnoreCase(dbType) || "CHAR".equalsIgnoreCase(dbType) || "DATE".equalsIgnoreCase(dbType))
							{
								// escape single quotes inside the SQL literal
								val = val.replace("'", "''");
								// For IN, a comma list is quoted item by item and the trailing
								// comma removed, so A,B becomes 'A','B') once the closing
								// parenthesis is added. LIKE wraps the value in % on both sides,
								// and any other operator quotes it once.
								if(expr.equalsIgnoreCase("in"))
								{
									final StringTokenizer st = new StringTokenizer(val,",");
									if(val.indexOf(",")!=-1)
									{
										val="";
										while (st.hasMoreTokens())
										{
											val = val+ "'"+st.nextToken()+"',";
										}
									}
									else
									{
										val="'"+val+"'";
									}
									val = val.endsWith(",") ? val.substring(0,(val.trim().length()-1)): val;
									userArgsBuff.append(val+")");
								}
								else if(expr.equalsIgnoreCase("like"))
								{
									userArgsBuff.append(" '%"+val+ "%' ");
								}
								else
								{
									userArgsBuff.append(" '"+val + "' ");
								}
							}
							else
							{
								// a number goes in as a quoted literal too (its column converts it), never as SQL text
								val = "'" + val.replace("'", "''") + "'";
								// For IN, quoting the whole list and turning each comma into ','
								// quotes every item, so 1,2 becomes '1','2').
								userArgsBuff.append(expr.equalsIgnoreCase("in") ? val.replace(",", "','") + ")" : " " + val + " ");
							}
						if(isOperatorFound)// i.e if there is more than one argument.
						{
							isOperatorFound = false;
							userArgsBuff.append(")");
						}
					}

				}
			}
			else
			{
				BaseLogger.log("3", null, null, " USER_ARGUMENTS node not found.");
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return userArgsBuff.toString();
	}

	/**
	 * Returns the actions allowed for the object, profile and user level, then _SEP_, then link
	 * information for form 1. A failure in either call is printed, and whatever was appended
	 * before it is returned.
	 */
	private String getActionStr(UserInfoBean useriInfo, String calObjName)
	{
		String actionStr = "";
		StringBuffer str = new StringBuffer();
		try
		{
			DBAccessEJB dbAccess = new DBAccessEJB();
			actionStr = dbAccess.getAllActionsString(calObjName, useriInfo.getProfileId(), useriInfo.getUserLevel(), useriInfo.getTransDB());
			str.append(actionStr).append("_SEP_");
			String formNo="1";
 // below is for Link controller call
			LinkControllerEJB linkControllerEJB = new LinkControllerEJB();
			String linkInfoStr=  linkControllerEJB.getLinkInfo(calObjName,formNo, useriInfo.getLoginCode(), useriInfo);
			str.append(linkInfoStr);
			dbAccess = null;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		BaseLogger.log("2", useriInfo, null, "GWTCAL String ::" + str.toString());
		return str.toString();
	}

	/**
	 * Sets the text of every item's defaultTransMode child to the configured mode, adding an XML
	 * declaration first when the string has none. A parse failure makes the method return an empty
	 * string.
	 */
	private String setDefaultTransMode(String dataStr, String defaultTransMode)
	{
		String retDataStr = "";
		BaseLogger.log("2", null, null, " CalenderControlServlet:: setDefaultTransMode :: defaultTransMode[" + defaultTransMode +"]");
		try
		{
			// parse string to dom
			if(dataStr.indexOf("<?xml") == -1){
				dataStr = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>" + dataStr;
			}
			Document retDataDom = parseString(dataStr);
			NodeList retNodeList = retDataDom.getElementsByTagName("item");
			int nodeListLen = retNodeList.getLength();
			BaseLogger.log("3", null, null, "nodeListLen["+nodeListLen+"]");
			for(int ctr=0;ctr < nodeListLen; ctr++)
			{
				Node currNode = retNodeList.item(ctr);
				
				if (currNode != null && currNode.getNodeType()==Node.ELEMENT_NODE)
				{
					NodeList currChildNodeList = currNode.getChildNodes();
					int noOfChildNodes=currChildNodeList.getLength();
					BaseLogger.log("3", null, null, "noOfChildNodes["+noOfChildNodes+"]");
					
					for(int	childCtr=0; childCtr<noOfChildNodes; childCtr++)
					{
						Node currDefaultTransModeNode = currChildNodeList.item(childCtr);
						
						if(currDefaultTransModeNode != null && "defaultTransMode".equalsIgnoreCase(currDefaultTransModeNode.getNodeName()) && currDefaultTransModeNode.getFirstChild() != null)
						{
							currDefaultTransModeNode.getFirstChild().setNodeValue(defaultTransMode);
							BaseLogger.log("3", null, null, "currDefaultTransModeNode Value" + currDefaultTransModeNode.getFirstChild().getNodeValue());
						}
						
					}
				}
			}

			retDataStr=serializeDom(retDataDom);
			return retDataStr;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return retDataStr;

	}
	
	
	/**
	 * Performs the same seeding and refresh of the user copy as doPost, for an explicit user, and
	 * returns the parsed document or null on any failure. Parsing goes through
	 * E12GenericUtility.parseString rather than this class's parseString.
	 */
	public Document getDataProviderDoc(String user, String calObjName, String dpSuffix)
	{
		Document dataProvider = null;
		E12GenericUtility e12GenericUtility=new E12GenericUtility();
		try
		{
			String filePath = pathInside(CommonConstants.JBOSSHOME + File.separator+"resource", CommonConstants.JBOSSHOME + File.separator+"resource"+File.separator+user+File.separator);
			String fileName = pathInside(filePath, filePath  + calObjName+ dpSuffix);
			BaseLogger.log("3", null, null, "fileName ["+fileName+"]");
			File dataProviderFile = new File(fileName);
			if(!dataProviderFile.exists())
			{
				if(!(new File(CommonConstants.JBOSSHOME +File.separator+"resource")).exists())
				{
					new File(CommonConstants.JBOSSHOME +File.separator+"resource").mkdir();
				}
				if(!(new File(CommonConstants.JBOSSHOME +File.separator+"resource"+File.separator+user)).exists())
				{
					new File(CommonConstants.JBOSSHOME +File.separator+"resource"+File.separator+user).mkdir();
				}
				BaseLogger.log("3", null, null, "User Specific Data Provider Doesn't exists for the user ["+user+"] ");
				String inpFile = pathInside(CommonConstants.JBOSSHOME + File.separator+"setting", CommonConstants.JBOSSHOME + File.separator+"setting"+File.separator+calObjName+dpSuffix);
				dataProviderFile = new File(inpFile);

				if(!dataProviderFile.exists())
				{
					throw new Exception("Data Provider File Not Found");
				}
				copyFile(inpFile, fileName);
			}
			else
			{
		        //Compare two files and update
				String inpFile = pathInside(CommonConstants.JBOSSHOME + File.separator+"setting", CommonConstants.JBOSSHOME + File.separator+"setting"+File.separator+calObjName+dpSuffix);
				if(e12GenericUtility.compareFiles(inpFile, fileName)){
					BaseLogger.log("3", null, null, "Replacing files");
					copyFile(inpFile, fileName);

				}
			}
			FileInputStream fMainIn = new FileInputStream(dataProviderFile);
			BufferedReader bfr = new BufferedReader(new InputStreamReader(fMainIn) );
			String outTempStr = null;
			StringBuffer fileContent = new StringBuffer();
			while ( ( outTempStr = bfr.readLine()) != null )
			{
				fileContent.append(outTempStr);
			}

			dataProvider = new E12GenericUtility().parseString(fileContent.toString());
			return dataProvider;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return dataProvider;
	}
	
	
	/**
	 * Copies one byte at a time, truncating any existing target; IOExceptions are printed and
	 * rethrown to the caller.
	 */
	private void copyFile(String from, String to)throws Exception
	{
		try
		{
			FileInputStream fin = new FileInputStream(from);
			FileOutputStream fos = new FileOutputStream(to);
			if ( fin != null )
			{
				int i = -1;
				while( ( i = fin.read() ) != -1 )
				{
					fos.write(i);
				}
			}
			fin.close();
			fos.flush();
			fos.close();
		}
		catch (IOException exception) 
		{
			exception.printStackTrace();
			throw exception;
		}
	}
	/**
	 * Lists each DATA_PROVIDER element's DISPLAY_NAME in document order. An element without that
	 * attribute stops the loop, and the names gathered so far are returned.
	 */
	public ArrayList getDataProvidersDispName(Document dataProvider)
	{
		ArrayList dataProvdrArrList = new ArrayList();
		try
		{
			NodeList dataProviderNodeList = dataProvider.getElementsByTagName("DATA_PROVIDER");
			int dataProviderLen = dataProviderNodeList.getLength();
			String dpName = null;
			for(int ctr=0; ctr<dataProviderLen; ctr++)
			{
				dpName = dataProviderNodeList.item(ctr).getAttributes().getNamedItem("DISPLAY_NAME").getNodeValue();
				dataProvdrArrList.add(dpName);
			}
			return dataProvdrArrList;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return dataProvdrArrList;
	}
	/**
	 * Same as getDataProvidersDispName but for PROVIDER_ID, so the two lists line up by position
	 * when every element carries both attributes.
	 */
	public ArrayList getDataProvidersId(Document dataProvider)
	{
		ArrayList dataProvdrArrList = new ArrayList();
		try
		{
			NodeList dataProviderNodeList = dataProvider.getElementsByTagName("DATA_PROVIDER");
			int dataProviderLen = dataProviderNodeList.getLength();
			String dpName = null;
			for(int ctr=0; ctr<dataProviderLen; ctr++)
			{
				dpName = dataProviderNodeList.item(ctr).getAttributes().getNamedItem("PROVIDER_ID").getNodeValue();
				dataProvdrArrList.add(dpName);
			}
			return dataProvdrArrList;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return dataProvdrArrList;
	}
	/**
	 * Returns the text of the first element with this tag name, or an empty string when there is
	 * no such element or it has no child.
	 */
	public String getNodeValue(Document dataProvider, String nodeName)
	{
		String defaultAddDP = "";
		try
		{
			NodeList defaultAddNodeList = dataProvider.getElementsByTagName(nodeName);
			if(defaultAddNodeList != null)
			{
				Node defaultAddNode = defaultAddNodeList.item(0);
				if(defaultAddNode != null)
				{
					if(defaultAddNode.getFirstChild() !=  null)
					{
						defaultAddDP = defaultAddNode.getFirstChild().getNodeValue();
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return defaultAddDP;
	}
	/**
	 * Applies request-style parameters to the user's provider file. Each key is an element ID, and
	 * its first value replaces that element's text and the VALUE children of a matching element.
	 * The document is then written back with its DTD header, and success is sent.
	 */
	public void updateNodeValue(Map paramMap, String user, String calObjName, HttpServletResponse response, String dpSuffix)
	{
		try
		{
			BaseLogger.log("3", null, null, "paramMap ["+paramMap+"]");
			Document dataProvider = getDataProviderDoc(user, calObjName, dpSuffix);	
			Set s = paramMap.entrySet();
			Iterator iter = s.iterator();
			int noOfValueTag = 0;
			
			while(iter.hasNext())
			{	
				// Values are String arrays, as in a servlet parameter map, and only the first
				// entry of each is used.
				Map.Entry<String,String[]> entry = (Map.Entry)iter.next();
				String key = entry.getKey();
				BaseLogger.log("3", null, null, "key["+key+"]");

				String[] value = entry.getValue();
				BaseLogger.log("3", null, null, "value["+value[0]+"]");
			
				if(dataProvider.getElementById(key)!=null && dataProvider.getElementById(key).getFirstChild()!=null)
				{
					dataProvider.getElementById(key).getFirstChild().setNodeValue(value[0]);
					// noOfValueTag counts VALUE updates across all keys, so the n-th update goes
					// to the n-th element with this tag name. For example, two keys on
					// USER_ARGUMENT elements set VALUE in the first and then the second such
					// element, in the map's iteration order.
					NodeList sprsCodeNodeList = dataProvider.getElementsByTagName(dataProvider.getElementById(key).getTagName());
					Node currItemNode = sprsCodeNodeList.item(noOfValueTag);
					if(currItemNode != null && currItemNode.getChildNodes() != null)
					{
						NodeList childNodeList = currItemNode.getChildNodes();

						for(int i=0; i< childNodeList.getLength(); i++)
						{
							Node currChildNode = childNodeList.item(i);
							if(currChildNode != null && currChildNode.getNodeType() == Node.ELEMENT_NODE && currChildNode.getFirstChild() != null)
							{
								String childNodeNameStr = currChildNode.getNodeName();
								if("VALUE".equals(childNodeNameStr))
								{
									currChildNode.getFirstChild().setNodeValue(value[0]);
									noOfValueTag += 1;
									BaseLogger.log("3", null, null, "DataprovAdminBean ::updateNodeValue ::nodeValueStr["+currChildNode.getFirstChild().getNodeValue()+"]");
								}
							}
						}
					}
				}
			}// end of while

			String fileName =  CommonConstants.JBOSSHOME +File.separator+"resource"+File.separator+user+File.separator+calObjName+dpSuffix;
			fileName = pathInside(CommonConstants.JBOSSHOME +File.separator+"resource"+File.separator+user, fileName);
			BaseLogger.log("3", null, null, " fileName ["+fileName+"]");
			// serializeDom writes no declaration and no doctype, so this header restores both. Its
			// ATTLIST lines keep NODE_ID typed as ID, which getElementById relies on the next time
			// the file is loaded.
			String headerInfo = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
			"<!DOCTYPE DATA_PROVIDERS ["+
			"\t<!ATTLIST ACTIVE NODE_ID ID #REQUIRED>"+
			"\t<!ATTLIST ARGUMENTS NODE_ID ID #REQUIRED>"+
			"\t<!ATTLIST USER_ARGUMENTS NODE_ID ID #REQUIRED>"+
			"\t<!ATTLIST USER_ARGUMENT NODE_ID ID #REQUIRED>"+
			"\t<!ATTLIST CHANGE_HANDLER NODE_ID ID #REQUIRED>"+
			"]>";
			byte[] buffer = (headerInfo + serializeDom(dataProvider)).getBytes();

			int bytes = buffer.length;
			FileOutputStream fos = new FileOutputStream(fileName);
			fos.write(buffer, 0, bytes);
			fos.flush();
			fos.close();
			fos = null;
			String output = "success";
			byte[] responseStrByte = output.toString().getBytes();
			// The body is the single word success, written after the file is saved. Any failure
			// before this point is only printed, and the client then gets no body.
			response.setBufferSize(responseStrByte.length);
			ServletOutputStream outputStream = response.getOutputStream();
			outputStream.write(output.getBytes());

			outputStream.flush();
			outputStream.close();
			return;
			
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	

	/**
	 * Returns the BROW_DATA_DEF entry of the object's detail map, or null when the entry is absent
	 * or the lookup fails; doPost turns null into an empty response.
	 */
	private String getBrowDataDef(String calObjName,UserInfoBean userInfo)
	{
		String browDataDef = "";
		try
		{
			DBAccessEJB dbAccess = new DBAccessEJB();
			HashMap objDetMap = dbAccess.getObjDetailMap(calObjName, userInfo);
			browDataDef = (String) objDetMap.get("BROW_DATA_DEF");
			dbAccess = null;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		BaseLogger.log("2", userInfo, null, "browDataDef ::" + browDataDef);
		return browDataDef;
	}
	/**
	 * Maps null to the empty string and returns any other value unchanged.
	 */
	private String checkNull(String input)
	{
		if(input == null) input = "";
		return input;
	}
	/**
	 * Guards file access by comparing canonical forms: the path is returned unchanged when it
	 * resolves to baseDir or somewhere below it, and an IOException is thrown otherwise. Adding
	 * the separator to the prefix means a sibling such as resource/u10 is not accepted for the
	 * base resource/u1.
	 */
	private static String pathInside(String baseDir, String path) throws IOException
	{
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		if(!target.equals(base) && !target.startsWith(basePrefix))
		{
			throw new IOException("Invalid file path [" + path + "]");
		}
		return path;
	}
	 /**
	  * Logs the event as Pending, runs it through EventManagerEJB, and updates the log to Success
	  * or Exception. The overload taking userInfo is chosen when transDB is non-blank and not the
	  * text null. Errors are rethrown as ITMException, and the event manager is removed in the
	  * finally block.
	  */
	 private String executeSystemEvent (String objName,String eventCode,String transDomString, String detailDomString,String xtraParams,HttpSession sess,String domId,UserInfoBean userInfo,String editorId) throws ITMException
	 {
		String retStr = "";
		UserEventLogEJB userEventLogEJB = new UserEventLogEJB();
		Date startTime = new Date();
		EventManagerEJB eventManager = null;
		try
		{
			getInitialContext();
			
			// An empty editorId is replaced by the current time in milliseconds; null, as passed
			// by callComponent, is kept.
			if("".equals(editorId))
				editorId = ""+new java.util.Date().getTime();
			
			userEventLogEJB.setEventLog(userInfo.getLoginCode(),objName,userInfo.getSesstionId(),editorId,"EDIT",eventCode,startTime, null,"domId:["+domId+"]","Not Applicable","Pending","SA","");
			eventManager = new EventManagerEJB();
			String transDB = userInfo.getTransDB();
			if(transDB != null && !"null".equalsIgnoreCase(transDB.trim()) && transDB.trim().length() > 0)
			{
				retStr = eventManager.executeSystemEvent(objName,eventCode,transDomString,transDomString,detailDomString,xtraParams,domId,userInfo);
				
			}
			else	
			{
				retStr = eventManager.executeSystemEvent(objName,eventCode,transDomString,transDomString,detailDomString,xtraParams,domId);
			}
			if (userEventLogEJB!=null  && userInfo!=null)
			{
				userEventLogEJB.updateEventLog(userInfo.getLoginCode(),objName,userInfo.getSesstionId(),editorId,"EDIT",eventCode,startTime,new Date(),"domId:["+domId+"]","Not Applicable","Success","SA","");
			}
			else
			{
				BaseLogger.log("3", userInfo, null," ============ User info is null then never create event log in ITMProcessServlert.java file");
			}
		}
		catch(ITMException itme)
		{
			userEventLogEJB.updateEventLog(userInfo.getLoginCode(),objName,userInfo.getSesstionId(),editorId,"EDIT",eventCode,startTime,new Date(),"domId:["+domId+"]","Not Applicable","Exception","SA",itme.getMessage());
			BaseLogger.log("0", userInfo, null, "ITMException :ITMProcessServlet :executeSystemEvent :==>");
			throw itme;
		}
		catch(Exception e)
		{
			ITMException ie = new ITMException(e); 
			userEventLogEJB.updateEventLog(userInfo.getLoginCode(),objName,userInfo.getSesstionId(),editorId,"EDIT",eventCode,startTime,new Date(),"domId:["+domId+"]","Not Applicable","Exception","SA",ie.getMessage());
			BaseLogger.log("0", userInfo, null, "Exception :ITMProcessServlet :executeSystemEvent :==>");
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				if(eventManager != null)
				{
					eventManager.remove();
					eventManager = null;
				}
			}
			catch(Exception e)
			{
				throw new ITMException(e);
			}
		}
		return retStr;
	}
	 /**
	  * Builds a JNDI context from AppConnectParm's properties, wrapping any failure other than an
	  * ITMException in an ITMException.
	  */
	 private InitialContext getInitialContext()
		 throws ITMException
		{
			InitialContext ctx = null;
			try
			{
				AppConnectParm appConnect = new AppConnectParm();
				 ctx = new InitialContext(appConnect.getProperty());
				return ctx;
			}
			catch(ITMException itme)
			{
				BaseLogger.log("0", null, null, "ITMException :CalenderControlServlet :getInitialContext :==>");
				throw itme;
			}
			catch(Exception e)
			{
				BaseLogger.log("0", null, null, "Exception :CalenderControlServlet :getInitialContext :==>");
				throw new ITMException(e);
			}
		}

	 
/**
 * This function is used to write generated xml data into the file
 * This is to avoid large data to be supplied as a parameter to RIA
 * 
 * @param objName
 * @param retDataStr
 * @param sessionId
 * @return
 */
	private String writeDataInXMLFile(String objName,String retDataStr, String sessionId)
	{
		try
		{
    		// A null or false result is returned untouched. Otherwise the data is first sorted
    		// through CALENDAR_DATA_SORT.xsl, and the transformed file's content replaces
    		// retDataStr.
    		if(retDataStr != null && !retDataStr.equals("false"))
    		{
				ValidateXMLInput vxi = new ValidateXMLInput();
				String outputFileName = vxi.validate("CALENDAR_DATA_SORT.xsl", retDataStr, "Output", ".html");
				FileInputStream fis = new FileInputStream(outputFileName);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int i = -1;
				while( ( i = fis.read() ) != -1 )
				{
					baos.write(i);
				}
				retDataStr = baos.toString();
				
				BaseLogger.log("0", null, null, "Transforming Data after sorting......"+retDataStr);
				String url ="/ibase/";
				// Only results containing item are cached. The sorted XML is written to
				// session_cache, then the session id folder, as objName(n).xml with n from 1 to
				// 1000000000, and a new item holding its URL is appended to the root.
				if(retDataStr.contains("item")){

			      try{
						BaseLogger.log("3", null, null,"\n\n TransDataProviderBean : RIA_HDR_DATA_XMLFILE\n\n[" + CommonConstants.RIA_HDR_DATA_XMLFILE+"]");

						int randNo=(int)(Math.random()*1000000000)+1;
			    		String dir = CommonConstants.RIA_HDR_DATA_XMLFILE+File.separator+"session_cache"+File.separator+sessionId;
			    		File file = new File(dir);
			    		if(!file.exists())
			    		{
			    			BaseLogger.log("3", null, null," created directory---"+ file.mkdirs());
			    		}
						// objName is checked to keep the file inside the session folder. A name
						// such as ../x raises an IOException that the inner catch prints, and the
						// sorted data is returned without a file_path item.
						dir=pathInside(dir, dir+File.separator+objName+"("+randNo+").xml");

						File xmlFile = new File(dir);
			    		FileWriter fileWriter = new FileWriter(xmlFile);
			    		fileWriter.write(retDataStr);
			    		fileWriter.flush();
			    		fileWriter.close();

			    		// The URL is /ibase/ plus the part of the path after ibase.war and its
			    		// separator, with backslashes turned into slashes;
			    		// C:\app\ibase.war\c\s\O(5).xml gives /ibase/c/s/O(5).xml. The URL is
			    		// meaningful only when the cache folder lies under an ibase.war directory.
			    		url += dir.substring(dir.indexOf("ibase.war")+"ibase.war".length()+1, dir.length());
			    		if(url.contains("\\"))
			    		{
			    			url= url.replace('\\','/');
			    		}
			    		BaseLogger.log("3", null, null,"url====>"+url);
			    		
			    		E12GenericUtility e12GenericUtility=new E12GenericUtility();
			    		Document doc = e12GenericUtility.parseString(retDataStr);
			    		if(doc!=null)
			    		{
			    			NodeList rootNode = doc.getElementsByTagName("root");
			    			if(rootNode!=null)
			    			{
			    				Element newItem = doc.createElement("item");
			    				// insertBefore with a null reference node appends, so the
			    				// file_path item comes after all data items.
			    				rootNode.item(0).insertBefore(newItem, null);

			    				Element filePath = doc.createElement("file_path");
			    				filePath.setTextContent(url);
			    				newItem.appendChild(filePath);
			    				retDataStr = e12GenericUtility.serializeDom(doc);
			    			}
			    		}
			    	}//End of try block
			    	catch(Exception ex)
			    	{
			    		BaseLogger.log("0", null, null,"\n\nException : RIARequestHandlerServlet : "+ex.getMessage());
			    		ex.printStackTrace();
			    	}
				}//END of if id <item> is found

			}
		}
		catch (ibase.planner.utility.ITMException e)
		{
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return retDataStr;

	}
	/**
	 * Looks up EMP_CODE and ENTITY_CODE in USERS for the login code, on the user's transaction
	 * database, or on the Driver connection when no transDB is set. Returns the employee code, or
	 * the entity code when the employee code is blank, or an empty string when no row matches. Any
	 * failure is rethrown as ITMException, and the finally block closes the result set, statement
	 * and connection.
	 */
	public String getEmpCode(String userId,UserInfoBean userInfo)throws ITMException 
	{
		String empCode="";
		String entityCode="";
		PreparedStatement pstmtSelect=null;
		ResultSet resultSelect=null;
		String selectEmpCodeSql=null;
		Connection conn=null;
	
		try
		{
	
			if(userInfo!=null && userInfo.getTransDB()!=null){
				String transDB=E12GenericUtility.checkNull(userInfo.getTransDB()) ;
				System.out.println("transDB is"+ transDB);
				ConnDriver connDriver = new ConnDriver();
				conn = connDriver.getConnectDB(transDB);
			}
			else
			{
				conn = new ConnDriver().getConnectDB("Driver");
			}
			selectEmpCodeSql ="SELECT EMP_CODE,ENTITY_CODE FROM USERS WHERE CODE= ? ";
	
			pstmtSelect = conn.prepareStatement(selectEmpCodeSql);
			pstmtSelect.setString(1, userId);
			resultSelect = pstmtSelect.executeQuery();
			if(resultSelect.next())
			{
				empCode=checkNull(resultSelect.getString("EMP_CODE"));
				entityCode=checkNull(resultSelect.getString("ENTITY_CODE"));
	
			}
			if(resultSelect != null)
			{
				resultSelect.close();
				resultSelect = null;
			}
			if(pstmtSelect != null)
			{
				pstmtSelect.close();
				pstmtSelect = null;
			} 
			// The fallback also covers a missing row, where both codes stay empty and the method
			// returns an empty string.
			if(empCode == null || empCode.trim().length() == 0)
			{
				empCode=entityCode;
			}
		}
		catch(Exception e)
		{
			System.out.println("Exception :SprsPlanBifurGWTIC:getEmpCode():==>\n" + e.getMessage());
	
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				if(resultSelect != null)
				{
					resultSelect.close();
					resultSelect = null;
				}
				if(pstmtSelect != null)
				{
					pstmtSelect.close();
					pstmtSelect = null;
				} 
				if(conn != null)
				{
					conn.close();
					conn = null;
				}
			}
			catch(Exception e){e.getMessage();}
		}
		return empCode;
	}
}
