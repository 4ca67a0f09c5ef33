package ibase.webitm.ejb;

import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * The links from an object's form to other objects (OBJ_LINKS).
 */
public class LinkControllerEJB
{
	/**
	 * <Links><Link><LINK_ID/><TITLE/><LINK_URI/></Link>...</Links> of the object's form.
	 */
	public String getLinkInfo(String objName, String formNo, String loginCode, UserInfoBean userInfo) throws ITMException
	{
		// The object and form number bind to the two placeholders in that order; swapping them in
		// the call swaps them in the query.
		return new DBAccessEJB().getRowsXML(userInfo.getTransDB(), "SELECT LINK_ID, TITLE, LINK_URI FROM OBJ_LINKS WHERE OBJ_NAME = ? AND FORM_NO = ? ORDER BY LINK_ID",
			"Links", "Link", objName, formNo);
	}
}
