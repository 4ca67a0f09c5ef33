/*
 * Local EJB contract for external-service support: reads login user details into a String map,
 * returns an updated UserInfoBean, and records one external call log with request, response,
 * status, code, description and reference value.
 */
package ibase.ejb;

import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.util.HashMap;

import javax.ejb.Local;

@Local
public interface ExtServiceLocal 
{
	public HashMap<String,String> getLoginUserDetails(UserInfoBean userInfoBean);
	
	public UserInfoBean updateUseInfo(UserInfoBean userInfoBean);
	
	  public String createExtServiceLog(String service_Code, String type, String reqURL, String reqData, String respData, String respStatus, String respCode, String respDescr, String refValue, UserInfoBean userInfoBean)throws ITMException;
}
