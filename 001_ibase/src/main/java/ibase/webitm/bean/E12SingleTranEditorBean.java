package ibase.webitm.bean;

import javax.servlet.http.HttpServletRequest;

import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

/**
 * The request context of the single-transaction editor: the session's user and the object.
 */
public class E12SingleTranEditorBean
{
	private UserInfoBean userInfo = null;
	private String objName = "";

	public void setUserInfo(HttpServletRequest request)
	{
		// This must run, with USER_INFO in the session, before getXtraParams, which reads userInfo
		// without a null check.
		userInfo = (UserInfoBean) request.getSession().getAttribute("USER_INFO");
	}

	public void setObjName(String objName)
	{
		this.objName = objName;
	}

	/**
	 * key=value pairs joined by "~~": the user's codes and the object.
	 */
	public String getXtraParams()
	{
		// termId carries the user's remote host. Pairs are joined without escaping, so a value
		// containing "~~" or "=" would change how the string splits.
		return "loginCode=" + E12GenericUtility.checkNull(userInfo.getLoginCode()) + "~~loginEmpCode=" + E12GenericUtility.checkNull(userInfo.getEmpCode())
			+ "~~loginSiteCode=" + E12GenericUtility.checkNull(userInfo.getSiteCode()) + "~~entityCode=" + E12GenericUtility.checkNull(userInfo.getEntityCode())
			+ "~~profileId=" + E12GenericUtility.checkNull(userInfo.getProfileId()) + "~~userType=" + E12GenericUtility.checkNull(userInfo.getUserType())
			+ "~~termId=" + E12GenericUtility.checkNull(userInfo.getRemoteHost()) + "~~objName=" + E12GenericUtility.checkNull(objName);
	}
}
