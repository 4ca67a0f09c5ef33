package ibase.bi.bean;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ibase.bi.ejb.session.GenaralProp;
import ibase.system.config.ConnDriver;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * A BI report as its pages use it, kept in the session as QPARAM<n>: its SQL (and the SQL the user
 * edited), its rows, the filters chosen on its fields, its formatting properties and its general
 * properties (the theme). A report whose SQL reads a remote database (table@link) is not run here
 * and can't be filtered.
 */
public class QueryParamBuilder implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * query stays "" until the SQL constructor sets it. A null editedQuery means the SQL was not
	 * edited.
	 */
	private String query = "";
	private String editedQuery = null;
	/**
	 * Column labels in result order. They are the row keys, and the first one is the field of
	 * getFirstFilter.
	 */
	private final ArrayList<String> columns = new ArrayList<String>();
	private JSONArray rows = new JSONArray();
	/**
	 * Maps a field to its selected items joined by "~".
	 */
	private final Map<String, String> filters = new LinkedHashMap<String, String>();
	private final JSONObject formattingProperties = new JSONObject();
	private GenaralProp biProperties = new GenaralProp();

	public QueryParamBuilder()
	{
	}

	/**
	 * Opens the report of an SQL: runs it on the user's transaction database, unless it is remote.
	 */
	public QueryParamBuilder(String query, UserInfoBean userInfo) throws ITMException
	{
		this.query = query;
		// editedQuery is still null here, so the check reads query. A remote report keeps no
		// columns or rows, so its filters find nothing.
		if (IsRemotePresent())
		{
			return;
		}
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			PreparedStatement pstmt = conn.prepareStatement(query);
			ResultSet rs = pstmt.executeQuery())
		{
			for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++)
			{
				columns.add(rs.getMetaData().getColumnLabel(col));
			}
			while (rs.next())
			{
				JSONObject row = new JSONObject();
				for (int col = 1; col <= columns.size(); col++)
				{
					// Values are kept as strings, which is what the filters compare. With
					// duplicate column labels, the later column's value replaces the earlier one
					// in the row.
					row.put(columns.get(col - 1), E12GenericUtility.checkNull(rs.getString(col)));
				}
				rows.put(row);
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	public void setEditedQuery(String editedQuery)
	{
		this.editedQuery = editedQuery;
	}

	/**
	 * The SQL as the user edited it; the report's own SQL before any edit.
	 */
	public String getEditedQuery()
	{
		return editedQuery == null ? query : editedQuery;
	}

	/**
	 * True when the report's SQL reads a table of a remote database (table@link).
	 */
	public boolean IsRemotePresent()
	{
		// Any "@" between two word characters counts, e.g. "ORDERS@HQ", wherever it appears in the
		// SQL text. (?s) lets "." cross line breaks.
		return getEditedQuery().matches("(?s).*\\w@\\w.*");
	}

	/**
	 * Keeps only the rows whose field is one of the selected items (separated by "~"; none selected
	 * drops the field's filter), with the filters chosen before; answers the report as
	 * getReportData does.
	 */
	public String getFilteredData(String field, String selectedItems)
	{
		// An empty or null selection removes the filter; any other selection replaces the field's
		// earlier one.
		if (E12GenericUtility.checkNull(selectedItems).isEmpty())
		{
			filters.remove(field);
		}
		else
		{
			filters.put(field, selectedItems);
		}
		return getReportData().toString();
	}

	/**
	 * The first field of the report and its distinct values: {"field":..,"items":[..]}.
	 */
	public String getFirstFilter()
	{
		JSONObject firstFilter = new JSONObject();
		// With no rows the answer is {}.
		if (rows.length() > 0)
		{
			String field = columns.get(0);
			LinkedHashSet<String> items = new LinkedHashSet<String>();
			for (int row = 0; row < rows.length(); row++)
			{
				// Distinct values, kept in the order they are first seen.
				items.add(rows.getJSONObject(row).getString(field));
			}
			firstFilter.put("field", field).put("items", new JSONArray(items));
		}
		return firstFilter.toString();
	}

	/**
	 * Sets formatting properties, given as name=value pairs separated by "~".
	 */
	public void updateFormattingProperties(String properties)
	{
		for (String property : E12GenericUtility.checkNull(properties).split("~"))
		{
			// The limit of 2 keeps "=" inside the value: "a=b=c" sets a to "b=c". Entries without
			// "=" are skipped, and a repeated name overwrites the earlier value.
			String[] nameValue = property.split("=", 2);
			if (nameValue.length == 2)
			{
				formattingProperties.put(nameValue[0].trim(), nameValue[1].trim());
			}
		}
	}

	/**
	 * The report as its page shows it: {"rows":[the rows its filters keep], "filters":{..},
	 * "properties":{its formatting properties}, "theme": its stylesheet}.
	 */
	public JSONObject getReportData()
	{
		JSONArray filteredRows = new JSONArray();
		for (int row = 0; row < rows.length(); row++)
		{
			JSONObject rowJson = rows.getJSONObject(row);
			// A row is kept only when every filter lists its value. E.g. {REGION:"N~S"} keeps rows
			// whose REGION is N or S. A missing field reads as "". With no filters, every row is
			// kept.
			if (filters.entrySet().stream().allMatch(filter -> Arrays.asList(filter.getValue().split("~")).contains(rowJson.optString(filter.getKey()))))
			{
				filteredRows.put(rowJson);
			}
		}
		return new JSONObject().put("rows", filteredRows).put("filters", filters).put("properties", formattingProperties).put("theme", biProperties.getDisplayOpt());
	}

	/**
	 * The theme stylesheets of the web root's themes folder.
	 */
	public String[] getCSSs()
	{
		// File.list answers null when the themes folder is missing or unreadable, and the sort
		// then throws.
		String[] css = new File(CommonConstants.APPLICATION_CONTEXT, "themes").list((dir, name) -> name.endsWith(".css"));
		Arrays.sort(css);
		return css;
	}

	public GenaralProp getBIProperties()
	{
		return biProperties;
	}

	public void setBIProperties(GenaralProp biProperties)
	{
		this.biProperties = biProperties;
	}
}
