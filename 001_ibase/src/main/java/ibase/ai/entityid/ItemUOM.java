/*
 * Converts item quantities between units using UOMCONV conversion rows, and keeps those rows up to
 * date. Lookups prefer a row for the specific item and fall back to the generic "X" row for the
 * same source unit. The quantity is multiplied by that row's factor, then rounded by getRndamt
 * according to the row's ROUND code and ROUND_TO step. The lookup methods use a connection
 * supplied by the caller and return 0 instead of throwing. The write method opens and closes its
 * own connection and throws ITMException.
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
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Class Description : This Class used for Item UOM master.
 */
public class ItemUOM {

  /**
   * Multiplies the quantity by the FACT of the matching UOMCONV row and rounds the product with
   * that row's settings. For example, "1,250" with factor 12 and code N gives 15000. Any failure,
   * including an empty or unparseable quantity, is logged and yields 0. The connection is left
   * open for the caller.
   */
  public double getStandardQuantity(String quantity, String itemCode, String unitFR, Connection con) throws ITMException {
    PreparedStatement pst = null;
    ResultSet rset = null;
    double factor = 0.0;
    String round = "";
    double roundTo = 0.0; 
    String itemCodeDB = "";
    double stdQuantity = 0.0;

    try {
      String sql = "SELECT ITEM_CODE, FACT, ROUND, ROUND_TO FROM UOMCONV WHERE UNIT__FR=? AND ITEM_CODE IN (?,?)";
      pst = con.prepareStatement(sql);
      pst.setString(1, unitFR);
      pst.setString(2, "X");
      pst.setString(3, itemCode);
      rset = pst.executeQuery();
      // An "X" row only sets the values and keeps reading, so a later row can replace it. An item
      // row breaks out of the loop, so an item-specific row wins whenever one is returned. With no
      // rows, factor stays 0 and the result is 0.
      while (rset.next()) {
        itemCodeDB = E12GenericUtility.checkNull(rset.getString("ITEM_CODE"));
        if ("X".equalsIgnoreCase(itemCodeDB)) {
        	factor = rset.getDouble("FACT");
            roundTo = rset.getDouble("ROUND_TO");
            round = rset.getString("ROUND");
        } else {
          factor = rset.getDouble("FACT");  
          roundTo = rset.getDouble("ROUND_TO");
          round = rset.getString("ROUND");
          break;
        }
      }
      BaseLogger.log("3", null, null, " getStandardQuantity ItemUOM quantity ["+quantity+"] factor ["+factor+"] round ["+round+"] roundTo ["+roundTo+"] itemCodeDB ["+itemCodeDB+"]");
      Double qty = 0.0;
      // Grouping commas are stripped before parsing, so "1,250.5" reads as 1250.5.
      quantity = E12GenericUtility.checkNull(quantity.replaceAll(",", ""));
      qty = Double.parseDouble(quantity);
      stdQuantity = qty * factor;
      // A null ROUND column makes getRndamt throw inside its own try, so the product comes back
      // unrounded.
      stdQuantity = getRndamt(stdQuantity, round, roundTo);
      rset.close();
      rset = null;
      pst.close();
      pst = null;
    } catch (Exception e) {
      stdQuantity = 0.0;
      BaseLogger.log("0", null, null, " ItemUOM getStandardQuantity :::[" + e.getMessage() + "]");
    } finally {
      try {
        if (pst != null) {
          pst.close();
          pst = null;
        }
        if (rset != null) {
          rset.close();
          rset = null;
        }
      } catch (Exception e) {
        BaseLogger.log("2", null, null, "ItemUOM getStandardQuantity finally Exception : [" + E12GenericUtility.getStackTrace(e) + "]");
      }
    }
    BaseLogger.log("3", null, null, " ItemUOM getStandardQuantity ["+stdQuantity+"]");
    return stdQuantity;
  }

