/*
 * Tests ItemLookUp on an item master seeded once before all tests. Setup creates a PIPE type with
 * four attribute labels and four items, one of which is stopped with a replacement. It also adds a
 * dictionary phrase, a customer item and two BOX-to-NOS conversion rows. The tests check line
 * matching, quantity conversion, the insertion of only new items, the alias lookup order and the
 * type's labels.
 */
package ibase.ai.entityid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;

public class ItemLookUpTest
{
	private static UserInfoBean userInfo;

	@BeforeAll
	public static void setUp() throws Exception
	{
		userInfo = TestData.userInfo("ITEMUSER", "ENTIT");
		// Labels the PIPE type's four physical attributes, expected back in order from
		// setPhyAttributeLbl.
		TestData.execute("INSERT INTO ITEM_TYPE (ITEM_TYPE, PHY_ATTRIB_1, PHY_ATTRIB_2, PHY_ATTRIB_3, PHY_ATTRIB_4) VALUES ('PIPE', 'Material', 'Size', 'Grade', 'Pack')");
		String item = "INSERT INTO ITEM (ITEM_CODE, DESCR, ITEM_TYPE, PHY_ATTRIB_1, PHY_ATTRIB_2, PHY_ATTRIB_3, PHY_ATTRIB_4, PHY_ATTRIB_5, UNIT, UNIT__SAL, ACTIVE, STOP_BUSINESS, ITEM_CODE__NEW) VALUES (?, ?, 'PIPE', ?, ?, ?, ?, ?, 'NOS', 'BOX', 'Y', ?, ?)";
		// LP100 and LP101 share attributes 1 and 2 and differ at attribute 3 (SCH40 or SCH80), so
		// only the third decides between them.
		TestData.execute(item, "LP100", "PVC PIPE 1 INCH", "LPVC", "1IN", "SCH40", "BOX", "A", "N", null);
		TestData.execute(item, "LP101", "PVC PIPE 1 INCH HEAVY", "LPVC", "1IN", "SCH80", "BOX", "B", "N", null);
		// LP200 has STOP_BUSINESS 'Y' and names LP201 as its new code, so a line matching it is
		// expected to end on LP201.
		TestData.execute(item, "LP200", "COPPER WIRE", "LCU", "2MM", "", "", "", "Y", "LP201");
		TestData.execute(item, "LP201", "COPPER WIRE NEW", "LCU2", "2MM", "", "", "", "N", null);
		TestData.execute("INSERT INTO BIS_DICTIONARY (PHRASE, BIS_ENTITY_ID, RES_VALUE, USER_ID) VALUES ('POLYVINYL', 'phy_attrib_1', 'LPVC', 'ITEMUSER')");
		// The customer item code LP101__01 of customer LC1 is expected to resolve to item LP101.
		TestData.execute("INSERT INTO CUSTOMERITEM (CUST_CODE, ITEM_CODE, DESCR) VALUES ('LC1', 'LP101__01', 'SPECIAL WIDGET')");
		// Two BOX-to-NOS rows: item X with factor 10, and LP100 with factor 12, ROUND 'X' and
		// ROUND_TO 5.
		TestData.execute("INSERT INTO UOMCONV (UNIT__FR, UNIT__TO, ITEM_CODE, FACT, ROUND, ROUND_TO) VALUES ('BOX', 'NOS', 'X', 10, 'N', 0), ('BOX', 'NOS', 'LP100', 12, 'X', 5)");
	}

