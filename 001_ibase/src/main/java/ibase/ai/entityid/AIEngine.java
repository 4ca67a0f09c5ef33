package ibase.ai.entityid;

import ibase.utility.UserInfoBean;

/**
 * Contract for suggestion engines, each scoped to one site and user.
 */
public  interface  AIEngine
  {
	//This method will return list of Suggested Item Code.
	public abstract String getItemCodeList(String siteCode, UserInfoBean userInfo);
	
	
	//This method will train a particular engine.
	public String trainEngin(String siteCode, UserInfoBean userInfo);
  }
