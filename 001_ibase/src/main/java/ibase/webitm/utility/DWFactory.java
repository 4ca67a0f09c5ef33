package ibase.webitm.utility;

import java.io.File;
import java.nio.file.Files;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

/**
 * Reads the metadata of an object's form, JBOSSHOME/metadata/<objName>2<formNo>.xml:
 * <DataWindow table="TABLE"><column name="col" type="CHAR|NUMBER|DATE..." key="Y" mandatory="Y" label="Label"/>...</DataWindow>
 */
public class DWFactory
{
	private UserInfoBean userInfo;

	public DWFactory(UserInfoBean userInfo)
	{
		this.userInfo = userInfo;
	}

	public DWObject getDataWindow(String metaDataName) throws ITMException
	{
		// metaDataName is given without ".xml". For example, "x2" reads metadata/x2.xml under
		// JBOSSHOME.
		return readMetaData(new File(CommonConstants.JBOSSHOME, "metadata" + File.separator + metaDataName + ".xml"));
	}

	/**
	 * The DWObject of one metadata file.
	 */
	DWObject readMetaData(File metaDataFile) throws ITMException
	{
		try
		{
			// Any failure to read or parse the file is wrapped in ITMException.
			Document dom = new E12GenericUtility().parseString(Files.readString(metaDataFile.toPath()));
			DWObject dwObject = new DWObject();
			dwObject.tableName = dom.getDocumentElement().getAttribute("table");
			NodeList columns = dom.getElementsByTagName("column");
			for (int ctr = 0; ctr < columns.getLength(); ctr++)
			{
				Element column = (Element) columns.item(ctr);
				String name = column.getAttribute("name");
				// A repeated column name keeps its last type and label, but is added again to the
				// key and mandatory lists.
				dwObject.updateableLogNameColType.put(name, column.getAttribute("type"));
				// A column without a label attribute is labelled by its name.
				dwObject.labels.put(name, column.hasAttribute("label") ? column.getAttribute("label") : name);
				if ("Y".equalsIgnoreCase(column.getAttribute("key")))
				{
					// Key names and key types are kept in parallel lists: index i of each
					// describes the same column.
					dwObject.primaryKeyLogNameList.add(name);
					dwObject.primaryKeyDataTypeList.add(column.getAttribute("type"));
				}
				if ("Y".equalsIgnoreCase(column.getAttribute("mandatory")))
				{
					dwObject.mandatoryLogNameList.add(name);
				}
			}
			return dwObject;
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}
}
