package ibase.webitm.utility;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import ibase.bean.ExtAuthApplicationBean;
import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.BaseLogger;
import ibase.utility.CryptographyUtil;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

/**
 * Shared steps of the REST services: the DB access, the user of a JWT and the checks of an
 * application and its tokens.
 */
public class RestAPIServiceUtility
{
	public String checkNull(String input)
	{
		return E12GenericUtility.checkNull(input);
	}

	public CommonDBAccessEJB getCommonDBAccess()
	{
		// Each call makes a new instance.
		return new CommonDBAccessEJB();
	}

	/**
	 * The user that the claims of a JWT name.
	 */
	public UserInfoBean createUserInfo(HashMap<String, String> jwtData)
	{
		UserInfoBean userInfo = new UserInfoBean();
		for (Map.Entry<String, String> claim : jwtData.entrySet())
		{
			userInfo.setPropValue(claim.getKey(), claim.getValue());
		}
		return userInfo;
	}

	/**
	 * "valid" when the application is known and active.
	 */
	public String validateAppId(HttpServletRequest request, String appId, String methodName) throws ITMException
	{
		ExtAuthApplicationBean applicationBean = getCommonDBAccess().getExtAuthApplicationInfo(appId);
		// Only an active flag of "T", in any case, passes.
		if (!"T".equalsIgnoreCase(applicationBean.getActive()))
		{
			BaseLogger.log("2", null, null, "RestAPIServiceUtility.validateAppId() application [" + appId + "] refused for [" + methodName + "]");
			return "Application is not active or not registered";
		}
		return "valid";
	}

	/**
	 * "valid" when the token was signed with the application's key and has not expired.
	 */
	public String validateJWT(String jwt, String appId, String sharedKey)
	{
		String jwtResult = CryptographyUtil.parseBase64EncodedJWT(jwt, sharedKey);
		// CryptographyUtil answers "expired" or "invalid" for a bad token. Any other answer counts
		// as valid.
		if ("expired".equals(jwtResult))
		{
			return "Token has been expired";
		}
		return "invalid".equals(jwtResult) ? "Invalid Token" : "valid";
	}
}
