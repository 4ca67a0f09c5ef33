package ibase.bis.ejb;

import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Base of the assistant's language agents: each finds the intent and the entities of a user's
 * sentence. The agent is the one the setting NLP_AGENT names (OpenAI).
 */
public abstract class BISIntentNEntityRecognitionProcess
{
	private UserInfoBean userInfo = null;

	/**
	 * The agent of the setting NLP_AGENT for the user; null for an unknown one.
	 */
	public static BISIntentNEntityRecognitionProcess getNLPAgent(UserInfoBean userInfo)
	{
		// The name is compared ignoring case. Any other setting, or none, gives null, which
		// callers must check. Each call builds a new agent.
		BISIntentNEntityRecognitionProcess agent = "OpenAI".equalsIgnoreCase(CommonConstants.getSetting("NLP_AGENT")) ? new OpenAiApi() : null;
		if (agent != null)
		{
			agent.setUserInfo(userInfo);
		}
		return agent;
	}

	public void setUserInfo(UserInfoBean userInfo)
	{
		this.userInfo = userInfo;
	}

	public UserInfoBean getUserInfo()
	{
		return userInfo;
	}

	/**
	 * The intent and entities of "text~userId~uuid", as JSON.
	 */
	public abstract String processIntent(String inputString) throws ITMException;
}
