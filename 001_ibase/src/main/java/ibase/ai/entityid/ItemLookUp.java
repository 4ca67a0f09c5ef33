/*
 * Matches extracted order lines to rows of the ITEM table and fills each line's JSON object with
 * an item code, description, unit, physical attributes, standard quantity and attribute labels.
 * itemCodeLookUp resolves each extracted attribute through the alias map from BISDictionary with
 * getValueForAlias. It then counts and selects ITEM rows over progressively looser attribute
 * combinations until one returns a row. A vector or customer item code can override that match,
 * and updateItemParameters follows stop-business replacements before ItemUOM works out quantities;
 * one connection per call is shared with these helpers. updateItemCode separately inserts ITEM
 * rows for codes not already present.
 */
package ibase.ai.entityid;

import ibase.bis.utility.BISDictionary;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields; every method works only from its arguments and, where needed, a connection passed
 * in or opened for the call.
 */
public class ItemLookUp {


	/**
	 * Changes each object in the "lines" array of extractedObj in place and returns that same
	 * extractedObj. Any exception is logged and swallowed, so the caller gets the object with
	 * whatever lines were filled before the failure. The connection opened here is closed in the
	 * finally block. docTypeProcObj supplies the customer code under ent_code, and the last entry
	 * of procMethods decides whether a standard quantity is computed.
	 */
	public JSONObject itemCodeLookUp(JSONObject extractedObj, String[] procMethods, UserInfoBean userInfo, JSONObject docTypeProcObj) throws ITMException {

		Connection conn = null;
		String itemType = "ZFPK";
		ConnDriver connDriver = new ConnDriver();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		PreparedStatement pstmtCnt = null;
		ResultSet rsCnt = null;
		String sql = "";
		String cntSQL = "";
		JSONObject prodIdentificationObj = null;
		String phyAttr1 = "";
		String phyAttr2 = "";
		String phyAttr3 = "";
		String phyAttr4 = "";
		boolean permutationPending = true;
		// Counts down from 6 to 0, and each value selects one attribute combination: 6 uses
		// attributes 1-4, 5 uses 1,2,3, 4 uses 1,2,4, 3 uses 1,2, 2 uses 1,4, 1 uses 1,3 and 0
		// uses attribute 1 alone.
		int permutationCnt = 6;
		int count = 0;
		// Caches the label list per item type for the whole call, so ITEM_TYPE is queried at most
		// once per distinct type across all lines.
		HashMap<String, ArrayList<String>> itemTypeHM = new HashMap<String, ArrayList<String>>();
		String unitFR = "";
		double standardQty = 0.0;
		ItemUOM itemUOM = new ItemUOM();
		double factor = 1.0;
		JSONArray linesArray = null;
		JSONObject lineObj = null;
		String customerItemSQL = "";
		String customerItemCode = "";
		String extrctedDescr = "";
		int customerItemCount = 0;
		String customerCode = "";
		String customerItemCountSql = "";

		try {

			BaseLogger.log("3", userInfo, null, new StringBuilder()
			.append("ItemLookUp START [").append(System.currentTimeMillis()).append("]").toString());
			prodIdentificationObj = new JSONObject();
			BISDictionary bis = new BISDictionary();
			prodIdentificationObj = bis.getProductIdentificationAlias(userInfo);
			BaseLogger.log("3", userInfo, null, new StringBuilder()
			.append("ItemLookUp prodIdentificationObj[").append(prodIdentificationObj).append("]").toString());

			conn = connDriver.getConnectDB(userInfo.getTransDB());
			// Count the customer's own item codes
			customerItemCount = 0;
			// optString returns an empty string when ent_code is absent, and the count query then
			// runs with that empty code.
			customerCode = docTypeProcObj.optString("ent_code");
			customerItemCountSql = "select count(*) as count from customeritem where cust_code=?";
			pstmt = conn.prepareStatement(customerItemCountSql);
			pstmt.setString(1, customerCode);
			rs = pstmt.executeQuery();
			// A non-zero count enables the per-line description lookup in customeritem further
			// down; a zero count skips that query for every line.
			if(rs.next())
			{
				customerItemCount = rs.getInt("count");
				BaseLogger.log("3", userInfo, null, new StringBuilder()
				.append("ItemLookUp.itemCodeLookUp() customerItemCount : [").append(customerItemCount).append("]").toString());
			}
			pstmt.close();
			pstmt = null;
			rs.close();
			rs = null;
			
			// If "lines" is absent, optJSONArray gives null and the length call throws; the outer
			// catch logs it and extractedObj is returned unchanged.
			linesArray = extractedObj.optJSONArray("lines");
			for(int i = 0; i < linesArray.length(); i++)
			{
				// Both loop controls are reset for each line, so every line starts again from the
				// strictest combination.
				permutationCnt = 6;
				permutationPending = true;

				lineObj = linesArray.optJSONObject(i);
				
				// Null or empty line objects are skipped and keep whatever they contained.
				if(lineObj != null && lineObj.length() > 0)
				{
					// Output keys are blanked first so values supplied in the input cannot survive
					// when nothing matches.
					lineObj.put("item_code", "");
					lineObj.put("phy_attrib_1", "");
					lineObj.put("phy_attrib_2", "");
					lineObj.put("phy_attrib_3", "");
					lineObj.put("phy_attrib_4", "");
					lineObj.put("stan_qty", "");
					lineObj.put("unit", "");

					// Resolve the extracted physical attributes through their aliases
					itemType = "ZFPK";
					// Every attribute alias is looked up with the raw extracted attribute 1 as its
					// scope. The raw value is used when the alias resolves to blank, and the
					// placeholders "-", "N/A" and "NA" (any case) count as no value. For example,
					// "n/a" with no alias entry comes back as "n/a" and is then blanked.
					phyAttr1 = getValueForAlias(prodIdentificationObj, 
							lineObj.optString("extract_phy_attrib_1"), "phy_attrib_1", lineObj.optString("extract_phy_attrib_1"));
					if("".equals(phyAttr1)) {
						phyAttr1 = checkNull(lineObj.optString("extract_phy_attrib_1"));
					}
					if("-".equalsIgnoreCase(phyAttr1) || "N/A".equalsIgnoreCase(phyAttr1) || "NA".equalsIgnoreCase(phyAttr1)) {
						phyAttr1 = "";
					}

					phyAttr2 = getValueForAlias(prodIdentificationObj, 
							lineObj.optString("extract_phy_attrib_2"), "phy_attrib_2", lineObj.optString("extract_phy_attrib_1"));
					if("".equals(phyAttr2)) {
						phyAttr2 = checkNull(lineObj.optString("extract_phy_attrib_2"));
					}
					if("-".equalsIgnoreCase(phyAttr2) || "N/A".equalsIgnoreCase(phyAttr2) || "NA".equalsIgnoreCase(phyAttr2)) {
						phyAttr2 = "";
					}

					phyAttr3 = getValueForAlias(prodIdentificationObj, 
							lineObj.optString("extract_phy_attrib_3"), "phy_attrib_3", lineObj.optString("extract_phy_attrib_1"));
					if("".equals(phyAttr3)) {
						phyAttr3 = checkNull(lineObj.optString("extract_phy_attrib_3"));
					}
					if("-".equalsIgnoreCase(phyAttr3) || "N/A".equalsIgnoreCase(phyAttr3) || "NA".equalsIgnoreCase(phyAttr3)) {
						phyAttr3 = "";
					}

					// Attribute 4 falls back to the packing value, resolved under the "packing"
					// alias entity, when it is blank, "0" or a placeholder. Otherwise it is
					// resolved like the other attributes under "phy_attrib_4".
					phyAttr4 = checkNull(lineObj.optString("extract_phy_attrib_4"));
					if("".equals(phyAttr4) || "0".equalsIgnoreCase(phyAttr4)  || "NA".equalsIgnoreCase(phyAttr4) 
					|| "N/A".equalsIgnoreCase(phyAttr4) || "-".equalsIgnoreCase(phyAttr4)){
						phyAttr4 = getValueForAlias(prodIdentificationObj, 
								lineObj.optString("packing"), "packing", lineObj.optString("extract_phy_attrib_1"));
						if("".equals(phyAttr4)) {
							phyAttr4 = checkNull(lineObj.optString("packing"));
						}
					}else {
						phyAttr4 = getValueForAlias(prodIdentificationObj, 
								lineObj.optString("extract_phy_attrib_4"), "phy_attrib_4", lineObj.optString("extract_phy_attrib_1"));
						if("".equals(phyAttr4)) {
							phyAttr4 = checkNull(lineObj.optString("extract_phy_attrib_4"));
						}
					}
					if("-".equalsIgnoreCase(phyAttr4) || "N/A".equalsIgnoreCase(phyAttr4) || "NA".equalsIgnoreCase(phyAttr4)) {
						phyAttr4 = "";
					}

					count = 0;

					// Try attribute combinations from the strictest (6) down to PHY_ATTRIB_1 alone (0)
					while(permutationPending) {

						// Value 0 is the last pass, so the loop ends after it whether or not a row
						// was found.
						if(permutationCnt == 0)
							permutationPending = false;

						// The clauses are appended in the same fixed order (1, 2, 3, 4, ACTIVE) as
						// the parameter binds below, so the condition builder and the bind code
						// must change together.
						StringBuffer condition = new StringBuffer();
						condition.append("PHY_ATTRIB_1=? ");
						if(permutationCnt >= 3)
							condition.append("AND PHY_ATTRIB_2=? ");
						if(permutationCnt == 5 || permutationCnt == 6 || permutationCnt == 1)
							condition.append("AND PHY_ATTRIB_3=? ");
						if(permutationCnt == 6 || permutationCnt == 4 || permutationCnt == 2)
							condition.append("AND PHY_ATTRIB_4=?");
						condition.append("AND ACTIVE=? ");
						cntSQL = "SELECT COUNT(*) AS COUNT FROM ITEM WHERE " + condition.toString();
						pstmtCnt = conn.prepareStatement(cntSQL);
						// indexCnt follows the placeholders just appended. For permutationCnt 2
						// the binds are attribute 1 at index 1, attribute 4 at 2 and "Y" at 3.
						int indexCnt = 1;
						pstmtCnt.setString(indexCnt, phyAttr1);
						if(permutationCnt >= 3) {
							++indexCnt;
							pstmtCnt.setString(indexCnt, phyAttr2);
						}
						if(permutationCnt == 5 || permutationCnt == 6 || permutationCnt == 1) {
							++indexCnt;
							pstmtCnt.setString(indexCnt, phyAttr3);
						}
						if(permutationCnt == 6 || permutationCnt == 4 || permutationCnt == 2) {
							++indexCnt;
							pstmtCnt.setString(indexCnt, phyAttr4);
						}
						++indexCnt;
						pstmtCnt.setString(indexCnt, "Y");

						rsCnt = pstmtCnt.executeQuery();

						if(rsCnt.next())
						{
							count = rsCnt.getInt("COUNT");
							BaseLogger.log("3", userInfo, null, new StringBuilder()
							.append("ItemLookUp count [").append(count).append("] permutationCnt [").append(permutationCnt).append("]").toString());
							// At the levels above 0, an ambiguous count limits the select to rows
							// with PHY_ATTRIB_5 set and orders by it, so the first such row is
							// taken.
							if(count > 1 && permutationCnt != 0) {
								condition.append("AND PHY_ATTRIB_5 IS NOT NULL ");
							}
							if(permutationCnt != 0) {
								condition.append("ORDER BY PHY_ATTRIB_5");
							}

							// Levels 6 to 1 accept any number of matches, but level 0 accepts only
							// exactly one, so several rows matching on attribute 1 alone give no
							// item. If count is 3 at level 4 but none of those rows has
							// PHY_ATTRIB_5, the select returns nothing and the loop moves on to
							// level 3.
							if((count >= 1 && permutationCnt > 0) || (count == 1 && permutationCnt == 0)) {

								// Reuses the extended condition, so the binds below follow the
								// same index order as the count query.
								sql = "SELECT ITEM_CODE, DESCR, ITEM_TYPE, PHY_ATTRIB_1, PHY_ATTRIB_2, PHY_ATTRIB_3, PHY_ATTRIB_4, UNIT, PHY_ATTRIB_5 FROM ITEM WHERE " + condition.toString();
								pstmt = conn.prepareStatement(sql);
								int index = 1;
								pstmt.setString(index, phyAttr1);
								if(permutationCnt >= 3) {
									++index;
									pstmt.setString(index, phyAttr2);
								}
								if(permutationCnt == 5 || permutationCnt == 6 || permutationCnt == 1) {
									++index;
									pstmt.setString(index, phyAttr3);
								}
								if(permutationCnt == 6 || permutationCnt == 4 || permutationCnt == 2) {
									++index;
									pstmt.setString(index, phyAttr4);
								}
								++index;
								pstmt.setString(index, "Y");

								rs = pstmt.executeQuery();
								if(rs.next())
								{
									// The first returned row ends the search for this line.
									permutationPending = false;
									// The match is kept under system_item_code so a vector item
									// code can still take precedence when item_code is chosen
									// below.
									lineObj.put("system_item_code", checkNull(rs.getString("ITEM_CODE")));
									lineObj.put("system_item_descr", checkNull(rs.getString("DESCR")));
									lineObj.put("descr", checkNull(rs.getString("DESCR")));
									itemType = checkNull(rs.getString("ITEM_TYPE"));
									lineObj.put("phy_attrib_1", checkNull(rs.getString("PHY_ATTRIB_1")));
									lineObj.put("phy_attrib_2", checkNull(rs.getString("PHY_ATTRIB_2")));
									lineObj.put("phy_attrib_3", checkNull(rs.getString("PHY_ATTRIB_3")));
									lineObj.put("phy_attrib_4", checkNull(rs.getString("PHY_ATTRIB_4")));
									lineObj.put("unit", checkNull(rs.getString("UNIT")));
								}

								if(pstmt != null)
								{
									pstmt.close();
									pstmt = null;
								}

								if(rs != null)
								{
									rs.close();
									rs = null;
								}
							}
						}

						// A new count statement is prepared on each pass, so it is closed here
						// before the next one.
						if(pstmtCnt != null)
						{
							pstmtCnt.close();
							pstmtCnt = null;
						}

						if(rsCnt != null)
						{
							rsCnt.close();
							rsCnt = null;
						}

					
						permutationCnt--;
					}

					// A non-blank vector_item_code wins over the system match. When neither
					// exists, item_code becomes an empty string, because optString returns "" for
					// a missing key.
					if(!"".equalsIgnoreCase(checkNull(lineObj.optString("vector_item_code")))) {  //Vector
						lineObj.put("item_code", checkNull(lineObj.optString("vector_item_code")));
						lineObj.put("item_code__ord", checkNull(lineObj.optString("vector_item_code")));
					}
					else {																		  //System genereated 
						lineObj.put("item_code", checkNull(lineObj.optString("system_item_code")));
						lineObj.put("item_code__ord", checkNull(lineObj.optString("system_item_code")));
					}

					// Prefer the customer item code matching the extracted description
					if(customerItemCount > 0 )
					{
						// The extracted description is trimmed and uppercased before the
						// comparison, so it matches only descr values stored in that exact form.
						extrctedDescr = lineObj.optString("extract_descr");
						if(extrctedDescr != null)
						{
							extrctedDescr = extrctedDescr.trim().toUpperCase();
						}
						customerItemSQL = "select item_code from customeritem where cust_code = ? and descr = ?";
						pstmt = conn.prepareStatement(customerItemSQL);
						pstmt.setString(1, customerCode);
						pstmt.setString(2, extrctedDescr);
						rs = pstmt.executeQuery();
						if(rs.next())
						{
							customerItemCode = rs.getString("item_code");
							BaseLogger.log("3", userInfo, null, new StringBuilder()
							.append("ItemLookUp.itemCodeLookUp() customerItemCode : [").append(customerItemCode).append("]").toString());
							// Only the part before the first "__" is kept; for example "AB12__X"
							// becomes "AB12".
							if(customerItemCode.indexOf("__") != -1)
							{
								customerItemCode = customerItemCode.substring(0, customerItemCode.indexOf("__"));
								BaseLogger.log("3", userInfo, null, new StringBuilder()
								.append("ItemLookUp.itemCodeLookUp() after removed __ customerItemCode : [").append(customerItemCode).append("]").toString());
							}
							// A customer item code found by description overrides both the vector
							// and the system code.
							lineObj.put("item_code", checkNull(customerItemCode));
							lineObj.put("item_code__ord", checkNull(customerItemCode));
						}
						pstmt.close();
						pstmt = null;
						rs.close();
						rs = null;
					
					}
					// May replace item_code with its replacement item and overwrite descr, unit
					// and, when blank, packing, so it must run before the UOM step reads
					// item_code.
					updateItemParameters(lineObj.optString("item_code"), lineObj , conn);
					/**** Item UOM & PHY Attribute Label Setting Start ****/

					standardQty = 0.0;
					unitFR = "";
					// procMethods must be non-empty; an empty array throws here and ends
					// processing through the outer catch.
					if("UC".equalsIgnoreCase(procMethods[procMethods.length - 1])) {
						String quantity = lineObj.optString("quantity");
						// unitFR is the alias-resolved packing unit and is used both for the
						// standard quantity and for the conversion factor below.
						if(lineObj.has("packing") && !"".equalsIgnoreCase(checkNull(lineObj.optString("packing")))) {
							unitFR = getValueForAlias(prodIdentificationObj, 
									lineObj.optString("packing"), "packing", lineObj.optString("extract_phy_attrib_1"));
							standardQty = itemUOM.getStandardQuantity(quantity, lineObj.optString("item_code"), unitFR, conn);
						}
					} 
					// stan_qty stays 0.0 when the method is not "UC" or no packing is present.
					lineObj.put("stan_qty", standardQty);

					// An unmatched line keeps the default type "ZFPK" set earlier, so its labels
					// are still taken from that type.
					if(!"".equalsIgnoreCase(checkNull(itemType)) && !itemTypeHM.containsKey(itemType)) {
						ArrayList<String> itemTypeList = setPhyAttributeLbl(itemType, conn);
						itemTypeHM.put(itemType, itemTypeList);
					}

					if(itemTypeHM.containsKey(itemType)) {
						int lblCnt = 0;
						ArrayList<String> itemTypeList = itemTypeHM.get(itemType);
						// Labels go to phy_attr_lbl_1 onward in list order, four per ITEM_TYPE
						// row. An empty list adds no labels.
						for(String label :itemTypeList) {
							lineObj.put("phy_attr_lbl_"+(lblCnt+1), itemTypeList.get(lblCnt));
							++lblCnt;
						}
					}

					// The stored 0.0 reads back as "0.0", which this test catches. A non-zero
					// standard quantity gets a conversion factor for the same unit; otherwise
					// stan_qty falls back to the extracted quantity string.
					if(!"".equalsIgnoreCase(checkNull(lineObj.optString("stan_qty"))) && !"0".equalsIgnoreCase(checkNull(lineObj.optString("stan_qty")))
							&&	!"0.0".equalsIgnoreCase(checkNull(lineObj.optString("stan_qty")))) {
						factor = itemUOM.getUOMCONVFactor(lineObj.optString("item_code"), unitFR, conn);
						lineObj.put("factor", factor);
					}else {
						lineObj.put("stan_qty", checkNull(lineObj.optString("quantity")));
					}

					// The extracted description fills in only when neither the ITEM match nor
					// updateItemParameters supplied one.
					if("".equalsIgnoreCase(checkNull(lineObj.optString("descr")))) {
						lineObj.put("descr", checkNull(lineObj.optString("extract_descr")));
					}
					/**** Item UOM & PHY Attribute Label Setting End ****/
				}
			}
			
			BaseLogger.log("3", userInfo, null, new StringBuilder()
			.append("ItemLookUp END [").append(System.currentTimeMillis()).append("]").toString());
		}catch(Exception e) {
			BaseLogger.log("0", userInfo, null, new StringBuilder()
			.append("Exception :ItemLookUp ::itemCodeLookUp:::catch==>").append(e).toString());
		}finally {
			try {
				if(conn != null)
				{
					conn.close();
					conn = null;
				}

				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}

				if(rs != null)
				{
					rs.close();
					rs = null;
				}	

				if(pstmtCnt != null)
				{
					pstmtCnt.close();
					pstmtCnt = null;
				}

				if(rsCnt != null)
				{
					rsCnt.close();
					rsCnt = null;
				}
			}catch(Exception e) {
				BaseLogger.log("0", userInfo, null, new StringBuilder()
				.append("Exception :ItemLookUp ::itemCodeLookUp:::finally==>").append(e).toString());
			}
		}
		return extractedObj;
	}

	/**
	 * Returns four labels (PHY_ATTRIB_1 to PHY_ATTRIB_4) for each ITEM_TYPE row of the given type,
	 * with nulls turned into empty strings. The list is empty when no row exists or the query
	 * fails; errors are only logged. The connection stays open for the caller.
	 */
	public ArrayList<String> setPhyAttributeLbl(String itemType, Connection conn){

		ArrayList<String> itemTypeList = new ArrayList<String>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";
		try {
			sql = "SELECT PHY_ATTRIB_1,PHY_ATTRIB_2,PHY_ATTRIB_3,PHY_ATTRIB_4 FROM ITEM_TYPE WHERE ITEM_TYPE=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,itemType);
			rs = pstmt.executeQuery();
			while(rs.next()){
				itemTypeList.add(checkNull(rs.getString("PHY_ATTRIB_1")));
				itemTypeList.add(checkNull(rs.getString("PHY_ATTRIB_2")));
				itemTypeList.add(checkNull(rs.getString("PHY_ATTRIB_3")));
				itemTypeList.add(checkNull(rs.getString("PHY_ATTRIB_4")));
			}

		}catch(Exception e) {
			BaseLogger.log("0", null, null, new StringBuilder()
			.append("Exception :ItemLookUp ::setPhyAttributes:::==>").append(e).toString());
		}finally {
			try {

				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}

				if(rs != null)
				{
					rs.close();
					rs = null;
				}	


			}catch(Exception e) {
				BaseLogger.log("0", null, null, new StringBuilder()
				.append("Exception :ItemLookUp ::setPhyAttributes:::finally==>").append(e).toString());
			}
		}

		return itemTypeList;
	}

	/**
	 * Treats null, "null" and "undefined" (any case) as an empty string and trims everything else;
	 * for example " ab " gives "ab". It never returns null.
	 */
	public String checkNull(String input) {
		if(input==null || "null".equalsIgnoreCase(input) || "undefined".equalsIgnoreCase(input))
		{
			input="";
		}

		return input.trim();
	}

	/**
	 * Each value in jsonObj must be JSON text describing one item. A row is inserted only when its
	 * item_code is not yet in ITEM, and each successful insert is committed at once. ITEM_TYPE is
	 * filled from the packing key. The return value is the update count of the most recent insert,
	 * or 0 when none ran. Failures are logged and rethrown as ITMException.
	 */
	public int updateItemCode(UserInfoBean userInfo, JSONObject jsonObj) throws ITMException
	{

		String sql = "";
		PreparedStatement pst = null;
		ResultSet rset = null;
		Connection con = null;
		String itemCode = "";
		String descr = "";
		String itemSer = "EN";
		String chgUser = "";
		String chgTerm = "";
		int insertCount = 0;
		int count = 0;
		String phy_attrbu_1 = "";
		String phy_attrbu_2 = "";
		String phy_attrbu_3 = "";
		String phy_attrbu_4 = "";
		String item_type = "";
		String itemUsage = "C";
		ConnDriver connDriver = new ConnDriver();
		String insertSql = "";
		chgUser	= userInfo.getLoginCode();
		chgTerm = userInfo.getRemoteHostName();
		try
		{		

			// The change terminal is cut to 15 characters; when blank it falls back to the remote
			// host, and the insert uses "SYSTEM" if that is blank as well.
			if(chgTerm != null && chgTerm.length() > 15){
				chgTerm = chgTerm.substring(0, 15);
			}else if(chgTerm == null || chgTerm.length() == 0){
				chgTerm = userInfo.getRemoteHost();
			}
			con = connDriver.getConnectDB(userInfo.getTransDB());

			final Iterator iterator = jsonObj.keys();
			String key = null;
			String value = "";
			while (iterator.hasNext()) {
				key = (String) iterator.next();
				value = jsonObj.getString(key);
				JSONObject obj = new JSONObject(value);
				itemCode = obj.optString("item_code");
				descr = obj.optString("descr");
				item_type = obj.optString("packing");
				phy_attrbu_1 = obj.optString("phy_attrib_1");
				phy_attrbu_2 = obj.optString("phy_attrib_2");
				phy_attrbu_3 = obj.optString("phy_attrib_3");
				phy_attrbu_4 = obj.optString("phy_attrib_4");

				sql = "SELECT COUNT(*) AS COUNT FROM ITEM WHERE ITEM_CODE=?";
				pst = con.prepareStatement(sql);
				pst.setString(1, itemCode);
				rset = pst.executeQuery();
				if (rset.next()) {
					count = rset.getInt("COUNT");
				}

				if (rset != null) {
					rset.close();
					rset = null;
				}

				if (pst != null) {
					pst.close();
					pst = null;
				}

				BaseLogger.log("3", userInfo, null, new StringBuilder()
				.append(" Inside updateOrInsertUOM....count[").append(count).append("]").toString());

				// Existing codes are left untouched; nothing is updated for them.
				if (!(count > 0)) {
					insertSql = "Insert into ITEM (ITEM_CODE,DESCR,ITEM_SER,CHG_DATE,CHG_USER,CHG_TERM,ITEM_USAGE,PHY_ATTRIB_1,PHY_ATTRIB_2,PHY_ATTRIB_3,PHY_ATTRIB_4,ITEM_TYPE)"
							+ "values (?,?,?,?,?,?,?,?,?,?,?,?)";

					BaseLogger.log("3", userInfo, null, new StringBuilder()
					.append(" Inside updateOrInsertUOM....insertSql[").append(insertSql).append("]").toString());

					pst = con.prepareStatement(insertSql);
					pst.setString(1, itemCode);
					pst.setString(2, descr);
					pst.setString(3, itemSer);
					pst.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
					pst.setString(5, chgUser);
					pst.setString(6, (chgTerm != null && chgTerm.length() > 0) ? chgTerm : "SYSTEM");
					pst.setString(7, itemUsage);
					pst.setString(8, phy_attrbu_1);
					pst.setString(9, phy_attrbu_2);
					pst.setString(10, phy_attrbu_3);
					pst.setString(11, phy_attrbu_4);
					pst.setString(12, item_type);
					insertCount = pst.executeUpdate();
					if (insertCount > 0) {
						con.commit();
					}
					if (pst != null) {
						pst.close();
						pst = null;
					}
				}
			}
			return insertCount;

		} 
		catch (Exception e) 
		{

			BaseLogger.log("2", userInfo, null, new StringBuilder()
			.append("ItemLookUp updateItemCode Exception : [").append(E12GenericUtility.getStackTrace(e)).append("]")
			.toString()); 
			throw new ITMException(e);
		}
		finally 
		{
			try 
			{
				if (con != null) {
					con.close();
					con = null;
				}

				if (pst != null) {
					pst.close();
					pst = null;
				}

				if (rset != null) {
					rset.close();
					rset = null;
				}
			} 
			catch (Exception e) 
			{
				BaseLogger.log("2", userInfo, null, new StringBuilder()
				.append("ItemLookUp updateItemCode finally Exception : [").append(E12GenericUtility.getStackTrace(e)).append("]")
				.toString()); 
				throw new ITMException(e);
			}
		}
	}
	/**
	 * Tries keys from most to least specific: phrase_entity_scope, phrase_entity, phrase_scope,
	 * then phrase alone, and returns the trimmed phrase when none exists. With phrase "X", entity
	 * "phy_attrib_2" and scope "Y", the keys tried are "X_phy_attrib_2_Y", "X_phy_attrib_2", "X_Y"
	 * and "X". A key that exists but maps to a blank value returns "", and callers treat that as a
	 * fallback signal. prodIdentificationObj must be non-null.
	 */
	public String getValueForAlias(JSONObject prodIdentificationObj, String phrase, String bisEntityID, String applScope) {
		String value = "";

		if(prodIdentificationObj.has(phrase+"_"+bisEntityID+"_"+applScope)) {
			value = checkNull(prodIdentificationObj.optString(phrase+"_"+bisEntityID+"_"+applScope));
		}else if(prodIdentificationObj.has(phrase+"_"+bisEntityID)) {
			value = checkNull(prodIdentificationObj.optString(phrase+"_"+bisEntityID));
		}else if(prodIdentificationObj.has(phrase+"_"+applScope)) {
			value = checkNull(prodIdentificationObj.optString(phrase+"_"+applScope));
		}else if(prodIdentificationObj.has(phrase)) {
			value = checkNull(prodIdentificationObj.optString(phrase));
		}else{
			value = checkNull(phrase);
		}

		return value;
	}

	/**
	 * An item with STOP_BUSINESS "Y" and a non-blank ITEM_CODE__NEW is replaced by a recursive
	 * call on the new code, until an item without a replacement is reached. That final item writes
	 * code, description, unit, stop_business and, only when packing is missing or a placeholder,
	 * the sales unit as packing. When no row exists the line is left unchanged, and errors are
	 * only logged.
	 */
	private void updateItemParameters(String itemCode, JSONObject lineObj , Connection conn) {
		
		BaseLogger.log("3", null, null, new StringBuilder()
		.append("Inside updateItemParameters itemCode [").append(itemCode).append("]").toString());
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";
		
		try {
			sql = "SELECT ITEM_CODE__NEW, DESCR, UNIT, UNIT__SAL, STOP_BUSINESS FROM ITEM WHERE ITEM_CODE=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,itemCode);
			rs = pstmt.executeQuery();
			if(rs.next()){
				if("Y".equalsIgnoreCase(checkNull(rs.getString("STOP_BUSINESS"))) && !"".equalsIgnoreCase(checkNull(rs.getString("ITEM_CODE__NEW")))) {
					
					// Stopped item: follow its replacement item code recursively
					itemCode = checkNull(rs.getString("ITEM_CODE__NEW"));
					// This level's statement and result set are closed before recursing, so a long
					// replacement chain does not keep one open cursor per level.
					pstmt.close();
					rs.close();
					updateItemParameters(itemCode, lineObj, conn);
					
					BaseLogger.log("3", null, null, "Returning from updateItemParameters after recursive calling");
					return;
				}else {
					lineObj.put("item_code", itemCode);
					lineObj.put("item_code__ord", itemCode);
					lineObj.put("descr", checkNull(rs.getString("DESCR")));
					lineObj.put("unit", checkNull(rs.getString("UNIT")));
					if(!lineObj.has("packing") || "".equalsIgnoreCase(checkNull(lineObj.optString("packing"))) || "N/A".equalsIgnoreCase(checkNull(lineObj.optString("packing"))) 
					|| "NA".equalsIgnoreCase(checkNull(lineObj.optString("packing"))) || "-".equalsIgnoreCase(checkNull(lineObj.optString("packing")))) {
						lineObj.put("packing", checkNull(rs.getString("UNIT__SAL")));
					}
					lineObj.put("stop_business", checkNull(rs.getString("STOP_BUSINESS")));
					BaseLogger.log("3", null, null, "Updated the lineObj");
				}
			}
			pstmt.close();
			rs.close();
			
			
		}catch(Exception e) {
			BaseLogger.log("0", null, null, new StringBuilder()
			.append("ItemLookUp updateItemParameters Exception :CATCH: [").append(e.getMessage()).append("]").toString());
		}finally {
			try {
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}

				if(rs != null)
				{
					rs.close();
					rs = null;
				}

			}catch(Exception e) {
				BaseLogger.log("0", null, null, new StringBuilder()
				.append("ItemLookUp updateItemParameters Exception :FINALLY: [").append(e.getMessage()).append("]").toString());
			}
		}
	}

	/**
	 * Returns the UNIT of the item, or an empty string when no row exists or the query fails.
	 */
	private String getItemUnit(String itemCode, Connection conn) {
		
		String unit = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";
		
		try {
			sql = "SELECT UNIT FROM ITEM WHERE ITEM_CODE=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,itemCode);
			rs = pstmt.executeQuery();
			if(rs.next()){
				unit = checkNull(rs.getString("UNIT"));
			}
			pstmt.close();
			rs.close();
		}catch(Exception e) {
			BaseLogger.log("0", null, null, new StringBuilder()
			.append("ItemLookUp getItemUnit Exception :CATCH: [").append(e.getMessage()).append("]").toString());
		}finally {
			try {
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}

				if(rs != null)
				{
					rs.close();
					rs = null;
				}

			}catch(Exception e) {
				BaseLogger.log("0", null, null, new StringBuilder()
				.append("ItemLookUp getItemUnit Exception :FINALLY: [").append(e.getMessage()).append("]").toString());
			}
		}
		return unit;
	}

	/**
	 * Returns the DESCR of the item, or an empty string when no row exists or the query fails.
	 */
	private String getItemDescr(String extitemCode, Connection conn) {

		String descr = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";
		
		try {
			sql = "SELECT DESCR FROM ITEM WHERE ITEM_CODE=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,extitemCode);
			rs = pstmt.executeQuery();
			if(rs.next()){
				descr = checkNull(rs.getString("DESCR"));
			}
			pstmt.close();
			rs.close();
		}catch(Exception e) {
			BaseLogger.log("0", null, null, new StringBuilder()
			.append("ItemLookUp getItemDescr Exception :CATCH: [").append(e.getMessage()).append("]").toString());
		}finally {
			try {
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}

				if(rs != null)
				{
					rs.close();
					rs = null;
				}

			}catch(Exception e) {
				BaseLogger.log("0", null, null, new StringBuilder()
				.append("ItemLookUp getItemDESCR Exception :FINALLY: [").append(e.getMessage()).append("]").toString());
			}
		}
		return descr;
	}

	/**
	 * Returns the sales unit UNIT__SAL of the item as its packing, or an empty string when no row
	 * exists or the query fails.
	 */
	private String getPacking(String itemCode, Connection conn) {
		
		String packing = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";
		
		try {
			sql = "SELECT UNIT__SAL FROM ITEM WHERE ITEM_CODE=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,itemCode);
			rs = pstmt.executeQuery();
			if(rs.next()){
				packing = checkNull(rs.getString("UNIT__SAL"));
			}
			pstmt.close();
			rs.close();
		}catch(Exception e) {
			BaseLogger.log("0", null, null, new StringBuilder()
			.append("ItemLookUp getPacking Exception :CATCH: [").append(e.getMessage()).append("]").toString());
		}finally {
			try {
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}

				if(rs != null)
				{
					rs.close();
					rs = null;
				}

			}catch(Exception e) {
				BaseLogger.log("0", null, null, new StringBuilder()
				.append("ItemLookUp getPacking Exception :FINALLY: [").append(e.getMessage()).append("]").toString());
			}
		}
		return packing;
	}
}
