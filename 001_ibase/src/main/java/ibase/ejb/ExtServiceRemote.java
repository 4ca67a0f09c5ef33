/*
 * Remote counterpart of ExtServiceLocal with the same three methods: user detail lookup,
 * UserInfoBean update, and creation of an external-service log entry that may throw ITMException.
 */
package ibase.ejb;

import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.util.HashMap;

import javax.ejb.Remote;

@Remote
public interface ExtServiceRemote 
{
	 public HashMap<String,String> getLoginUserDetails(UserInfoBean userInfoBean);
	
	 public UserInfoBean updateUseInfo(UserInfoBean userInfoBean);
	 
	  public String createExtServiceLog(String service_Code, String type, String reqURL, String reqData, String respData, String respStatus, String respCode, String respDescr, String refValue, UserInfoBean userInfoBean)throws ITMException;
}
