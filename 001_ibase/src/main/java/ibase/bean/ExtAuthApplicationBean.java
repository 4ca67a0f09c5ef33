package ibase.bean;

/**
 * An external application allowed to sign users in (EXT_AUTH_APPLICATION): its JWT signing key,
 * and whether it is active ("T") and has login-attempt security enabled ("T").
 */
public class ExtAuthApplicationBean
{
	private String appId;
	private String sharedKey;
	private String active;
	private String enableSecurity;

	/**
	 * Values are stored as given, with no check. active and enableSecurity hold flags compared
	 * against "T".
	 */
	public ExtAuthApplicationBean(String appId, String sharedKey, String active, String enableSecurity)
	{
		this.appId = appId;
		this.sharedKey = sharedKey;
		this.active = active;
		this.enableSecurity = enableSecurity;
	}

	public String getAppId()
	{
		return appId;
	}

	public String getSharedKey()
	{
		return sharedKey;
	}

	public String getActive()
	{
		return active;
	}

	public String getEnableSecurity()
	{
		return enableSecurity;
	}
}