  /**
   * Records the packing phrase against the standard unit in the BIS dictionary. It then updates
   * FACT on the UOMCONV row for this item and unit, or inserts such a row when none exists.
   * Returns the number of rows changed and commits only when that number is above 0. Failures are
   * logged and rethrown as ITMException, and the connection opened here is closed in the finally
   * block.
   */
  public int updateOrInsertUOM(UserInfoBean userInfo, JSONObject object) throws ITMException {
    PreparedStatement pst = null;
    ResultSet rset = null;
    Connection con = null;
    int count = 0;
    int exeCount = 0;
    
    String descr = "";
    int decOpt = 0;
    String round = "N";
    int roundTO = 0;
    String chgUser = "";
    String chgTerm = "";
    
    ConnDriver connDriver = new ConnDriver();
    
    chgUser = userInfo.getLoginCode();
    chgTerm = userInfo.getRemoteHostName();
    
	try {
		// Only an over-long terminal name is cut to 15 characters; the getRemoteHost fallback is
		// used as returned.
		if (chgTerm != null && chgTerm.length() > 15) {
			chgTerm = chgTerm.substring(0, 15);
		} else if (chgTerm == null || chgTerm.length() == 0) {
		  chgTerm = userInfo.getRemoteHost();
		}
		BISDictionary bisDictionary = new BISDictionary();
		con = connDriver.getConnectDB(userInfo.getTransDB());
		String itemCode = object.optString("item_code");
		String packing = object.optString("packing");
		// optDouble gives 0 when "factor" is missing or not numeric, and that 0 is written on update.
		double factor = object.optDouble("factor", 0);
		String standardUnit = object.optString("std_unit");
		JSONObject bisObj = new JSONObject();
		// The dictionary entry maps the packing text (PHRASE) to the standard unit (RES_VALUE),
		// tagged with the enterprise and the entity id from extract_phy_attrib_1.
		bisObj.put("PHRASE", packing);
		bisObj.put("RES_VALUE", standardUnit);
		bisObj.put("PHRASE_SCOPE", "E");
		bisObj.put("RES_TYPE", "D");
		bisObj.put("USER_ID", userInfo.getEnterprise());
		bisObj.put("BIS_ENTITY_ID", object.optString("extract_phy_attrib_1"));
		bisDictionary.InsertOrUpdateBISDictionary(bisObj, null, userInfo);
		String sql = "SELECT COUNT(*) AS COUNT FROM UOMCONV WHERE ITEM_CODE=? AND UNIT__FR=?";
		pst = con.prepareStatement(sql);
		pst.setString(1, itemCode);
		pst.setString(2, standardUnit);
		rset = pst.executeQuery();
		if (rset.next()) {
		  count = rset.getInt("COUNT");
		}
		rset.close();
		rset = null;
		pst.close();
		pst = null;
		// An update changes only FACT; the row's rounding and change-audit columns keep their
		// existing values.
		if (count > 0) {
			String updateSql = "UPDATE UOMCONV SET FACT=? WHERE ITEM_CODE=? AND UNIT__FR=?";
			pst = con.prepareStatement(updateSql);
			pst.setDouble(1, factor);
			pst.setString(2, itemCode);
			pst.setString(3, standardUnit);
			exeCount = pst.executeUpdate();
			if (exeCount > 0) {
			  con.commit();
			}
			if (pst != null) {
              pst.close();
              pst = null;
            } 
		} else {
			// Inserted rows carry ROUND "N" and ROUND_TO 0. As a result, getRndamt returns
			// quantities converted through them without rounding.
			String insertSql = "Insert into UOMCONV (UNIT__FR,UNIT__TO,ITEM_CODE,DESCR,DEC_OPT,ROUND,ROUND_TO,CHG_USER,CHG_TERM,CHG_DATE,FACT) values (?,?,?,?,?,?,?,?,?,?,?)";
			pst = con.prepareStatement(insertSql);
			pst.setString(1, standardUnit);
			// A new row converts the standard unit to itself, with the factor from the request.
			pst.setString(2, standardUnit);
			pst.setString(3, itemCode);
			pst.setString(4, descr);
			pst.setInt(5, decOpt);
			pst.setString(6, round);
			pst.setInt(7, roundTO);
			pst.setString(8, chgUser);
			pst.setString(9, chgTerm);
			pst.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			pst.setDouble(11, factor);
			exeCount = pst.executeUpdate();
            if (exeCount > 0) {
              con.commit();
            }
            if (pst != null) {
              pst.close();
              pst = null;
            }
		}
	} catch (Exception e) {
		 BaseLogger.log("2", userInfo, null, "ItemUOM getStandardQuantity Exception : [" + E12GenericUtility.getStackTrace(e) + "]");
         throw new ITMException(e);
	} finally {
		try {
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
          } catch (Exception e) {
            BaseLogger.log("2", userInfo, null, "ItemUOM getStandardQuantity finally Exception : [" + E12GenericUtility.getStackTrace(e) + "]");
            throw new ITMException(e);
          }
	}
	
	return exeCount;
  }
  /**
   * This method used to calculate round off quantity value.
   * @param newQty
   * @param round
   * @param roundTo
   * @return
   */
  public double getRndamt(double newQty, String round, double roundTo) {
    // lcMultiply keeps the sign. A negative quantity with a nonzero step is rounded as its
    // absolute value and negated at the end. So X and R move it away from zero and P moves it
    // toward zero: -17 with step 5 and code X gives -20.
    double lcMultiply = 1;
    try {
      // A null code throws here, and the catch returns the quantity untouched.
      round = round.toUpperCase();
      if ((newQty < 0) && (roundTo != 0)) {
        lcMultiply = -1;
        newQty = Math.abs(newQty);
      } else {
        // Zero, code N, or a zero step return the input as is, which also keeps the modulo below
        // from running with a zero step.
        if ((newQty == 0)) {
          return newQty;
        } else {
          if ((round.trim().equals("N"))) {
            return newQty;
          }
          if ((roundTo == 0)) {
            return newQty;
          }
        }
      }
      // If round='X' i.e value should round high 
      if ((round.trim().equals("X"))) {
        // Raises to the next multiple of the step: 17 with step 5 gives 20, and an exact multiple
        // stays as it is.
        if ((newQty % roundTo) > 0) {
          newQty = newQty - (newQty % roundTo) + roundTo;
        }
      }
      // If round='P' i.e value should round Low 
      if ((round.trim().equals("P"))) {
        // Drops the remainder: 17 with step 5 gives 15.
        newQty = newQty - (newQty % roundTo);
      }
      
      //If round='R' i.e value should round standard 
      if ((round.trim().equals("R"))) {
        // A remainder below half the step rounds down, and half or more rounds up. With step 5, 17
        // (remainder 2) gives 15 and 18 gives 20. Any code other than X, P or R leaves the value
        // unchanged.
        if ((newQty % roundTo) < roundTo / 2) {
          newQty = newQty - (newQty % roundTo);
        } else {
          newQty = newQty - (newQty % roundTo) + roundTo;
        }
      }
      BaseLogger.log("3", null, null, "newQty[" + newQty + "]");
      BaseLogger.log("3", null, null, "lcMultiply[" + lcMultiply + "]");
      newQty = newQty * lcMultiply;
      BaseLogger.log("3", null, null, "newQty * lcMultiply[" + newQty + "]");
      // Steps of exactly 1, 0.1, 0.01, 0.001 or 0.0001, compared as doubles, go through
      // getRequiredDecimal. That pass trims binary noise such as 0.30000000000000004 to 0.3. Every
      // other step skips it.
      if (roundTo == 1) {
    	newQty = getRequiredDecimal(newQty, 0);
      } else {
    	if (roundTo == 0.1) {
    	  newQty = getRequiredDecimal(newQty, 1);
        } else {
          if (roundTo == 0.01) {
        	newQty = getRequiredDecimal(newQty, 2);
          } else {
            if (roundTo == 0.001) {
              newQty = getRequiredDecimal(newQty, 3);
            } else {
              if (roundTo == 0.0001) {
            	newQty = getRequiredDecimal(newQty, 4);
        	  }
            }
          }
        }
      }
      BaseLogger.log("3", null, null, "after rounding newQty[" + newQty + "]");
    } catch (Exception e) {
      // Errors are logged at level 3, and the value reached so far is returned.
      BaseLogger.log("3", null, null, "Exception in ItemUOM :Conversion Qty ::" + e.getMessage() + ":");
    }
    return (newQty);
  }

