package ibase.bis.bean;

import org.json.JSONObject;

/**
 * One argument of a business intent (a BIS_INTENT_ARGS row as JSON): the entity it takes and its
 * source, I for an input of the user.
 */
public class BusinessIntentArg
{
	private final String entityId;
	private final String argSource;

	public BusinessIntentArg(JSONObject argJson)
	{
		// optString gives "" for a missing key, so neither getter returns null.
		entityId = argJson.optString("ENTITY_ID");
		argSource = argJson.optString("ARG_SOURCE");
	}

	public String getEntityId()
	{
		return entityId;
	}

	public String getArgSource()
	{
		return argSource;
	}
}
