package ibase.apis.utility;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.BaseException;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.ejb.MasterStatefulEJB;
import ibase.webitm.utility.ITMException;

/**
 * A transaction as it goes to an external application, for a user (loginCode): its XML, that XML
 * formatted, its sorted JSON, and the URL of the application's service.
 */
public class CommonMethods
{
	/**
	 * Every method that needs a user builds it from this login code.
	 */
	private String loginCode;

	public CommonMethods(String loginCode)
	{
		this.loginCode = loginCode;
	}

	/**
	 * The transaction's XML, every form of the object, through the transaction core's reader.
	 */
	public String getDetailXMLDomString(String objName, String formNo, String viewMode, String tranId, String xtraParams) throws RemoteException, ITMException
	{
		UserInfoBean userInfo;
		try
		{
			userInfo = new CommonDBAccessEJB().createUserInfo(loginCode);
		}
		catch (BaseException e)
		{
			throw new ITMException(e);
		}
		ArrayList formsDetailList = new DBAccessEJB().getObjFormsDetailList(objName, userInfo);
		// The form count tells the reader how many forms of the object to read.
		return new MasterStatefulEJB().getTransactionXML(objName, formsDetailList.size(), tranId, userInfo);
	}

	/**
	 * The transaction's forms under one element named after the object, without their attributes.
	 */
	public String getFormattedXML(String xmlString, String objName) throws ITMException
	{
		E12GenericUtility genericUtility = new E12GenericUtility();
		// objName becomes the root element's name, so it must be a valid XML name.
		Document dom = genericUtility.parseString("<" + objName + "/>");
		// Only the first Header0 is read: its children are the forms, and their children the
		// columns. The XML must contain a Header0.
		Node header = genericUtility.parseString(xmlString).getElementsByTagName("Header0").item(0);
		for (Node detail = header.getFirstChild(); detail != null; detail = detail.getNextSibling())
		{
			Element form = (Element) dom.getDocumentElement().appendChild(dom.createElement(detail.getNodeName()));
			for (Node column = detail.getFirstChild(); column != null; column = column.getNextSibling())
			{
				// A column keeps only its name and text; attributes are dropped, and nested
				// elements collapse into their text, e.g. <a x="1">5</a> becomes <a>5</a>.
				form.appendChild(dom.createElement(column.getNodeName())).setTextContent(column.getTextContent());
			}
		}
		return genericUtility.serializeDom(dom);
	}

	/**
	 * The JSON of the XML, its keys in sorted order.
	 */
	public String getSortedJson(String xmlString, String objName)
	{
		// keepStrings is true, so a value such as "007" stays the string "007" rather than turning
		// into a number.
		return toSortedJson(XML.toJSONObject(xmlString, true));
	}

	/**
	 * The URL of a service (serviceClass) of the application: its login URL (ENT_EXT_API_KEY.API_URL)
	 * with the service in place of the last part of its path.
	 */
	public String getExternalAPIURL(String extAppId, String serviceClass) throws ITMException
	{
		// Single quotes are doubled to keep the id inside the SQL literal. MAX picks one URL when
		// several rows match.
		String loginURL = new CommonDBAccessEJB().getDBColumnValue("ENT_EXT_API_KEY", "MAX(API_URL)", "WHERE API_NAME = '" + extAppId.replace("'", "''") + "'");
		// Example: "a/b/login" with serviceClass "orders" gives "a/b/orders". A URL with no "/"
		// gives serviceClass alone.
		return loginURL.substring(0, loginURL.lastIndexOf("/") + 1) + serviceClass;
	}

	private String toSortedJson(Object value)
	{
		ArrayList<String> items = new ArrayList<String>();
		if (value instanceof JSONObject)
		{
			// TreeSet sorts keys in String order, so uppercase comes before lowercase ("B" before
			// "a"). Nested objects are sorted too; arrays keep their order.
			for (String key : new TreeSet<String>(((JSONObject) value).keySet()))
			{
				items.add(JSONObject.quote(key) + ":" + toSortedJson(((JSONObject) value).get(key)));
			}
			return "{" + String.join(",", items) + "}";
		}
		if (value instanceof JSONArray)
		{
			for (Object item : (JSONArray) value)
			{
				items.add(toSortedJson(item));
			}
			return "[" + String.join(",", items) + "]";
		}
		// Strings, numbers, booleans and nulls are written as org.json writes them.
		return JSONObject.valueToString(value);
	}
}
