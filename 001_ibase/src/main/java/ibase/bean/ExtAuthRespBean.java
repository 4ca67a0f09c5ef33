package ibase.bean;

/**
 * The signed-in user that a JWT names: the user, the session of the sign-in and the user's details.
 */
public class ExtAuthRespBean
{
	private String loginCode;
	private String sessionId;
	private String enterprise;
	private String loginEmailId;
	private String userName;

	/**
	 * All five values are set only here, and there are no setters, so a bean never changes after
	 * construction.
	 */
	public ExtAuthRespBean(String loginCode, String sessionId, String enterprise, String loginEmailId, String userName)
	{
		this.loginCode = loginCode;
		this.sessionId = sessionId;
		this.enterprise = enterprise;
		this.loginEmailId = loginEmailId;
		this.userName = userName;
	}

	public String getLoginCode()
	{
		return loginCode;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getEnterprise()
	{
		return enterprise;
	}

	public String getLoginEmailId()
	{
		return loginEmailId;
	}

	public String getUserName()
	{
		return userName;
	}
}
