/*
 * Saves the forms of a transaction and reads them back. processRequest takes the header table and
 * key column from TRANSETUP, uses the transaction id it is given or generates one, and writes each
 * DetailN element through saveRow on the caller's connection. It commits once at the end, or rolls
 * back at the first failing form. getTransactionXML selects every form's rows by that key, reading
 * form 1 from the TRANSETUP table and the other forms from their metadata tables. getDetails and
 * getChild find the form elements and their column values, and checkMandatory serves both
 * validation and saving.
 */
package ibase.webitm.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateful;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.DWFactory;
import ibase.webitm.utility.DWObject;
import ibase.webitm.utility.ITMException;
import ibase.webitm.utility.TransIDGenerator;

/**
 * The editor's transaction bean. processRequest saves the forms of a transaction: the request XML
 * has Header0 (objName, editFlag ...) and one DetailN per form and domID, its attribute carrying
 * updateFlag (A, E or D) and pkNames, its children the column values. The header form's table and
 * key column come from TRANSETUP, each form's columns from its metadata (DWFactory); the detail
 * tables carry the header's key column too.
 */
@Stateful
@Local(MasterStatefulLocal.class)
public class MasterStatefulEJB
{
	/**
	 * Written into the log lines of processRequest.
	 */
	private String editorId = "";
	private String data = "";

