/*
 * Holds one invited user's details as strings plus a selection flag, set through setters or the
 * public fields, and turns them into JSON in toString by reading every public getter with
 * org.json's bean constructor; unlike the entities beside it, it carries no mapping annotations.
 */
package ibase.hibernate.bean;

import org.json.JSONObject;

/**
 * A user invited to the application: the invitation (USER_INVITE), the registration
 * (USER_REGISTRATION) and the user the invitation makes. Its JSON (the getters) fills the
 * invitation mail.
 */
public class InviteUser
{
	/**
	 * The first three fields are public as well as having accessors, so callers may set them
	 * directly; the JSON still comes only from the getters.
	 */
	public boolean selected = false;
	public String profileId = "";
	public String siteCode = "";
	/**
	 * Every string starts as "", so a value never set appears in the JSON as an empty string
	 * rather than being left out; one set to null is left out, as org.json skips null getter
	 * results.
	 */
	private String code = "";
	private String userFirstName = "";
	private String userLastName = "";
	private String emailId = "";
	private String mobileNo = "";
	private String profileName = "";
	private String userLevel = "";
	private String uuid = "";
	private String entityCode = "";
	private String userType = "";
	private String licType = "";
	private String itemSer = "";
	private String grade = "";
	private String deptCode = "";
	private String reportTo = "";
	private String designCode = "";
	private String stanCodeHq = "";
	private String status = "";
	private String transDB = "";
	private String enterprise = "";
	private String chgUser = "";

	/**
	 * The is prefix lets org.json read this boolean getter, giving the key "selected".
	 */
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }
	public String getProfileId() { return profileId; }
	public void setProfileId(String profileId) { this.profileId = profileId; }
	public String getSiteCode() { return siteCode; }
	public void setSiteCode(String siteCode) { this.siteCode = siteCode; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getUserFirstName() { return userFirstName; }
	public void setUserFirstName(String userFirstName) { this.userFirstName = userFirstName; }
	public String getUserLastName() { return userLastName; }
	public void setUserLastName(String userLastName) { this.userLastName = userLastName; }
	public String getEmailId() { return emailId; }
	public void setEmailId(String emailId) { this.emailId = emailId; }
	public String getMobileNo() { return mobileNo; }
	public void setMobileNo(String mobileNo) { this.mobileNo = mobileNo; }
	public String getProfileName() { return profileName; }
	public void setProfileName(String profileName) { this.profileName = profileName; }
	public String getUserLevel() { return userLevel; }
	public void setUserLevel(String userLevel) { this.userLevel = userLevel; }
	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public String getEntityCode() { return entityCode; }
	public void setEntityCode(String entityCode) { this.entityCode = entityCode; }
	public String getUserType() { return userType; }
	public void setUserType(String userType) { this.userType = userType; }
	public String getLicType() { return licType; }
	public void setLicType(String licType) { this.licType = licType; }
	public String getItemSer() { return itemSer; }
	public void setItemSer(String itemSer) { this.itemSer = itemSer; }
	public String getGrade() { return grade; }
	public void setGrade(String grade) { this.grade = grade; }
	public String getDeptCode() { return deptCode; }
	public void setDeptCode(String deptCode) { this.deptCode = deptCode; }
	public String getReportTo() { return reportTo; }
	public void setReportTo(String reportTo) { this.reportTo = reportTo; }
	public String getDesignCode() { return designCode; }
	public void setDesignCode(String designCode) { this.designCode = designCode; }
	public String getStanCodeHq() { return stanCodeHq; }
	public void setStanCodeHq(String stanCodeHq) { this.stanCodeHq = stanCodeHq; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	/**
	 * org.json lowercases only the first letter of the name after get, so this key is "transDB"
	 * and getStanCodeHq gives "stanCodeHq".
	 */
	public String getTransDB() { return transDB; }
	public void setTransDB(String transDB) { this.transDB = transDB; }
	public String getEnterprise() { return enterprise; }
	public void setEnterprise(String enterprise) { this.enterprise = enterprise; }
	public String getChgUser() { return chgUser; }
	public void setChgUser(String chgUser) { this.chgUser = chgUser; }

	/**
	 * A field added without a public getter is missing from this JSON, and any public getter
	 * added, even with no field behind it, adds a key.
	 */
	@Override
	public String toString()
	{
		return new JSONObject(this).toString();
	}
}
