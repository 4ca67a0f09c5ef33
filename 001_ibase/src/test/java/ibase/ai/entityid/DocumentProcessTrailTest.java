/*
 * Tests DocumentProcessTrail against the test database and in memory. The first test stores OCR
 * trail rows, loads them back by document, method and step, and checks the last response, the
 * error info and a long request. The second test builds the JSON trail of a method chain and of
 * one step.
 */
package ibase.ai.entityid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.utility.UserInfoBean;

public class DocumentProcessTrailTest
{
	@Test
	public void storesAStepAndLoadsItBack() throws Exception
	{
		UserInfoBean userInfo = TestData.userInfo("TRAILUSER", "ENTTR");
		DocumentProcessTrail trail = new DocumentProcessTrail();
		// 1500 characters, so the stored request can be checked against the 999-character length
		// expected below.
		String longRequest = "R".repeat(1500);
		assertEquals(1, trail.insertIntoDocProcTrail("TD1", "OCR-AI", "OCR", "page one text", longRequest, "", userInfo));
		// A second row for the same document, method and step; loading is expected to return this
		// latest response and its error info.
		assertEquals(1, trail.insertIntoDocProcTrail("TD1", "OCR-AI", "OCR", "page one, read again", "{}", "none", userInfo));

		DocumentProcessTrail loaded = new DocumentProcessTrail();
		loaded.configureProcTrail("TD1", "OCR-AI", "OCR", userInfo);
		assertEquals("page one, read again", loaded.getResponseData());
		assertEquals("none", loaded.getErrorInfo());
		// Loading step "AI" of the same document is expected to yield the same response as step
		// "OCR".
		loaded.configureProcTrail("TD1", "OCR-AI", "AI", userInfo);
		assertEquals("page one, read again", loaded.getResponseData());

		trail.insertIntoDocProcTrail("TD2", "OCR", "OCR", "x", longRequest, "", userInfo);
		loaded.configureProcTrail("TD2", "OCR", "OCR", userInfo);
		assertEquals(999, loaded.getRequestParams().length());
	}

	@Test
	public void buildsTheTrailOfAMethodChain()
	{
		DocumentProcessTrail trail = new DocumentProcessTrail();
		// The chain "OCR-AI-IL" gives one entry per step, each carrying the whole chain as
		// PROC_MTD and an empty RESPONSE_DATA.
		JSONObject json = trail.createDocTrailJSON("OCR-AI-IL".split("-"), "OCR-AI-IL");
		assertEquals(3, json.length());
		assertEquals("OCR-AI-IL", json.getJSONObject("IL").getString("PROC_MTD"));
		assertEquals("", json.getJSONObject("IL").getString("RESPONSE_DATA"));
		JSONObject step = trail.setProcTrailJSON("OCR-AI-IL", "data", "request", "error");
		assertEquals("data", step.getString("RESPONSE_DATA"));
		assertEquals("request", step.getString("REQUEST_PARAM"));
		assertEquals("error", step.getString("ERROR_INFO"));
	}
}