	public void setEditorId(String editorId)
	{
		this.editorId = editorId;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	public void remove()
	{
		data = "";
	}

	/**
	 * Checks the forms of the data against their metadata: "" when every mandatory value is there,
	 * else the error XML.
	 */
	public String validateAndPerformAction(String srlNoData, String param) throws ITMException
	{
		Document dom = new E12GenericUtility().parseString(srlNoData);
		String objName = E12GenericUtility.checkNull(new E12GenericUtility().getColumnValue("objName", dom));
		for (Element detail : getDetails(dom))
		{
			// The metadata name is objName + "2" + the form number; substring(6) strips "Detail",
			// so Detail3 of sorder looks up "sorder23". No column is excused here.
			String error = checkMandatory(detail, new DWFactory(null).getDataWindow(objName + "2" + detail.getTagName().substring(6)), "");
			if (!error.isEmpty())
			{
				// Stops at the first form that is missing a mandatory value.
				return error;
			}
		}
		return "";
	}

	/**
	 * Saves the transaction and commits; answers <Root><TranID/>DetailN...</Root> with the saved
	 * values, or, rolled back, the Errors XML inside the DetailN that caused it.
	 */
	public String processRequest(UserInfoBean userInfo, String xmlString, boolean saf, Connection conn) throws ITMException
	{
		E12GenericUtility genericUtility = new E12GenericUtility();
		try
		{
			Document dom = genericUtility.parseString(xmlString);
			String objName = E12GenericUtility.checkNull(genericUtility.getColumnValue("objName", dom));
			String editFlag = E12GenericUtility.checkNull(genericUtility.getColumnValue("editFlag", dom));
			DBAccessEJB dbAccess = new DBAccessEJB();
			// TRANSETUP rows are keyed by the window name, "w_" followed by the object name.
			String condition = "TRAN_WINDOW = 'w_" + objName.replace("'", "''") + "'";
			String tableName = dbAccess.getDBColumnValue("TRANSETUP", "TABLE_NAME", condition, userInfo.getTransDB());
			// Lowercased; this name is used to find the key element, as the map key and as the SQL
			// column.
			String tranIdCol = dbAccess.getDBColumnValue("TRANSETUP", "TRAN_ID_COL", condition, userInfo.getTransDB()).toLowerCase();
			ArrayList<Element> details = getDetails(dom);
			// On an add the id starts empty; otherwise it is the header's pkValues.
			String tranId = "A".equals(editFlag) ? "" : E12GenericUtility.checkNull(genericUtility.getColumnValue("pkValues", dom));
			for (Element detail : details)
			{
				// A key value inside Detail1 wins over pkValues, on an add too; if there are
				// several Detail1 elements, the last one counts.
				if ("Detail1".equals(detail.getTagName()) && getChild(detail, tranIdCol) != null)
				{
					tranId = getChild(detail, tranIdCol).getTextContent().trim();
				}
			}
			// An id is generated only for an add that has no key, from TRANSETUP's REF_SER and
			// KEY_STRING, and the caller's connection is passed along.
			if (tranId.isEmpty() && "A".equals(editFlag))
			{
				String refSer = dbAccess.getDBColumnValue("TRANSETUP", "REF_SER", condition, userInfo.getTransDB());
				String keyString = dbAccess.getDBColumnValue("TRANSETUP", "KEY_STRING", condition, userInfo.getTransDB());
				tranId = new TransIDGenerator(xmlString, userInfo.getLoginCode(), userInfo.getTransDB()).generateTranSeqID(refSer, tranIdCol, keyString, conn);
			}
			StringBuilder savedXml = new StringBuilder("<Root><TranID>").append(tranId).append("</TranID>");
			for (Element detail : details)
			{
				String formNo = detail.getTagName().substring(6);
				DWObject dwObject = new DWFactory(userInfo).getDataWindow(objName + "2" + formNo);
				// Takes the first attribute element anywhere under the detail; if a detail has
				// none, the resulting exception surfaces as an ITMException.
				String updateFlag = ((Element) detail.getElementsByTagName("attribute").item(0)).getAttribute("updateFlag");
				// A missing or unknown flag falls back to the header's editFlag; for example, ""
				// under editFlag E updates the row.
				updateFlag = "A".equals(updateFlag) || "E".equals(updateFlag) || "D".equals(updateFlag) ? updateFlag : editFlag;
				LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
				// Only updateable columns that are present in the element are kept, in metadata
				// order, so absent columns are left out of the insert or update rather than set to
				// null.
				for (String column : dwObject.getUpdateableLogNameColType().keySet())
				{
					Node value = getChild(detail, column);
					if (value != null)
					{
						values.put(column, value.getTextContent());
					}
				}
				// The key column always carries the transaction id, which replaces any value sent
				// for it, so every form's row joins the header.
				values.put(tranIdCol, tranId);
				// Deletes skip the mandatory check, and the key column is excused because it was
				// filled just above.
				String error = "D".equals(updateFlag) ? "" : checkMandatory(detail, dwObject, tranIdCol);
				// When no row changes, for example an edit whose key matches nothing, the form
				// fails with VTNOREC.
				if (error.isEmpty() && saveRow("1".equals(formNo) ? tableName : dwObject.getTableName(), updateFlag, values, dwObject.getPrimaryKeyLogNameList(), conn) == 0)
				{
					error = genericUtility.getErrorString("", "VTNOREC", userInfo.getLoginCode());
				}
				if (!error.isEmpty())
				{
					// Undoes the forms already written by this request; nothing has been committed
					// yet.
					conn.rollback();
					// Only the Errors element is kept and wrapped in the failing detail's tag and
					// domID, so the caller can tell which form failed.
					String errors = genericUtility.serializeDom(genericUtility.parseString(error).getElementsByTagName("Errors").item(0));
					return "<Root><" + detail.getTagName() + " domID=\"" + detail.getAttribute("domID") + "\">" + errors + "</" + detail.getTagName() + "></Root>";
				}
				savedXml.append("<").append(detail.getTagName()).append(" domID=\"").append(detail.getAttribute("domID")).append("\">");
				for (Map.Entry<String, String> value : values.entrySet())
				{
					// Values are echoed inside CDATA as they were sent, the key column included.
					savedXml.append("<").append(value.getKey()).append("><![CDATA[").append(value.getValue()).append("]]></").append(value.getKey()).append(">");
				}
				savedXml.append("</").append(detail.getTagName()).append(">");
			}
			// The commit is done here, on the caller's connection, and only after every form has
			// saved.
			conn.commit();
			BaseLogger.log("2", userInfo, editorId, "MasterStatefulEJB.processRequest() saved [" + objName + "] [" + tranId + "]");
			return savedXml.append("</Root>").toString();
		}
		catch (ITMException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, editorId, "MasterStatefulEJB.processRequest() : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
	}

	/**
	 * The one reader of a saved transaction: <Root><Header0><Detail1 domID="1">columns</Detail1>
	 * <Detail2 domID="1">...</Detail2>...</Header0></Root>, forms 1 to formCount, each form's rows
	 * in key order.
	 */
	public String getTransactionXML(String objName, int formCount, String tranId, UserInfoBean userInfo) throws ITMException
	{
		DBAccessEJB dbAccess = new DBAccessEJB();
		String condition = "TRAN_WINDOW = 'w_" + objName.replace("'", "''") + "'";
		StringBuilder transactionXml = new StringBuilder("<Root><Header0>");
		// Opens a connection of its own, which the try block closes.
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB()))
		{
			String tableName = dbAccess.getDBColumnValue("TRANSETUP", "TABLE_NAME", condition, userInfo.getTransDB());
			String tranIdCol = dbAccess.getDBColumnValue("TRANSETUP", "TRAN_ID_COL", condition, userInfo.getTransDB());
			for (int formNo = 1; formNo <= formCount; formNo++)
			{
				DWObject dwObject = new DWFactory(userInfo).getDataWindow(objName + "2" + formNo);
				ArrayList<String> columns = new ArrayList<String>(dwObject.getUpdateableLogNameColType().keySet());
				// Columns are sorted alphabetically, so the elements in each DetailN come out in
				// alphabetical order, not in metadata order.
				Collections.sort(columns);
				// Every form is filtered by the header's key column. The ORDER BY uses the form's
				// primary key columns, and is dropped when the metadata has none.
				String sql = "SELECT " + String.join(", ", columns) + " FROM " + (formNo == 1 ? tableName : dwObject.getTableName()) + " WHERE " + tranIdCol
					+ " = ?" + (dwObject.getPrimaryKeyLogNameList().isEmpty() ? "" : " ORDER BY " + String.join(", ", dwObject.getPrimaryKeyLogNameList()));
				try (PreparedStatement pstmt = conn.prepareStatement(sql))
				{
					pstmt.setString(1, tranId);
					try (ResultSet rs = pstmt.executeQuery())
					{
						// domID numbers the rows 1, 2, 3 and starts again for each form.
						for (int domId = 1; rs.next(); domId++)
						{
							transactionXml.append("<Detail").append(formNo).append(" domID=\"").append(domId).append("\">");
							for (String column : columns)
							{
								// A null value is written as an empty element.
								transactionXml.append("<").append(column).append("><![CDATA[").append(E12GenericUtility.checkNull(rs.getString(column))).append("]]></").append(column).append(">");
							}
							transactionXml.append("</Detail").append(formNo).append(">");
						}
					}
				}
			}
		}
		catch (ITMException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		// A form with no rows adds no DetailN; a formCount of 0 gives
		// <Root><Header0></Header0></Root>.
		return transactionXml.append("</Header0></Root>").toString();
	}

	/**
	 * Collects elements at any depth, in document order, whose tag is "Detail" followed by digits;
	 * Detail10 qualifies, while "Detail" alone does not.
	 */
	private ArrayList<Element> getDetails(Document dom)
	{
		ArrayList<Element> details = new ArrayList<Element>();
		NodeList nodes = dom.getElementsByTagName("*");
		for (int ctr = 0; ctr < nodes.getLength(); ctr++)
		{
			if (nodes.item(ctr).getNodeName().matches("Detail\\d+"))
			{
				details.add((Element) nodes.item(ctr));
			}
		}
		return details;
	}

	/**
	 * Looks only at direct children and matches the name without regard to case; gives the first
	 * match, or null.
	 */
	private Node getChild(Element detail, String name)
	{
		for (Node child = detail.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeName().equalsIgnoreCase(name))
			{
				return child;
			}
		}
		return null;
	}

