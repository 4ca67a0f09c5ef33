/*
 * Holds the logged-in user's properties as name/value pairs and turns them into XML and back.
 * Properties are set one at a time, in bulk from an employee map, or read from a <UserInfo>
 * string. The named getters read fixed keys from the same map. toString writes each entry as a
 * child element, and the XML constructor reads such children back into the map.
 */
package ibase.utility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.NodeList;

/**
 * The logged-in user's properties. toString() gives them as a <UserInfo> element whose children
 * are the properties, each element named after its property.
 */
public class UserInfoBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order is kept, so toString writes properties in the order they were first put.
	 * Putting an existing name again replaces the value but keeps its place.
	 */
	private final LinkedHashMap<String, String> propMap = new LinkedHashMap<String, String>();

	public UserInfoBean()
	{
	}

	/**
	 * The user that a toString() XML describes.
	 */
	public UserInfoBean(String userInfoXml) throws Exception
	{
		// Each child node of the root becomes one entry, named after the node and holding its
		// text. This matches toString's output, which has no whitespace between elements. If a
		// name repeats, its last value wins.
		NodeList props = new E12GenericUtility().parseString(userInfoXml).getDocumentElement().getChildNodes();
		for (int ctr = 0; ctr < props.getLength(); ctr++)
		{
			propMap.put(props.item(ctr).getNodeName(), props.item(ctr).getTextContent());
		}
	}

	public Object getPropValue(String propName)
	{
		// Gives null for a name that was never set.
		return propMap.get(propName);
	}

	public void setPropValue(String propName, String value)
	{
		propMap.put(propName, value);
	}

	/**
	 * Takes the employee's details (DBAccessEJB.getEmpInfo) as properties of the user.
	 */
	public void setEmpInfo(HashMap<String, String> empInfo)
	{
		// Every column of the employee row becomes a property under its column name, and these
		// overwrite any existing property of the same name.
		propMap.putAll(empInfo);
	}

	/**
	 * These getters give null when their key was never set, for example on a bean made by the
	 * empty constructor.
	 */
	public String getLoginCode() { return propMap.get("loginCode"); }
	public String getLoginUserId() { return propMap.get("loginUserId"); }
	public String getUserName() { return propMap.get("userName"); }
	public String getLoginEmailId() { return propMap.get("loginEmailId"); }
	public String getTransDB() { return propMap.get("transDB"); }
	public String getEnterprise() { return propMap.get("enterprise"); }
	public String getSiteCode() { return propMap.get("siteCode"); }
	public String getEmpCode() { return propMap.get("empCode"); }
	public String getEntityCode() { return propMap.get("entityCode"); }
	public String getProfileId() { return propMap.get("profileId"); }
	public String getProfileIdRes() { return propMap.get("profileIdRes"); }
	public String getUserType() { return propMap.get("userType"); }
	public String getUserLevel() { return propMap.get("userLevel"); }
	public String getUserLanguage() { return propMap.get("userLanguage"); }
	public String getUserCountry() { return propMap.get("userCountry"); }
	public String getCharEnc() { return propMap.get("charEnc"); }
	public String getSesstionId() { return propMap.get("sesstionId"); }
	public String getTermId() { return propMap.get("termId"); }
	public String getRemoteHost() { return propMap.get("remoteHost"); }
	public String getRemoteHostName() { return propMap.get("remoteHostName"); }
	public String getRemoteAddress() { return propMap.get("remoteAddress"); }
	public String getCurrentGeoPOS() { return propMap.get("currentGeoPOS"); }
	public String getCurrentGeoPOSName() { return propMap.get("currentGeoPOSName"); }
	public String getGeoPosAccuracy() { return propMap.get("geoPosAccuracy"); }

	@Override
	public String toString()
	{
		StringBuilder userInfoXml = new StringBuilder("<UserInfo>");
		for (Map.Entry<String, String> prop : propMap.entrySet())
		{
			// The & is escaped first so that the &lt; and &gt; added after it are not escaped
			// again; "a<b&c" becomes "a&lt;b&amp;c". Keys are written as they are, so each must be
			// a valid element name.
			String value = E12GenericUtility.checkNull(prop.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			userInfoXml.append("<").append(prop.getKey()).append(">").append(value).append("</").append(prop.getKey()).append(">");
		}
		return userInfoXml.append("</UserInfo>").toString();
	}
}
