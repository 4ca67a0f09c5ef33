/*
 * Checks unit-of-measure conversion in four parts: quantities converted through UOMCONV factors
 * with per-row rounding, the rounding rule by itself, locale-independent decimals, and learning a
 * packing that stores both a conversion factor and a dictionary phrase. The tests read and write
 * the shared test database through TestData and a driver connection.
 */
package ibase.ai.entityid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;

public class ItemUOMTest
{
	@Test
	public void standardQuantityTakesTheItemsOwnConversionOverTheWildcard() throws Exception
	{
		// Item X acts as the fallback row, with factor 12 and no rounding, while UM1 has its own
		// factor 10 that rounds by P to steps of 25.
		TestData.execute("INSERT INTO UOMCONV (UNIT__FR, UNIT__TO, ITEM_CODE, FACT, ROUND, ROUND_TO) VALUES ('DOZ', 'NOS', 'X', 12, 'N', 0), ('DOZ', 'NOS', 'UM1', 10, 'P', 25)");
		ItemUOM itemUOM = new ItemUOM();
		try (Connection conn = new ConnDriver().getConnectDB("Driver"))
		{
			// UM9 has no row of its own, so the fallback gives 2 × 12 = 24. For UM1, the grouped
			// "1,251" reads as 1251, times 10 is 12510, and P rounds it down to the multiple of
			// 25, which is 12500. Text that is not a number gives 0.
			assertEquals(24.0, itemUOM.getStandardQuantity("2", "UM9", "DOZ", conn));
			assertEquals(12500.0, itemUOM.getStandardQuantity("1,251", "UM1", "DOZ", conn));
			assertEquals(10.0, itemUOM.getUOMCONVFactor("UM1", "DOZ", conn));
			assertEquals(0.0, itemUOM.getStandardQuantity("many", "UM1", "DOZ", conn));
		}
	}

	@Test
	public void roundsUpDownToNearestOrNot()
	{
		ItemUOM itemUOM = new ItemUOM();
		// X rounds up, away from zero (7→10, −7→−10), P rounds down (7→5), R rounds to the nearest
		// step with halves going up (7.5→10, 7.4→5), and N leaves the value alone. Under X, a step
		// of 0 leaves 7 as it is.
		assertEquals(10.0, itemUOM.getRndamt(7, "X", 5));
		assertEquals(10.0, itemUOM.getRndamt(10, "X", 5));
		assertEquals(5.0, itemUOM.getRndamt(7, "P", 5));
		assertEquals(10.0, itemUOM.getRndamt(7.5, "R", 5));
		assertEquals(5.0, itemUOM.getRndamt(7.4, "R", 5));
		assertEquals(7.0, itemUOM.getRndamt(7, "N", 5));
		assertEquals(7.0, itemUOM.getRndamt(7, "X", 0));
		assertEquals(-10.0, itemUOM.getRndamt(-7, "X", 5));
	}

	@Test
	public void requiredDecimalIsTheSameInAnyLocale()
	{
		// The German default writes 1234.5 as 1234,5, and the result must not change because of
		// that. The finally block restores the default so later tests see the locale they started
		// with.
		Locale locale = Locale.getDefault();
		try
		{
			Locale.setDefault(Locale.GERMANY);
			assertEquals(1234.5, new ItemUOM().getRequiredDecimal(1234.5, 1));
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	public void learnsAPackingAndItsFactor() throws Exception
	{
		UserInfoBean userInfo = TestData.userInfo("UOMUSER", "ENTUOM");
		JSONObject packing = new JSONObject().put("item_code", "UM2").put("packing", "CARTON").put("factor", 24).put("std_unit", "CTN").put("extract_phy_attrib_1", "STEEL");
		ItemUOM itemUOM = new ItemUOM();
		assertEquals(1, itemUOM.updateOrInsertUOM(userInfo, packing));
		try (Connection conn = new ConnDriver().getConnectDB("Driver"))
		{
			assertEquals(24.0, itemUOM.getUOMCONVFactor("UM2", "CTN", conn));
			// put changes the same JSONObject, so each call resends the packing with only the
			// factor replaced. Each call still answers 1, and a fractional factor is kept as 2.5.
			assertEquals(1, itemUOM.updateOrInsertUOM(userInfo, packing.put("factor", 36)));
			assertEquals(36.0, itemUOM.getUOMCONVFactor("UM2", "CTN", conn));
			assertEquals(1, itemUOM.updateOrInsertUOM(userInfo, packing.put("factor", 2.5)));
			assertEquals(2.5, itemUOM.getUOMCONVFactor("UM2", "CTN", conn));
		}
		// The learned phrase is stored under the packing's extract_phy_attrib_1 value and under
		// the second argument given to TestData.userInfo, not the first.
		assertEquals("CTN", new CommonDBAccessEJB().getDBColumnValue("BIS_DICTIONARY", "RES_VALUE", "WHERE PHRASE = 'CARTON' AND BIS_ENTITY_ID = 'STEEL' AND USER_ID = 'ENTUOM'"));
	}
}
