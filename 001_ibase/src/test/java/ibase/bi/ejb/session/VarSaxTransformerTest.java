/*
 * Runs a SAX parse that sums one tag per group of other tags. nameValueMap maps a result name to
 * the tag to add up, and nameGroupMap lists the grouping tags; getLocValueMap then gives, for each
 * name, totals keyed by the group values joined with ~.
 */
package ibase.bi.ejb.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class VarSaxTransformerTest
{
	@Test
	public void sumsATagPerGroupOfOtherTags(@TempDir File dir) throws Exception
	{
		File xmlFile = new File(dir, "data.xml");
		Files.writeString(xmlFile.toPath(), "<Root>"
			+ "<detail><site>S1</site><item>A</item><qty>2.5</qty></detail>"
			+ "<detail><site>S1</site><item>A</item><qty>1.5</qty></detail>"
			+ "<detail><site>S1</site><item>B</item><qty>4</qty></detail>"
			+ "<detail><site>S2</site><item>A</item><qty></qty></detail>"
			+ "</Root>");
		HashMap nameValueMap = new HashMap();
		nameValueMap.put("TOTAL_QTY", "qty");
		HashMap nameGroupMap = new HashMap();
		nameGroupMap.put("TOTAL_QTY", new ArrayList(Arrays.asList("site", "item")));

		VarSaxTransformer transformer = new VarSaxTransformer();
		transformer.setNameValueMap(nameValueMap);
		transformer.setNameGroupMap(nameGroupMap);
		transformer.parse(xmlFile.toURI().toString());

		HashMap totals = (HashMap) transformer.getLocValueMap().get("TOTAL_QTY");
		assertEquals(3, totals.size());
		// S1~A adds 2.5 and 1.5 to get 4.0. The empty qty still creates the S2~A group, with a
		// total of 0.0, which makes three groups in all.
		assertEquals(4.0, totals.get("S1~A"));
		assertEquals(4.0, totals.get("S1~B"));
		assertEquals(0.0, totals.get("S2~A"));
	}
}