	@Test
	public void matchesLinesThroughAliasesAttributesCustomerItemsAndReplacements() throws Exception
	{
		JSONArray lines = new JSONArray()
			.put(new JSONObject().put("extract_phy_attrib_1", "POLYVINYL").put("extract_phy_attrib_2", "1IN").put("extract_phy_attrib_3", "SCH40").put("extract_phy_attrib_4", "BOX").put("packing", "BOX").put("quantity", "12").put("extract_descr", "pvc pipe"))
			.put(new JSONObject().put("extract_phy_attrib_1", "LCU").put("extract_phy_attrib_2", "N/A").put("quantity", "3"))
			.put(new JSONObject().put("extract_phy_attrib_1", "UNKNOWN").put("extract_descr", " Special Widget ").put("quantity", "2"));
		JSONObject extracted = new JSONObject().put("lines", lines);
		// The chain "OCR-AI-IL-UC" and ent_code LC1 give the lookup its steps and its customer.
		new ItemLookUp().itemCodeLookUp(extracted, "OCR-AI-IL-UC".split("-"), userInfo, new JSONObject().put("ent_code", "LC1"));

		JSONObject exact = lines.getJSONObject(0);
		assertEquals("LP100", exact.getString("item_code"));
		assertEquals("PVC PIPE 1 INCH", exact.getString("descr"));
		// 12 BOX of LP100 at factor 12 is 144, and the test expects 145 under LP100's rounding
		// row.
		assertEquals(145.0, exact.getDouble("stan_qty"));
		assertEquals(12.0, exact.getDouble("factor"));
		assertEquals("Material", exact.getString("phy_attr_lbl_1"));
		assertEquals("LP201", lines.getJSONObject(1).getString("item_code"));
		assertEquals("COPPER WIRE NEW", lines.getJSONObject(1).getString("descr"));
		assertEquals("LP101", lines.getJSONObject(2).getString("item_code"));
		assertEquals(20.0, lines.getJSONObject(2).getDouble("stan_qty"));
	}

	@Test
	public void updateItemCodeAddsOnlyNewItems() throws Exception
	{
		JSONObject items = new JSONObject()
			.put("1", new JSONObject().put("item_code", "LP100").put("descr", "again").toString())
			.put("2", new JSONObject().put("item_code", "LN300").put("descr", "NEW VALVE").put("packing", "PCS").put("phy_attrib_1", "BRASS").toString());
		// Only LN300 is new, so one item is added, and LP100 keeps its description (checked
		// below).
		assertEquals(1, new ItemLookUp().updateItemCode(userInfo, items));
		CommonDBAccessEJB db = new CommonDBAccessEJB();
		assertEquals("NEW VALVE", db.getDBColumnValue("ITEM", "DESCR", "WHERE ITEM_CODE = 'LN300'"));
		// The new item's ITEM_TYPE is expected to come from its packing, PCS.
		assertEquals("PCS", db.getDBColumnValue("ITEM", "ITEM_TYPE", "WHERE ITEM_CODE = 'LN300'"));
		assertEquals("PVC PIPE 1 INCH", db.getDBColumnValue("ITEM", "DESCR", "WHERE ITEM_CODE = 'LP100'"));
	}

	@Test
	public void aliasesFromTheMostSpecificKeyAndLabelsOfAType() throws Exception
	{
		// Keys run from most to least specific: value_field_attrib, value_field, value_attrib,
		// value.
		JSONObject aliases = new JSONObject().put("BOX_packing_LPVC", "B1").put("BOX_packing", "B2").put("BOX_LPVC", "B3").put("BOX", "B4");
		ItemLookUp lookUp = new ItemLookUp();
		assertEquals("B1", lookUp.getValueForAlias(aliases, "BOX", "packing", "LPVC"));
		assertEquals("B2", lookUp.getValueForAlias(aliases, "BOX", "packing", "OTHER"));
		assertEquals("B3", lookUp.getValueForAlias(aliases, "BOX", "unit", "LPVC"));
		assertEquals("B4", lookUp.getValueForAlias(aliases, "BOX", "unit", "OTHER"));
		// With no key for CTN the value itself comes back.
		assertEquals("CTN", lookUp.getValueForAlias(aliases, "CTN", "unit", "OTHER"));
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB()))
		{
			assertEquals(Arrays.asList("Material", "Size", "Grade", "Pack"), lookUp.setPhyAttributeLbl("PIPE", conn));
		}
	}
}
