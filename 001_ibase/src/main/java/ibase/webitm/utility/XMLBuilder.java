/*
 * Builds the blank "add" transaction XML of one form. It reads the metadata file through DWFactory
 * into a DWObject. It then parses a fixed DocumentRoot/group0/Header0 skeleton and appends one
 * Detail element carrying the form's attributes, its key names and an empty element for each
 * updatable column. The result is serialized back to a string.
 */
package ibase.webitm.utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

/**
 * Blank transaction XML built from an object's metadata.
 */
public class XMLBuilder
{
	/**
	 * The blank add XML of one form: DocumentRoot/group0/Header0 holding one empty
	 * Detail<objContext> (domID 1) with an empty element per column of the metadata file.
	 */
	public String getDomForAdd(String objName, String objContext, String metaDataFilePath, UserInfoBean userInfo) throws ITMException
	{
		DWObject dwObject = new DWFactory(userInfo).readMetaData(new File(metaDataFilePath));
		E12GenericUtility genericUtility = new E12GenericUtility();
		Document dom = genericUtility.parseString("<DocumentRoot><description>Datawindow Root</description><group0><description>Group0 description</description>"
			+ "<Header0><description>Header0 members</description></Header0></group0></DocumentRoot>");
		// The skeleton holds exactly one Header0, so item(0) is the place for the detail.
		Element detail = (Element) dom.getElementsByTagName("Header0").item(0).appendChild(dom.createElement("Detail" + objContext));
		detail.setAttribute("domID", "1");
		detail.setAttribute("id", "");
		detail.setAttribute("objContext", objContext);
		detail.setAttribute("objName", objName);
		Element attribute = (Element) detail.appendChild(dom.createElement("attribute"));
		attribute.setAttribute("updateFlag", "A");
		// Key names are joined with ':', so ["TRAN_ID", "LINE_NO"] gives "TRAN_ID:LINE_NO", and no
		// key gives "".
		attribute.setAttribute("pkNames", String.join(":", dwObject.getPrimaryKeyLogNameList()));
		ArrayList<String> columns = new ArrayList<String>(dwObject.getUpdateableLogNameColType().keySet());
		// The Hashtable's key order is unspecified, so sorting makes the column elements
		// alphabetical and the same on every call.
		Collections.sort(columns);
		for (String column : columns)
		{
			detail.appendChild(dom.createElement(column));
		}
		return genericUtility.serializeDom(dom);
	}
}
