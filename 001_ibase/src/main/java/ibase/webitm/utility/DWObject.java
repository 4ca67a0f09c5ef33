package ibase.webitm.utility;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * The metadata of one form of an object: its table, its columns (logical name and type), its key
 * columns and its mandatory columns.
 */
public class DWObject
{
	/**
	 * These fields are filled by DWFactory.readMetaData. The getters hand out the live
	 * collections, so changes made through them show in this object.
	 */
	String tableName = "";
	/**
	 * A Hashtable keeps no order. Callers that need the metadata order use labels.
	 */
	Hashtable<String, String> updateableLogNameColType = new Hashtable<String, String>();
	ArrayList<String> primaryKeyLogNameList = new ArrayList<String>();
	/**
	 * This list runs parallel to primaryKeyLogNameList: entry i is the type of key column i.
	 */
	ArrayList<String> primaryKeyDataTypeList = new ArrayList<String>();
	ArrayList<String> mandatoryLogNameList = new ArrayList<String>();
	LinkedHashMap<String, String> labels = new LinkedHashMap<String, String>();

	public String getTableName()
	{
		return tableName;
	}

	public Hashtable<String, String> getUpdateableLogNameColType()
	{
		return updateableLogNameColType;
	}

	public ArrayList<String> getPrimaryKeyLogNameList()
	{
		return primaryKeyLogNameList;
	}

	public ArrayList<String> getPrimaryKeyDataTypeList()
	{
		return primaryKeyDataTypeList;
	}

	/**
	 * The columns in the order of the metadata, each with its label (its label attribute, or its
	 * name).
	 */
	public LinkedHashMap<String, String> getLabels()
	{
		return labels;
	}

	public ArrayList<String> getMandatoryLogNameList()
	{
		return mandatoryLogNameList;
	}
}