	/**
	 * "" when each mandatory column, but the one given, has a value in the form; else the error XML
	 * of code VTMANDFLD for the first that has none.
	 */
	private String checkMandatory(Element detail, DWObject dwObject, String exceptColumn) throws ITMException
	{
		// A value of only whitespace counts as missing. The error is built with an empty login
		// code.
		for (String column : dwObject.getMandatoryLogNameList())
		{
			Node value = getChild(detail, column);
			if (!column.equalsIgnoreCase(exceptColumn) && (value == null || value.getTextContent().trim().isEmpty()))
			{
				return new E12GenericUtility().getErrorString(column, "VTMANDFLD", "");
			}
		}
		return "";
	}

	/**
	 * Inserts (A), updates (E) or deletes (D) one row by its key columns; answers the rows changed.
	 */
	private int saveRow(String tableName, String updateFlag, LinkedHashMap<String, String> values, ArrayList<String> keyColumns, Connection conn) throws Exception
	{
		ArrayList<String> params = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		if ("A".equals(updateFlag))
		{
			// For example, values {a=1, b=2} give "INSERT INTO T (a, b) VALUES (?, ?)" with
			// parameters 1 and 2.
			sql.append("INSERT INTO ").append(tableName).append(" (").append(String.join(", ", values.keySet())).append(") VALUES (")
				.append(String.join(", ", Collections.nCopies(values.size(), "?"))).append(")");
			params.addAll(values.values());
		}
		else
		{
			// Delete and update share the WHERE clause built from the key columns.
			sql.append("D".equals(updateFlag) ? "DELETE FROM " + tableName : "UPDATE " + tableName + " SET ");
			if ("E".equals(updateFlag))
			{
				ArrayList<String> sets = new ArrayList<String>();
				for (Map.Entry<String, String> value : values.entrySet())
				{
					// An update sets every kept column, key columns included; with values {a=1,
					// b=2} and key a, it gives "UPDATE T SET a = ?, b = ? WHERE a = ?" with
					// parameters 1, 2, 1.
					sets.add(value.getKey() + " = ?");
					params.add(value.getValue());
				}
				sql.append(String.join(", ", sets));
			}
			ArrayList<String> keys = new ArrayList<String>();
			for (String keyColumn : keyColumns)
			{
				keys.add(keyColumn + " = ?");
				// A key column that is missing from values binds null; "= NULL" matches no row, so
				// the save gets 0 and VTNOREC.
				params.add(values.get(keyColumn));
			}
			sql.append(" WHERE ").append(String.join(" AND ", keys));
		}
		try (PreparedStatement pstmt = conn.prepareStatement(sql.toString()))
		{
			for (int ctr = 0; ctr < params.size(); ctr++)
			{
				// Empty strings are bound as SQL NULL, so a blank field is stored as NULL rather
				// than "".
				pstmt.setString(ctr + 1, E12GenericUtility.checkNull(params.get(ctr)).isEmpty() ? null : params.get(ctr));
			}
			return pstmt.executeUpdate();
		}
	}
}
