/*
 * Runs intent and entity recognition against a local stub of the Python AI services. setUp points
 * the data-extraction and SQL-execution service ports at the stub, seeds the stub's index, and
 * stores API keys, intents with their arguments, an entity with vector lookup and a dictionary
 * alias. processIntent takes text, user and request id joined by ~ and answers JSON with the
 * intent, its entities and the agent details; invokeIntent sends the intent list to the service.
 * Both tests share the stub and the static service configuration.
 */
package ibase.bis.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;
import stubs.PythonAIServices;

public class OpenAiApiTest
{
	private static PythonAIServices python;
	private static UserInfoBean userInfo;

	@BeforeAll
	public static void setUp() throws Exception
	{
		python = new PythonAIServices(0, null);
		// The index maps an intent id with a __2 suffix to its description, and an item code to
		// its description. The recognised intent keeps the suffix in id but drops it in name and
		// pinecone_intent_id.
		python.getIndex().put("SALES_BY_ITEM__2", "sales of :PRODUCT in :YEAR");
		python.getIndex().put("IT-BRASS", "BRASS VALVE");
		// The ports are written into shared static configuration maps, with a leading colon.
		CommonConstants.EXTRACTION_PYTHON_SERVICES.get("DATA_EXTRACTOR").put("PORT", ":" + python.getPort());
		CommonConstants.PYTHON_SERVICES.get("SQL_EXECUTION").put("PORT", ":" + python.getPort());
		userInfo = TestData.userInfo("AIUSER", "ENTAI");
		// The key rows belong to enterprise ENTAI, the second argument of TestData.userInfo. The
		// vector lookup row gives only a service path.
		TestData.execute("INSERT INTO ENT_EXT_API_KEY (ENTERPRISE, API_NAME, API_KEY, API_URL) VALUES ('ENTAI', 'OpenAI', 'oa-key', NULL), ('ENTAI', 'PineCone', 'pc-key', NULL),"
			+ " ('ENTAI', 'VectorLookup', NULL, 'proteusservices/VectorLookup/getVectorLookup')");
		TestData.execute("INSERT INTO BIS_INTENT (BIS_INTENT_ID, APPLICATION, APPL_DESCR) VALUES ('SALES_BY_ITEM', 'SAL', 'Sales'), ('STOCK_LEVEL', 'INV', 'Inventory')");
		TestData.execute("INSERT INTO BIS_INTENT_ARGS (BIS_INTENT_ID, SEQ_NO, ENTITY_ID, ARG_SOURCE) VALUES ('SALES_BY_ITEM', 1, 'ITEM', 'I'), ('SALES_BY_ITEM', 2, 'YEAR', 'I'),"
			+ " ('SALES_BY_ITEM', 3, 'DATE_RANGE', 'I'), ('SALES_BY_ITEM', 4, 'CURRENCY', 'O'), ('STOCK_LEVEL', 1, 'ITEM', 'I')");
		TestData.execute("INSERT INTO BIS_ENTITY (ENTITY_ID, VECTOR_LOOKUP, LOOKUP_METHOD) VALUES ('PRODUCT', 'Y', 'item_code')");
		// The phrase ITEM under Sales, the description of application SAL, resolves to PRODUCT.
		// Because PRODUCT has VECTOR_LOOKUP Y, the value "brass" is looked up to IT-BRASS with its
		// description BRASS VALVE.
		TestData.execute("INSERT INTO BIS_DICTIONARY (PHRASE, BIS_ENTITY_ID, PHRASE_SCOPE, RES_VALUE, USER_ID) VALUES ('ITEM', 'Sales', 'vision_assistant', 'PRODUCT', 'AIUSER')");
	}

	@AfterAll
	public static void stop()
	{
		python.stop();
	}

	@Test
	public void findsTheIntentAndItsEntitiesThroughAliasesAndLookups() throws Exception
	{
		BISIntentNEntityRecognitionProcess agent = BISIntentNEntityRecognitionProcess.getNLPAgent(userInfo);
		JSONObject result = new JSONObject(agent.processIntent("show sales of item brass in year 2024 from 01-01-2024 to 31-03-2024~AIUSER~u1"));
		assertEquals("SALES_BY_ITEM", result.getJSONObject("intent").getString("name"));
		assertEquals("SALES_BY_ITEM__2", result.getJSONObject("intent").getString("id"));
		assertEquals("sales of :PRODUCT in :YEAR", result.getString("intent_descr"));
		assertEquals("SALES_BY_ITEM", result.getString("pinecone_intent_id"));
		JSONArray entities = result.getJSONArray("entities");
		JSONObject product = entities.getJSONObject(0);
		assertEquals("PRODUCT", product.getString("entity"));
		assertEquals("IT-BRASS", product.getString("value"));
		assertEquals("BRASS VALVE", product.getString("lookup_descr"));
		assertEquals("ITEM", product.getString("open_ai_entity"));
		assertEquals("brass", product.getString("open_ai_entity_value"));
		assertEquals("2024", entities.getJSONObject(1).getString("value"));
		assertEquals("01-01-2024", entities.getJSONObject(2).getString("value"));
		assertEquals("to", entities.getJSONObject(3).getString("entity"));
		assertEquals("OpenAI", result.getJSONObject("nlp_details").getString("NLP_AGENT"));

		// Text that matches no intent answers with Errors naming that text. A request without the
		// id part also answers with Errors.
		String noIntent = agent.processIntent("hello there~AIUSER~u2");
		assertTrue(noIntent.contains("Errors") && noIntent.contains("No intent found for: hello there"), noIntent);
		assertTrue(agent.processIntent("sales of item brass~AIUSER").contains("Errors"));
	}

	@Test
	public void invokeIntentSendsTheIntentListAndAnswersTheService() throws Exception
	{
		// The agent configured for this user is an OpenAiApi. Its invokeIntent takes words joined
		// by + and receives the user and the request id as separate arguments.
		OpenAiApi agent = (OpenAiApi) BISIntentNEntityRecognitionProcess.getNLPAgent(userInfo);
		JSONObject answer = new JSONObject(agent.invokeIntent(userInfo, "stock+level+of+item+pipe", "AIUSER", "u3"));
		assertEquals("STOCK_LEVEL", answer.getString("intent"));
		assertEquals("pipe", answer.getJSONArray("entities").getJSONObject(0).getString("value"));
		JSONObject request = python.getReceived().get(python.getReceived().size() - 1);
		// The request lists each intent as its domain, its name and its input arguments, each line
		// starting with a newline, and carries the enterprise's key and the enterprise itself.
		assertEquals("\ndomain:Sales, intent: SALES_BY_ITEM, entities: 'ITEM', 'YEAR', 'DATE_RANGE'\ndomain:Inventory, intent: STOCK_LEVEL, entities: 'ITEM'", request.getString("INTENT_LIST"));
		assertEquals("oa-key", request.getString("openAI_APIKey"));
		assertEquals("ENTAI", request.getString("enterprise"));
	}
}