  /**
   * Formats the passed value with at most six fraction digits; the precision argument is not applied.
   * @param actVal
   * @param prec
   * @return double
   */
  public double getRequiredDecimal(double actVal, int prec)
  {
    // The integer instance with six fraction digits allows up to six decimals, for example
    // 12.3456789 gives 12.345679. The English format is used whatever the server's locale, and
    // its grouping commas are removed before parsing.
    NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.ENGLISH);
    String strValue = null;
    Double DoubleValue = new Double(actVal);
    numberFormat.setMaximumFractionDigits(6);
    strValue = numberFormat.format(DoubleValue);
    strValue = strValue.replaceAll(",", "");
    return Double.parseDouble(strValue);
  }
  
  /**
   * Chooses the row the same way as getStandardQuantity, item-specific over "X", but returns only
   * FACT without rounding. It returns 0 when no row matches or the query fails, and the error is
   * logged rather than thrown. The caller keeps ownership of the connection.
   */
  public double getUOMCONVFactor(String itemCode, String unitFR, Connection con) throws ITMException {
    double factor = 0.0;
    PreparedStatement pst = null;
    ResultSet rset = null;
    String itemCodeDB = "";
    
    try {
        String sql = "SELECT ITEM_CODE, FACT FROM UOMCONV WHERE UNIT__FR=? AND ITEM_CODE IN (?,?)";
        pst = con.prepareStatement(sql);
        pst.setString(1, unitFR);
        pst.setString(2, "X");
        pst.setString(3, itemCode);
        rset = pst.executeQuery();
        while (rset.next()) {
          itemCodeDB = E12GenericUtility.checkNull(rset.getString("ITEM_CODE"));
          if ("X".equalsIgnoreCase(itemCodeDB)) {
            factor = rset.getDouble("FACT");
          } else {
            factor = rset.getDouble("FACT");  
            break;
          }
        }
        pst.close();
        pst = null;
        rset.close();
        rset = null;
    } catch (Exception e) {
      BaseLogger.log("0", null, null, " ItemUOM getUOMCONVFactor :::[" + E12GenericUtility.getStackTrace(e) + "]");
    } finally {
      try {
        if (pst != null) {
          pst.close();
          pst = null;
        }
        if (rset != null) {
          rset.close();
          rset = null;
        }
      } catch (Exception e) {
        BaseLogger.log("2", null, null, "ItemUOM getUOMCONVFactor finally Exception : [" + E12GenericUtility.getStackTrace(e) + "]");
      }
    }
    BaseLogger.log("3", null, null, " ItemUOM getUOMCONVFactor factor : [" + factor + "]");
    return factor;
  }
}
