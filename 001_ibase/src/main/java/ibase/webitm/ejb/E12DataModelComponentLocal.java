package ibase.webitm.ejb;

import javax.ejb.Local;

import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Local view of the data model component: downloading the data models of a user, the user's
 * download log, and marking models dirty when an object's data changes.
 */
@Local
public interface E12DataModelComponentLocal
{
	/**
	 * Same signature as in E12DataModelComponentRemote; a bean offering both views answers both,
	 * so a change here belongs there too.
	 */
	public String prepareDataModeldetails(String userCode, String profileId, String applName, boolean isMobile, UserInfoBean userInfo, String dataModelName, String scopeParams) throws ITMException;

	/**
	 * Takes the login code and the transaction data source by name, not a UserInfoBean.
	 */
	public String getUserDataModelLog(String loginCode, String transDB) throws ITMException;

	public void findDirtyDataModels(String inputObjName, String dataString, int noOfForms, UserInfoBean userInfo) throws ITMException;
}
