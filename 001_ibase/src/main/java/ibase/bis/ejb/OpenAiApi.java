/*
 * Turns one user sentence into an intent and a list of entities by calling a remote intent
 * service, then resolving names through the BIS dictionary and an optional vector lookup service.
 * processIntent calls invokeIntent, which builds the list of known intents with createIntentList
 * and posts it, with the text, to the SQL_EXECUTION service. The reply's intent and entities are
 * then mapped to dictionary aliases. Any unmapped intent, and each entity whose type has vector
 * lookup enabled, is sent to the DATA_EXTRACTOR service. The result is one JSON string holding the
 * intent, its ranking, the entities and timing details; processIntent returns errors as that
 * string rather than throwing them.
 */
package ibase.bis.ejb;

import ibase.bis.bean.BusinessIntentArg;
import ibase.bis.utility.BISDictionary;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.APIUtility;
import ibase.webitm.utility.ITMException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A concrete intent and entity recognizer whose intent detection runs on the remote service this
 * class posts to.
 */
public class OpenAiApi extends BISIntentNEntityRecognitionProcess{
	/**
	 * Written as NLP_AGENT in the nlp_details block of each successful response.
	 */
	private final String NLP_AGENT = "OpenAI";
	/**
	 * Not assigned anywhere in this class; processIntent builds and returns its own local of the
	 * same name.
	 */
	JSONObject nlpDetailJson=null;
	@Override
	public String processIntent(String inputString) throws ITMException {
		BaseLogger.log("3", getUserInfo(), null, "In processIntent :: inputString line no 32:::"+inputString);
		String responseStr = "";
		BISDictionary bi = new BISDictionary();
		BusinessIntentEJB bisIntentEjb = new BusinessIntentEJB();
		E12GenericUtility e12GenericUtility=new E12GenericUtility();
		JSONObject response = new JSONObject();
		try {
			JSONObject bisDictResp = bi.getProductIdentificationAlias(getUserInfo());
			// The input may carry caller details after "~": "show sales~u1~abc" gives text "show
			// sales", userId "u1" and uuid "abc". With no "~", userId and uuid stay empty strings.
			String[] inputStringSplit = inputString.split("~");
			String tempInputStr = ""; 
			String userId       = "";
 			String uuid         = ""; 
			if(inputStringSplit.length==1) {
				tempInputStr = inputStringSplit[0];
			}else {
				tempInputStr = inputStringSplit[0];
				userId       = inputStringSplit[1];
 				uuid         = inputStringSplit[2]; 
			}
			// Only the copy sent to the intent service is URL-encoded; tempInputStr stays raw,
			// because later steps search it for entity values and rewrite it.
			String currentInputString = URLEncoder.encode(tempInputStr, CommonConstants.ENCODING);
			long startTime = System.currentTimeMillis();
			String invokeRes = invokeIntent(getUserInfo(), currentInputString,userId,uuid);
			String intentAliasVal = "";
			// An empty reply, or one whose text contains "Errors", is passed back to the caller
			// unchanged and skips all alias and lookup work.
			if("".equals(E12GenericUtility.checkNull(invokeRes)) || (invokeRes.indexOf("Errors") != -1)){
				return invokeRes;    
			}else {
				JSONObject invokeResObj = new JSONObject(invokeRes);
				BaseLogger.log("3", getUserInfo(), null, "In processIntent :: invokeResObj line no 50:::"+invokeResObj);
				String intentVal = invokeResObj.getString("intent");
				String domainVal = invokeResObj.getString("domain");
				intentAliasVal = bi.getValueForAlias(bisDictResp,intentVal,domainVal,"vision_assistant");
				BaseLogger.log("3", getUserInfo(), null, "In processIntent :: intentAliasVal line no 52:::"+intentAliasVal);
				JSONArray intentArr = new JSONArray();
				JSONObject intentJson = new JSONObject();
				String intentDescription = "";
				// If the dictionary gives back the intent name unchanged, no alias exists, so the
				// intent is resolved by a vector lookup. Otherwise the alias is used directly with
				// a fixed id.
				if(intentAliasVal.equals(intentVal)) {
				String intQueryString = "";
				String intPineConeVectorURL = "";
				Map<String, Map<String, String>> pythonServicesMap = CommonConstants.EXTRACTION_PYTHON_SERVICES;
				APIUtility apiUtility = new APIUtility();
				String serverUrl="";
				if (pythonServicesMap != null) {
			    	Map<String, String> proteusSenseServiceDetails = pythonServicesMap.get("DATA_EXTRACTOR");
					String protocol = proteusSenseServiceDetails.get("PROTOCOL");
					String host     = proteusSenseServiceDetails.get("HOST");
					String port     = E12GenericUtility.checkNull(proteusSenseServiceDetails.get("PORT"));
					String path     = apiUtility.getAPIUrl(getUserInfo(), "VectorLookup");
					// server_url is filled only when the configured VectorLookup path contains
					// "WeaviateVector"; otherwise it is sent as an empty string.
					if (path.contains("WeaviateVector")) {
						serverUrl = apiUtility.getAPIUrl(getUserInfo(), "WeaviateVector");
					}
					intPineConeVectorURL = String.format("%s://%s%s/%s", protocol, host, port, path);
			    } 
				
				ArrayList<String> openaiParams =	apiUtility.getAPIKey(getUserInfo(),"OpenAI");
				ArrayList<String> pineConeAPIParams = apiUtility.getAPIKey(getUserInfo(),"PineCone");
				
				JSONObject currentIntentJson = new JSONObject();
				String entitiesVal = "";
				JSONObject entitiesJsonObject = new JSONObject();
				JSONArray entitiesJsonArr = invokeResObj.getJSONArray("entities");
				// Rewrites the user text for the intent lookup by swapping each entity value for
				// ":" plus its dictionary alias. For example, type "customer" with value "ABC" and
				// alias "CUST" turns "sales of ABC" into "sales of :CUST". String.replace swaps
				// every occurrence of the value.
				for(int i=0; i< entitiesJsonArr.length(); i++){
					entitiesJsonObject = entitiesJsonArr.getJSONObject(i);
					if(entitiesJsonObject.has("type")){
						String entitiesTypeVal =  entitiesJsonObject.optString("type");
						if(entitiesJsonObject.has("value")){
							entitiesVal =  entitiesJsonObject.optString("value");
							String entitiesAlias = "";
							if(tempInputStr.contains(entitiesVal))	{
								entitiesAlias = bi.getValueForAlias(bisDictResp,entitiesTypeVal.toUpperCase(),domainVal,"vision_assistant");
								BaseLogger.log("3", getUserInfo(), null, "In processIntent :: entitiesAlias line no 106:::"+entitiesAlias);
								entitiesAlias = ":"+entitiesAlias;
								tempInputStr = tempInputStr.replace(entitiesVal, entitiesAlias);
							}
							
						}
						// A date range's value is an object of parts. Each part's text is replaced
						// by ":" plus the alias of its key.
						if(entitiesTypeVal.equalsIgnoreCase("date_range")){
							JSONObject dateRangeJson = new JSONObject();
							if(entitiesJsonObject.has("value")){
								dateRangeJson = entitiesJsonObject.getJSONObject("value");
							}
							Iterator iterator = dateRangeJson.keys();
							while (iterator.hasNext()) {			
								String key = null;
								String dateRangeVal = "";
								key = (String) iterator.next();
								dateRangeVal =  dateRangeJson.getString(key);
								key = bi.getValueForAlias(bisDictResp,key,domainVal,"vision_assistant");
								key = ":"+key;
								tempInputStr = tempInputStr.replace(dateRangeVal, key);
								}
							}
						}	
					}
					// The query is keyed "1", and the reply is read back under the same key.
					currentIntentJson.put("1", tempInputStr);
					JSONObject intConfigData = new JSONObject();
					intConfigData.put("index_name", "vision-masters");
					intConfigData.put("pineCone_apiKey", pineConeAPIParams.get(0));
					intConfigData.put("openAI_apiKey", openaiParams.get(0));
					intConfigData.put("queryJson", currentIntentJson);
					intConfigData.put("enterprise", getUserInfo().getEnterprise());
					intConfigData.put("entity_type", "intent");
					intConfigData.put("server_url", serverUrl);
					String pineConeConfig = intConfigData.toString();
					InputStream intentDataInputStream = null;
				    StringBuffer queryParam = new StringBuffer();
					// The body is the text "jsonData=" followed by the JSON, even though the
					// content type sent is application/json.
					queryParam.append("jsonData=").append(pineConeConfig);
					intQueryString = queryParam.toString();
					if (intQueryString != null)
					{
						intentDataInputStream = new ByteArrayInputStream(intQueryString.getBytes(StandardCharsets.UTF_8));
					}
					byte[] responseData = E12GenericUtility.makeRequest(intPineConeVectorURL, intentDataInputStream, 0, null, "application/json");
					e12GenericUtility.createAIApiLog(getUserInfo(),1,"bis-assistant", "OpenAI");
					// When no data comes back, intentArr stays empty. intentArr.get(0) further
					// down then throws, and the catch turns that into the returned error message.
					if (responseData != null) {
						String responseDataStr = new String(responseData);
						JSONObject responseDataJson = new JSONObject(responseDataStr);
						JSONObject innerJson = new JSONObject();
						innerJson = responseDataJson.getJSONObject("1");
						intentAliasVal = innerJson.getString("id");
						intentDescription = innerJson.getString("material_description");
						// Vector ids may carry a suffix after "__": "SALES__2" gives the intent
						// name "SALES", while the full id is kept in "id".
						if(intentAliasVal.contains("__")){
							intentAliasVal =  intentAliasVal.substring(0, intentAliasVal.indexOf("__"));
						}
						intentJson.put("confidence", 0);
					    intentJson.put("id", innerJson.getString("id"));
					    intentJson.put("name",intentAliasVal);
						intentArr.put(intentJson);
					}	
				}else{
					intentJson.put("confidence", 0);
					intentJson.put("id", "403744964305781");
					intentJson.put("name",intentAliasVal);
					intentArr.put(intentJson);
				}
				
				String entityJsonVal = "";
				JSONObject entitiesObject = new JSONObject();
				// A second pass over the same entities builds the output list. Date-like types are
				// copied as they are, and the rest are aliased and, when enabled, looked up.
				JSONArray entitiesArr = invokeResObj.getJSONArray("entities");
				JSONArray entitiesArray = new JSONArray();
				for(int i=0; i< entitiesArr.length(); i++){
					entitiesObject = entitiesArr.getJSONObject(i);
					if(entitiesObject.has("type")){
						String entitiesTypeVal =  entitiesObject.optString("type");
						String entityFromOpenAI =  entitiesTypeVal;
						JSONObject typeValJson = new JSONObject();
						if(entitiesTypeVal.equalsIgnoreCase("date") || entitiesTypeVal.equalsIgnoreCase("date_range") || entitiesTypeVal.equalsIgnoreCase("month") || entitiesTypeVal.equalsIgnoreCase("day") || entitiesTypeVal.equalsIgnoreCase("period") || entitiesTypeVal.equalsIgnoreCase("year") || entitiesTypeVal.equalsIgnoreCase("duration")){
							// A date range or duration expands into one output entry per part, so
							// one entity can add several entries.
							if(entitiesTypeVal.equalsIgnoreCase("date_range") || entitiesTypeVal.equalsIgnoreCase("duration")){
								JSONObject dateRangeJson = new JSONObject();
								if(entitiesObject.has("value")){
									dateRangeJson = entitiesObject.getJSONObject("value");
								}else{
									// Without a "value" object the date parts are direct keys of the entity itself
									Iterator iterator = entitiesObject.keys();
									while (iterator.hasNext()) {			
										String key = null;
										String dateRangeVal = "";
										key = (String) iterator.next();
										if("type".equalsIgnoreCase(key)) {
											continue;
										}
										
										dateRangeVal =  entitiesObject.getString(key);
										JSONObject dateValJson = new JSONObject();
										dateValJson.put("entity",key);
										dateValJson.put("value", dateRangeVal);
										entitiesArray.put(dateValJson);
									}
									// The parts are already added, so the generic date handling
									// below is skipped for this entity.
									continue;
								}
								Iterator iterator = dateRangeJson.keys();
								while (iterator.hasNext()) {			
									String key = null;
									String dateRangeVal = "";
									key = (String) iterator.next();
									dateRangeVal =  dateRangeJson.getString(key);
									JSONObject dateValJson = new JSONObject();
									dateValJson.put("entity",key);
									dateValJson.put("value", dateRangeVal);
									entitiesArray.put(dateValJson);
								}
							}else{
								// Single date types keep the type name from the service and its
								// raw value, with no alias or lookup.
								typeValJson.put("entity",entitiesTypeVal);
								String entityVal1 = "";
								if(entitiesObject.has("value")){
									entityVal1 =  entitiesObject.optString("value");
								}
								typeValJson.put("value", entityVal1);
								entitiesArray.put(typeValJson);		
							}		
						}else if(entitiesObject.has("value")){
							entitiesTypeVal = bi.getValueForAlias(bisDictResp,entitiesTypeVal.toUpperCase(),domainVal,"vision_assistant");
							BaseLogger.log("3", getUserInfo(), null, "In processIntent :: entitiesTypeVal line no 193:::"+entitiesTypeVal);
							// Vector lookup runs only when this check returns "Y" for the aliased
							// type; any other answer keeps the raw value.
							String enabled = bisIntentEjb.isVectorLookupEnabled(entitiesTypeVal, getUserInfo());
							String entityValue =  entitiesObject.optString("value");
							String openAiEntityVal =  entitiesObject.optString("value");
							if (enabled.equalsIgnoreCase("Y")) {
								JSONObject currentEntityJson = new JSONObject();
								entityJsonVal =  entitiesObject.optString("value");
								// The query is keyed by the entity's index i, so the reply for
								// entity 2 is read from key "2".
								currentEntityJson.put(i+"", entityJsonVal);
								String queryString="";
								String pineConeVectorURL = "";
							  Map<String, Map<String, String>> pythonServicesMap = CommonConstants.EXTRACTION_PYTHON_SERVICES;
							  APIUtility apiUtility = new APIUtility();
							  String serverUrl="";
							  if (pythonServicesMap != null) {
								    	Map<String, String> proteusSenseServiceDetails = pythonServicesMap.get("DATA_EXTRACTOR");
										String protocol = proteusSenseServiceDetails.get("PROTOCOL");
										String host     = proteusSenseServiceDetails.get("HOST");
										String port     = E12GenericUtility.checkNull( proteusSenseServiceDetails.get("PORT"));
										String path    = apiUtility.getAPIUrl(getUserInfo(), "VectorLookup");
										if (path.contains("WeaviateVector")) {
											serverUrl = apiUtility.getAPIUrl(getUserInfo(), "WeaviateVector");
										}
										pineConeVectorURL = String.format("%s://%s%s/%s", protocol, host, port, path);
						      }
							   ArrayList<String> openaiParams =	apiUtility.getAPIKey(getUserInfo(),"OpenAI");
							   ArrayList<String> pineConeAPIParams = apiUtility.getAPIKey(getUserInfo(),"PineCone");
							   JSONObject configData = new JSONObject();
							   // The lookup method configured for this entity type goes to the
							   // service as lookup_parameter.
							   String lookup = bisIntentEjb.isLookupMethod(entitiesTypeVal, getUserInfo());
							   configData.put("index_name", "vision-masters");
							   configData.put("pineCone_apiKey", pineConeAPIParams.get(0));
							   configData.put("openAI_apiKey", openaiParams.get(0));
							   configData.put("queryJson", currentEntityJson);
							   configData.put("enterprise", getUserInfo().getEnterprise());
							   configData.put("entity_type", entitiesTypeVal.toLowerCase());
							   configData.put("server_url", serverUrl);
							   configData.put("lookup_parameter", lookup);
							   String pineConeConfig = configData.toString();
							    InputStream postDataInputStream = null;
							    StringBuffer queryParam = new StringBuffer();
							    queryParam.append("jsonData=").append(pineConeConfig);
							    
							    queryString = queryParam.toString();
							    if (queryString != null)
							    {
							      postDataInputStream = new ByteArrayInputStream(queryString.getBytes(StandardCharsets.UTF_8));
							    }
							   byte[] responseData = E12GenericUtility.makeRequest(pineConeVectorURL, postDataInputStream, 0, null, "application/json");
							   e12GenericUtility.createAIApiLog(getUserInfo(),1,"bis-assistant", "OpenAI");
							   String resultStr = new String(responseData);
							   JSONObject lookupEntityJson = new JSONObject();
							// When the lookup reply is empty, no entry is added for this entity.
							if(!"".equals(E12GenericUtility.checkNull(resultStr))) {
								String entityDescription = "";
								lookupEntityJson = new JSONObject(resultStr);
								if(lookupEntityJson.has(i+""))
								{
									JSONObject lookupJson = new JSONObject();
								    lookupJson = lookupEntityJson.getJSONObject(i+"");
									// An empty match keeps the service's own value and leaves
									// lookup_descr as an empty string.
									if(lookupJson.length()>0){
										entityValue =lookupJson.getString("id") ;
										entityDescription = lookupJson.getString("material_description");
									}
								}	
								typeValJson.put("entity",entitiesTypeVal);
								typeValJson.put("value", entityValue);
								typeValJson.put("lookup_descr", entityDescription);
							  // open_ai_entity is written only when aliasing changed the type
							  // name, so readers can tell which type the service originally gave.
							  if(! entityFromOpenAI.equals(entitiesTypeVal)) {
								typeValJson.put("open_ai_entity", entityFromOpenAI);
							  }
								typeValJson.put("open_ai_entity_value", openAiEntityVal);
								entitiesArray.put(typeValJson);		
								BaseLogger.log("2", null, null, "entitiesArray line no 266:::::::"+" "+entitiesArray);
							}	
							}else {
								typeValJson.put("entity",entitiesTypeVal);
								typeValJson.put("value", entityValue);
								if(! entityFromOpenAI.equals(entitiesTypeVal)) {
									typeValJson.put("open_ai_entity", entityFromOpenAI);
								  }
								typeValJson.put("open_ai_entity_value", openAiEntityVal);
								entitiesArray.put(typeValJson);		
								
							}
						}
					}
					
				}
				// Only the first ranked intent becomes "intent"; the full array is also sent as
				// intent_ranking.
				response.put("intent", intentArr.get(0));
				// This is the raw intent name from the service, not the id found by the vector
				// lookup.
				response.put("pinecone_intent_id",intentVal);
				response.put("intent_descr",intentDescription);
				response.put("entities", entitiesArray);
				// NLP_REQ_TIME is taken before the intent service is called, so NLP_RESP_TIME minus
				// NLP_REQ_TIME measures the request and the lookups that follow it.
				JSONObject nlpDetailJson = new JSONObject();
				nlpDetailJson.put("NLP_AGENT", NLP_AGENT);
				nlpDetailJson.put("NLP_TYPE", "processIntent");
				nlpDetailJson.put("NLP_REQ", "/proteusservices/InvokeIntent/getInvokeIntent");
				nlpDetailJson.put("NLP_REQ_TIME", startTime);
				nlpDetailJson.put("NLP_RESP_TIME", System.currentTimeMillis());
				nlpDetailJson.put("NLP_RESPONSE", invokeRes);
				response.put("nlp_details", nlpDetailJson);
				response.put("intent_ranking", intentArr);
			 	responseStr = response.toString();
				BaseLogger.log("2", null, null,"responseStr line no 324:::::::"+" "+responseStr);
			}
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null, "Exception inside processIntent:::::"+e.getMessage());
			// Failures are not thrown to the caller; the exception's message becomes the return
			// value.
			ITMException i = new ITMException("JSON",e);
			responseStr = i.getMessage();
			BaseLogger.log("3", getUserInfo(), null, "Exception inside processIntent responseStr:::::"+responseStr);
		}
		return responseStr;
	}
	
	/**
	 * Posts the URL-encoded text, caller ids, OpenAI key, model choice and known-intent list to
	 * the SQL_EXECUTION service. It returns the reply body as a string and wraps any failure in an
	 * ITMException.
	 */
	public String invokeIntent(UserInfoBean userInfo, String intentInput, String userId,String uuid)
			throws RemoteException, Exception {
		String resultStr = "";

		try {
			E12GenericUtility e12GenericUtility=new E12GenericUtility();
			BusinessIntentEJB businessIntent = new BusinessIntentEJB();
			businessIntent.setUserInfo(userInfo);
			// Fetches the defined intents with their arguments; an empty result leaves
			// intentJsonArr null, and createIntentList then returns "".
			String result = businessIntent.getIntents(null);
			businessIntent = null;
			JSONArray intentJsonArr = null;
			result = checkNull(result);
			if (result.length() > 0) {
				intentJsonArr = new JSONArray(result);
			}

			System.out.println("OpenAiApi.invokeIntent() intentJsonArr : [" + intentJsonArr + "]");

			String intentList = createIntentList(userInfo, intentJsonArr);

			String externalDBServiceUrl = "";
			Map<String, Map<String, String>> pythonServicesMap = CommonConstants.PYTHON_SERVICES;
			Map<String, String> proteusSenseServiceDetails = pythonServicesMap.get("SQL_EXECUTION");
			String protocol = proteusSenseServiceDetails.get("PROTOCOL");
			String host = proteusSenseServiceDetails.get("HOST");
			String port = E12GenericUtility.checkNull( proteusSenseServiceDetails.get("PORT") );
			String path = "proteusservices/InvokeIntent/getInvokeIntent";
			String queryParamStr = null;
			InputStream postDataInputStream = null;

			APIUtility apiUtility = new APIUtility();
			ArrayList<String> openaiParams =  apiUtility.getAPIKey(userInfo,"OpenAI");
			String localAIURL = "";
			// LOCAL_AI_URL is filled only when INVOKE_INTENT_MODEL is exactly "LocalAI"; otherwise
			// it is sent as an empty string.
			String invokeIntentModel =  apiUtility.getAPIUrl(getUserInfo(), "INVOKE_INTENT_MODEL"); 
			if((invokeIntentModel!= null) && (E12GenericUtility.checkNull(invokeIntentModel).equals("LocalAI"))) {
				localAIURL =  apiUtility.getAPIUrl(getUserInfo(), "LocalAI");
			}
			JSONObject headerDetailObj = new JSONObject();
			// Swap the internal map for a LinkedHashMap so the keys keep their insertion order
			Field mapField = headerDetailObj.getClass().getDeclaredField("map");
			mapField.setAccessible(true);
			mapField.set(headerDetailObj, new LinkedHashMap<>());
			mapField.setAccessible(false);
			// Add objects to the JSONObject
			headerDetailObj.put("intent_input", intentInput);
			headerDetailObj.put("enterprise", getUserInfo().getEnterprise());
			headerDetailObj.put("openAI_APIKey", openaiParams.get(0));
			headerDetailObj.put("user_id", userId);
			headerDetailObj.put("uuid", uuid);
			headerDetailObj.put("INVOKE_INTENT_MODEL", invokeIntentModel);
			headerDetailObj.put("LOCAL_AI_URL", localAIURL);
			headerDetailObj.put("INTENT_LIST", intentList);
			StringBuffer queryParam = new StringBuffer();
			queryParam.append("jsonData=").append(headerDetailObj);
			queryParamStr = queryParam.toString();
			// The log gets a copy with the key masked; the request body still carries the real
			// key.
			JSONObject logDetailObj = new JSONObject(headerDetailObj.toString());
			logDetailObj.put("openAI_APIKey", "****");
			BaseLogger.log("3", userInfo, null, "inside invokeIntent print queryParamStr line no 325::::"+"jsonData="+logDetailObj);
			if (queryParamStr != null) {
				postDataInputStream = new ByteArrayInputStream(queryParamStr.getBytes(StandardCharsets.UTF_8));
			}
			// Built the same way as the lookup URLs, so the PORT value must carry its own colon.
			externalDBServiceUrl = String.format("%s://%s%s/%s", protocol, host, port, path);						

			byte[] responseData = E12GenericUtility.makeRequest(externalDBServiceUrl, postDataInputStream, 0, null,
					"application/json");
			BaseLogger.log("3", userInfo, null, "inside invokeIntent print responseData line no 359::::"+responseData);
			e12GenericUtility.createAIApiLog(userInfo,1,"bis-assistant", "OpenAI");

			// Decoded with the platform default charset, while the request body was encoded as
			// UTF-8.
			resultStr = new String(responseData);
			BaseLogger.log("3", userInfo, null, "inside invokeIntent print resultStr line no 299::::"+resultStr);

		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null, "Exception inside processIntent:::::"+e.getMessage());
			// Unlike processIntent, this method throws, and processIntent's catch then turns the
			// exception into its error string.
			throw new ITMException(e);
		}

		return resultStr;
	}

	/**
	 * Builds one text line per intent, such as "domain:Sales, intent: X, entities: 'A', 'B'", for
	 * the intent service. The text starts with a newline, and lines are joined by newlines with
	 * none after the last one.
	 */
	private String createIntentList(UserInfoBean userInfo, JSONArray intentJsonArr) throws ITMException {
		String intentListStr = "";
		try {
			if ((intentJsonArr != null) && (intentJsonArr.length() > 0)) {

				// The first line is preceded by a newline.
				StringBuffer intentListBuff = new StringBuffer("\n");
				for (int i=0; i<intentJsonArr.length(); ++i) {

					JSONObject intentJsonObject = intentJsonArr.getJSONObject(i);

					System.out.println("OpenAiApi.createIntentList() intentJsonObject : [" + intentJsonObject + "]");

					// getString throws when BIS_INTENT_ID, APPL_DESCR or APPLICATION is missing,
					// and the catch then rethrows it as an ITMException.
					String bisIntentId = intentJsonObject.getString("BIS_INTENT_ID");
					String domain      = intentJsonObject.getString("APPL_DESCR");
					System.out.println("OpenAiApi.createIntentList() BIS_INTENT_ID : [" + bisIntentId + "]");
					System.out.println("OpenAiApi.createIntentList() APPLICATION   : [" + intentJsonObject.getString("APPLICATION") + "]");
					System.out.println("OpenAiApi.createIntentList() DOMAIN        : [" + domain + "]");
					intentListBuff.append("domain:").append(domain).append(", ");
					intentListBuff.append("intent: ").append(bisIntentId).append(", ");
					intentListBuff.append("entities: ");			
					JSONArray argJsonArr = (JSONArray) intentJsonObject.get("INTENT_ARGS");
					if (argJsonArr != null) {
						for (int argItr=0; argItr<argJsonArr.length(); ++argItr) {
							JSONObject argJson = argJsonArr.getJSONObject(argItr);
							BusinessIntentArg businessIntentArg = new BusinessIntentArg(argJson);

							// Considering only the "INPUT" type BIS Intent Args, for providing the Intent
							// list for OpenAI
							if ("I".equalsIgnoreCase(businessIntentArg.getArgSource())) {
								
								intentListBuff.append("'");
								intentListBuff.append(businessIntentArg.getEntityId());
								intentListBuff.append("'");
								// The separator is decided by the arg's position among all args,
								// not just the "I" ones. If the last arg is not "I", the list ends
								// with a ", " that is dropped after the loop.
								if (argItr != (argJsonArr.length()-1)) {
									intentListBuff.append(", ");
								}
							}
						}
						if (intentListBuff.toString().endsWith(", ")) {
							intentListBuff.setLength(intentListBuff.length() - 2);
						}
					}
					// The newline between intents is left off after the last one, so the list has
					// no trailing blank line.
					if (i != (intentJsonArr.length()-1)) {
						intentListBuff.append("\n");
					}
				}
				intentListStr = intentListBuff.toString();
				System.out.println("OpenAiApi.createIntentList() intentListStr : [" + intentListStr + "]");
			}
		} catch (Exception e) {
			throw new ITMException(e);
		}
		return intentListStr;
	}

	/**
	 * Treats null, "null" and "undefined" (in any case) as empty, and trims any other input, so "
	 * [..] " parses as a JSON array.
	 */
	private String checkNull(String input) {
		if (input == null || "null".equalsIgnoreCase(input) || "undefined".equalsIgnoreCase(input)) {
			input = "";
		}
		return input.trim();
	}

}
