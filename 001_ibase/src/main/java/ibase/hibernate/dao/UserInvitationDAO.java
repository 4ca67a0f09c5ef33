/*
 * Manages invited users across two databases: invite, registration and USERS writes go through the
 * connection named Driver, while profile, site, user-site, mail-format and employee data come from
 * the connection named by transDB. Inviting a user runs duplicate and rights checks, inserts
 * invite and registration rows, creates USERS and USER_SITE rows, calls the activation service and
 * mails the invitation, deleting the USERS and USER_SITE rows again when activation reports an
 * error. The read methods rebuild InviteUser beans from those tables and parse back the
 * dollar-separated ACC_PARM1 string that the insert wrote. A separate group keeps server and
 * per-user licence entries, encrypted, in a JSON file under JBOSSHOME. Most database methods open
 * and close their own connections; the overloads that take a Connection leave commit and close to
 * their caller.
 */
package ibase.hibernate.dao;

import ibase.ejb.CommonDBAccessEJB;
import ibase.hibernate.bean.InviteUser;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.EMail;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.UserActivationEJB;
import ibase.webitm.utility.ITMException;
import ibase.webitm.utility.TransIDGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserInvitationDAO {

	/**
	 * Name passed to ConnDriver for the transaction database; it stays DEFAULT with the
	 * no-argument constructor, which also leaves userInfoBean null, so getXtraParams then yields
	 * an empty string.
	 */
	private String transDB= "DEFAULT";
	private UserInfoBean userInfoBean = null;
	/**
	 * Set only through setHostName and handed to the activation service by activateUser; null
	 * until setHostName is called.
	 */
	private String hostName;
	/**
	 * Takes transDB from the given user info; a null userInfo fails here with a
	 * NullPointerException.
	 */
	public UserInvitationDAO(UserInfoBean userInfo) {
		userInfoBean = userInfo;
		transDB = userInfoBean.getTransDB();
		BaseLogger.log("1", userInfo, null,"transDB in userInvitation dao == >"+transDB);
	}

	public UserInvitationDAO() {
	}

	/**
	 * Lists the invitations whose CHG_USER is chgUser, joined to USER_REGISTRATION by email and
	 * limited to profiles present in the transaction database's PROFILE table. The profile query
	 * runs first on the transDB connection, which is closed before the invite query runs on the
	 * Driver connection. Returns an empty list when nothing matches; any failure is rethrown
	 * wrapped in a plain Exception.
	 */
	public  ArrayList<InviteUser>  getInvitedUsers(String chgUser) throws Exception{

		ArrayList<InviteUser> invitedUsers = new ArrayList<>();

		BaseLogger.log("2", null, null,"InviteUser dao  in getInvitedUsers method == >220219 ==>"+transDB);
		Connection autConn = null;
		Connection userConn = null;
		PreparedStatement pstmt =null;
		ResultSet rs =null;
		try{


			ConnDriver connDriver = new ConnDriver();
			
			autConn = connDriver.getConnectDB("Driver");
			userConn= connDriver.getConnectDB(transDB);
			String prefix = "";
			BaseLogger.log("3", null, null,"conn  in getInvitedUsers method == >" );
		    String profileIdSql = "SELECT PROFILE_ID,DESCR FROM PROFILE";
		    pstmt =  userConn.prepareStatement(profileIdSql);
			rs = pstmt.executeQuery();
			StringBuffer profileIdString = new StringBuffer();
			HashMap<String, String> profileMap = new HashMap<String, String>();
			// Builds a quoted, comma-separated list for the IN clause and a map from profile id to
			// description; for rows A1 and B2 the list becomes 'A1','B2'. The prefix starts empty,
			// so no comma leads the list.
			while(rs.next()){

				profileIdString.append(prefix);
				prefix = ",";
				System.out.println("Inside profile id "+rs);
				String profileId = rs.getString("PROFILE_ID");
				String descr = rs.getString("DESCR");
				profileIdString = profileIdString.append("'" + profileId + "'");
				profileMap.put(profileId, descr);
			}
			// With no profiles the list becomes '' so the IN clause keeps valid syntax instead of
			// reading IN ().
			if(profileIdString.length() == 0){
				profileIdString.append("''");
			}
			System.out.println("profileIdString in getInvitedUsers "+profileIdString);
			System.out.println("profileMap in getInvitedUsers "+profileMap);

			pstmt.close();
			rs.close();
			userConn.close();
			pstmt= null;
			rs = null;

			StringBuffer userSql = new StringBuffer();

			// DISTINCT drops repeated rows from the email join; the scalar subquery brings the
			// licence type from USERS and yields null when that user has no USERS row yet.
			userSql.append("SELECT DISTINCT")
			.append(" (SELECT USER_LIC_TYPE FROM USERS WHERE CODE = U.CODE ")
			.append(" ) AS USER_LICTYPE , ")
			.append("  U.CODE, ")
			.append("  U.EMAIL_ID, ")
			.append("  U.MOBILE_NO, ")
			.append("  U.PROFILE_ID, ")
			.append("  R.USER_NAME, ")
			.append("  R.LAST_NAME, ")
			.append("  U.REGST_STAT, ")
			.append("  U.SITE_CODE__DEF, ")
			.append("  U.USR_LEV, ")
			.append("  U.UUID, ")
			.append("  U.ACC_PARM1 , ")
			.append("  U.ENTITY_CODE, ")
			.append("  U.USER_TYPE ")
			.append(" FROM USER_INVITE U, ")
			.append(" USER_REGISTRATION R ")
			.append(" WHERE R.EMAIL_ID        = U.EMAIL_ID ")
			.append(" AND U.PROFILE_ID IN (" + profileIdString+") ")
			.append(" AND U.CHG_USER           = ? ");

			pstmt =  autConn.prepareStatement(userSql.toString());
			pstmt.setString(1, chgUser);

			rs = pstmt.executeQuery();
			while(rs.next()){

				String profileId = rs.getString("PROFILE_ID");
				InviteUser inviteUser = new InviteUser();
				inviteUser.setCode(rs.getString("CODE"));
				inviteUser.setUserFirstName(rs.getString("USER_NAME"));
				inviteUser.setUserLastName(rs.getString("LAST_NAME"));
				inviteUser.setEmailId(rs.getString("EMAIL_ID"));
				inviteUser.setMobileNo(rs.getString("MOBILE_NO"));
				inviteUser.setProfileId(profileId);
				// The profile name is set only when the id is in the map; otherwise it keeps the
				// bean's default.
				if(profileMap.get(profileId) != null) {
					System.out.println("Inside profile id not null " + profileId
							+"profileMap.get(profileId)" + profileMap.get(profileId));
					inviteUser.setProfileName(profileMap.get(profileId));
				}
				inviteUser.setSiteCode(rs.getString("SITE_CODE__DEF"));
				inviteUser.setUserLevel(rs.getString("USR_LEV"));
				inviteUser.setUuid(rs.getString("UUID"));
				inviteUser.setEntityCode(rs.getString("ENTITY_CODE"));
				inviteUser.setUserType(rs.getString("USER_TYPE"));
				inviteUser.setLicType(rs.getString("USER_LICTYPE"));

				// ACC_PARM1 holds the string built by addInviteUser, for example
				// DEPT:D1$GRADE:G2$ITMSER:S$DESIGNCODE:X$REPORTTO:E9$HQ:H1; splitting on the
				// dollar sign gives up to six parts in that fixed order, and missing positions
				// become empty.
				String entityCode=rs.getString("ACC_PARM1");
				BaseLogger.log("2", null, null,"entityCode ::["+entityCode+"]");
				if(entityCode != null && !entityCode.isEmpty()){

					String[] deptGradeItmSer = entityCode.split("\\$");

					String dept=deptGradeItmSer.length > 0 ? deptGradeItmSer[0] : "";
					String grade=deptGradeItmSer.length > 1 ? deptGradeItmSer[1] : "";
					String itmSer=deptGradeItmSer.length > 2 ? deptGradeItmSer[2] : "";
					String designCode=deptGradeItmSer.length > 3 ? deptGradeItmSer[3] : "";
					String reportTo=deptGradeItmSer.length > 4 ? deptGradeItmSer[4] : "";
					String stanCodeHq =deptGradeItmSer.length > 5 ? deptGradeItmSer[5] : "";

					// Keeps only the text after the last colon, so DEPT:D1 gives D1; a part
					// without a colon gives lastIndexOf -1, plus one is 0, and the whole part is
					// kept.
					dept = dept.substring(dept.lastIndexOf(":") +1);
					grade = grade.substring(grade.lastIndexOf(":") +1);
					itmSer = itmSer.substring(itmSer.lastIndexOf(":") +1);
					designCode = designCode.substring(designCode.lastIndexOf(":") +1);
					reportTo = reportTo.substring(reportTo.lastIndexOf(":") +1);
					stanCodeHq = stanCodeHq.substring(stanCodeHq.lastIndexOf(":") +1);

					BaseLogger.log("2", null, null,"designCode ::["+designCode+"]"
							+ "reportTo ::["+reportTo+"]"
							+ "stanCodeHq ::["+stanCodeHq+"]");
					BaseLogger.log("2", null, null,"dept ::["+dept+"]"
							+ "grade ::["+grade+"]"
							+ "itmSer ::["+itmSer+"]");

					inviteUser.setItemSer(itmSer);
					inviteUser.setGrade(grade);
					inviteUser.setDeptCode(dept);
					inviteUser.setReportTo(reportTo);
					inviteUser.setDesignCode(designCode);
					inviteUser.setStanCodeHq(stanCodeHq);
				}
				// A null or empty registration status is reported as P.
				if(rs.getString("REGST_STAT") != null && !rs.getString("REGST_STAT").equalsIgnoreCase("")){
					inviteUser.setStatus(rs.getString("REGST_STAT"));
				}else{
					inviteUser.setStatus("P");
				}


				invitedUsers.add(inviteUser);

			}
			pstmt.close();
			rs.close();
			autConn.close();
			userConn.close();
		}
		catch(Exception e){

			throw new Exception(e);
		}
		finally{
			if(autConn != null){
				try{
					if(autConn != null){
						autConn.close();
					}
					if(userConn != null){
						userConn.close();
					}
					if(pstmt != null){
						pstmt.close();
					}
					if(rs != null){
						rs.close();
					}
				}
				catch(SQLException e){}
			}
		}
		BaseLogger.log("2", null, null,"invitedUsers  which is going to be return == >"+invitedUsers);
		return invitedUsers;
	}

	/**
	 * Loads one invitation by its CODE with the same profile filter and field mapping as
	 * getInvitedUsers. When no row matches it returns a new, empty InviteUser rather than null,
	 * and the ACC_PARM1 parsing is skipped because entityCode stays empty.
	 */
	public InviteUser getInviteUser(String userCode) throws Exception{

		InviteUser inviteUser = new InviteUser();
		Connection autConn = null;
		Connection userConn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String entityCode = "";
		BaseLogger.log("2", null, null, "getInviteUser ::  99999== >"+userCode);
		try{
			ConnDriver connDriver = new ConnDriver();
			autConn = connDriver.getConnectDB("Driver");
			userConn= connDriver.getConnectDB(transDB);
		    String profileIdSql = "SELECT PROFILE_ID,DESCR FROM PROFILE";
		    pstmt =  userConn.prepareStatement(profileIdSql);
			rs = pstmt.executeQuery();
			StringBuffer profileIdString = new StringBuffer();
			String prefix = "";
			HashMap<String, String> profileMap = new HashMap<String, String>();
			while(rs.next()){

				profileIdString.append(prefix);
				prefix = ",";
				String profileId = rs.getString("PROFILE_ID");
				String descr = rs.getString("DESCR");
				profileIdString = profileIdString.append("'" + profileId + "'");
				profileMap.put(profileId, descr);
			}
			if(profileIdString.length() == 0){
				profileIdString.append("''");
			}
			System.out.println("profileIdString in getInviteUser "+profileIdString);
			System.out.println("profileMap in getInviteUser "+profileMap);

			pstmt.close();
			rs.close();
			userConn.close();
			pstmt= null;
			rs = null;

			StringBuffer userSql = new StringBuffer();
			userSql.append("SELECT ")
			.append("  (SELECT USER_LIC_TYPE FROM USERS WHERE CODE = U.CODE ")
			.append("  ) AS USER_LICTYPE , ")
			.append("  U.CODE, ")
			.append("  U.EMAIL_ID, ")
			.append("  U.PROFILE_ID, ")
			.append("  U.MOBILE_NO, ")
			.append("  R.USER_NAME, ")
			.append("  R.LAST_NAME, ")
			.append("  U.REGST_STAT, ")
			.append("  U.SITE_CODE__DEF, ")
			.append("  U.USR_LEV, ")
			.append("  U.UUID, ")
			.append("  U.ACC_PARM1 , ")
			.append("  U.ENTITY_CODE, ")
			.append("  U.USER_TYPE ")
			.append("FROM USER_INVITE U, ")
			.append("  USER_REGISTRATION R ")
			.append("WHERE R.EMAIL_ID       = U.EMAIL_ID ")
			.append("AND U.PROFILE_ID IN (" +profileIdString+") ")
			.append("AND U.CODE             = ?");


			pstmt =  autConn.prepareStatement(userSql.toString());
			pstmt.setString(1, userCode);
			rs = pstmt.executeQuery();
			// Only the first row is read; a CODE that joins to several registration rows with the
			// same email still yields one bean.
			if(rs.next()){
				String profileId = rs.getString("PROFILE_ID");
				inviteUser.setCode(rs.getString("CODE"));
				inviteUser.setUserFirstName(rs.getString("USER_NAME"));
				inviteUser.setUserLastName(rs.getString("LAST_NAME"));
				inviteUser.setEmailId(rs.getString("EMAIL_ID"));
				inviteUser.setMobileNo(rs.getString("MOBILE_NO"));
				inviteUser.setProfileId(rs.getString("PROFILE_ID"));

				if(profileMap.get(profileId) != null) {
					System.out.println("Inside getInviteUser id not null " + profileId
							+"profileMap.get(profileId)" + profileMap.get(profileId));
					inviteUser.setProfileName(profileMap.get(profileId));
				}

				inviteUser.setSiteCode(rs.getString("SITE_CODE__DEF"));
				inviteUser.setUserLevel(rs.getString("USR_LEV"));
				inviteUser.setUuid(rs.getString("UUID"));
				inviteUser.setEntityCode(rs.getString("ENTITY_CODE"));
				inviteUser.setUserType(rs.getString("USER_TYPE"));
				inviteUser.setLicType(rs.getString("USER_LICTYPE"));
				entityCode = rs.getString("ACC_PARM1");
			}

			BaseLogger.log("3", null, null, "entityCode ::["+entityCode+"]");
			// entityCode is null when the row's ACC_PARM1 is null and empty when no row was found;
			// both skip the parsing.
			if(entityCode != null && !entityCode.isEmpty()){

				String[] deptGradeItmSer = entityCode.split("\\$");

				BaseLogger.log("3", null, null, "deptGradeItmSer ::["+deptGradeItmSer+"]");
				String dept=deptGradeItmSer.length > 0 ? deptGradeItmSer[0] : "";
				String grade=deptGradeItmSer.length > 1 ? deptGradeItmSer[1] : "";
				String itmSer=deptGradeItmSer.length > 2 ? deptGradeItmSer[2] : "";
				String designCode=deptGradeItmSer.length > 3 ? deptGradeItmSer[3] : "";
				String reportTo=deptGradeItmSer.length > 4 ? deptGradeItmSer[4] : "";
				String stanCodeHq =deptGradeItmSer.length > 5 ? deptGradeItmSer[5] : "";

				dept = dept.substring(dept.lastIndexOf(":") +1);
				grade = grade.substring(grade.lastIndexOf(":") +1);
				itmSer = itmSer.substring(itmSer.lastIndexOf(":") +1);
				designCode = designCode.substring(designCode.lastIndexOf(":") +1);
				reportTo = reportTo.substring(reportTo.lastIndexOf(":") +1);
				stanCodeHq = stanCodeHq.substring(stanCodeHq.lastIndexOf(":") +1);

				BaseLogger.log("3", null, null, "designCode ::["+designCode+"]"
						+ "reportTo ::["+reportTo+"]"
						+ "stanCodeHq ::["+stanCodeHq+"]");
				BaseLogger.log("3", null, null, "dept ::["+dept+"]"
						+ "grade ::["+grade+"]"
						+ "itmSer ::["+itmSer+"]");

				inviteUser.setItemSer(itmSer);
				inviteUser.setGrade(grade);
				inviteUser.setDeptCode(dept);
				inviteUser.setReportTo(reportTo);
				inviteUser.setDesignCode(designCode);
				inviteUser.setStanCodeHq(stanCodeHq);
			}
			pstmt.close();
			rs.close();
			autConn.close();
		}
		catch(Exception e){
			throw new Exception(e);
		}
		finally{
			if(autConn != null){
				try{
					if(autConn != null){
						autConn.close();
					}
					if(userConn != null){
						userConn.close();
					}
					if(pstmt != null){
						pstmt.close();
					}
					if(rs != null){

						rs.close();
					}
				}
				catch(SQLException e){}
			}
		}
		return inviteUser;
	}

	/**
	 * Invites one user end to end and returns a message for the caller. autConn1 carries the
	 * invite and registration inserts, committed in finally only after activation succeeded and
	 * rolled back otherwise; autConn2 and userConn carry the USERS and USER_SITE rows, which
	 * activateUser commits at once. With isMultiple true the raw validation or activation response
	 * is returned for addInviteUsers to parse; otherwise only an error message is extracted, and a
	 * successful invite returns an empty string.
	 */
	public String addInviteUser(InviteUser inviteUser,boolean isMultiple) throws Exception {

		boolean isInviteSuccess = false;
		BaseLogger.log("2", null, null," ** In addInviteUser method ** "+new JSONObject(inviteUser));
		Connection autConn1 = null;
		Connection autConn2 = null;
		Connection userConn = null;
		String resultStr= "";
		String descrResponse = "";
		ArrayList<InviteUser> inviteUsersNew = new ArrayList<InviteUser>();
		String uuid = "";

		try{
			ConnDriver connDriver = new ConnDriver();
			autConn1 = connDriver.getConnectDB("Driver");
			autConn2 = connDriver.getConnectDB("Driver");
			userConn= connDriver.getConnectDB(transDB);

			// Duplicate checks on the Driver tables run first, then profile and site checks on the
			// transaction database; each returns an empty string when it passes, so the second
			// runs only after the first passed and the invite is written only after both passed.
			resultStr = validateInviteRequest(inviteUser,autConn1);
			BaseLogger.log("3", null, null, "resultStr ["+resultStr+"]");
			
			if("".equals(resultStr)){
				resultStr = validateUserRights(inviteUser,userConn);
			}
			if("".equals(resultStr)){

				// The same random UUID is stored as USER_INVITE.UUID and as the USER_REGISTRATION
				// password column by the overload called next.
				uuid = UUID.randomUUID().toString();

				String userId = addInviteUser(inviteUser,uuid,autConn1);

				inviteUser.setCode(userId);
				inviteUser.setSelected(true);
				inviteUser.setUuid(uuid);
				inviteUsersNew.add(inviteUser);

				// autConn2 is a connection separate from autConn1, so the commits activateUser
				// makes on it leave the pending invite rows on autConn1 uncommitted.
				String responseMessage = activateUser(userId, inviteUser,autConn2,userConn,false);
				BaseLogger.log("3", null, null, "responseMessage >> "+responseMessage);

				// A null response, or one whose Errors element holds an error of type E, counts as
				// failure; the second activateUser call with isDelete true then removes the USERS
				// and USER_SITE rows the first call committed, and the invite rows are left to the
				// rollback in finally.
				if(responseMessage == null || isError(responseMessage)){

					BaseLogger.log("3", null, null, "is error found ");

					activateUser(userId, inviteUser,autConn2,userConn,true);
				}else{

					BaseLogger.log("3", null, null, "is error not found");
					isInviteSuccess = true;
					// The mail is sent before autConn1 is committed in finally.
					sendInvitation(inviteUsersNew);
				}
				BaseLogger.log("3", null, null, "isInviteSuccess >>:: "+isInviteSuccess+" ] responseMessage ["+responseMessage+"]");
				resultStr = responseMessage;

			}
			// In single mode only a response whose Errors text starts after its first character is
			// parsed; a success response or an empty validation result leaves descrResponse empty.
			if (isMultiple) {
				descrResponse = resultStr;

			} else if (resultStr != null && resultStr.indexOf("Errors") > 0) {
				// Strips a leading <?xml ... ?> declaration; the lazy group stops at the first ?>
				// so the rest of the document stays intact.
				resultStr = resultStr.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();
				BaseLogger.log("3", null, null, "resultStr == >" + resultStr);
				JSONObject jsonResonse = xmlToJson(resultStr);
				BaseLogger.log("3", null, null, "resultStr in json>>" + jsonResonse);

				if (jsonResonse != null) {

					JSONObject errsResponse = jsonResonse.optJSONObject("Errors");
					// Expects Errors, then error, then message; xmlToJson returns the content of
					// Root, so Errors is a top-level key here, and the Error : prefix is then
					// removed from the message.
					JSONObject errorResponse = errsResponse.optJSONObject("error");

					descrResponse = errorResponse.optString("message");
					descrResponse = descrResponse.replace("Error :", "");

				}
			}
		}
		catch(Exception e){

			BaseLogger.log("3", null, null, "addInviteUser UserInvitationDAO throws Exception : "+e.getMessage());
			throw new Exception(e);
		}
		finally {
			// Commit or rollback covers only autConn1's two inserts; the USERS and USER_SITE
			// changes were already committed, or deleted again, by activateUser.
			try {
				if (isInviteSuccess) {
					autConn1.commit();
				} else {
					autConn1.rollback();
				}
				if (autConn1 != null) {
					autConn1.close();
				}
				if (autConn2 != null) {
					autConn2.close();
				}
				if (userConn != null) {
					userConn.close();
				}
			} catch (SQLException e) {
			}
		}
		BaseLogger.log("3", null, null,"addInviteUser UserInvitationDAO " + descrResponse);
		return descrResponse;
	}

	/**
	 * With isDelete false it inserts the USERS row on autConn and the USER_SITE row on userConn,
	 * committing each, then asks UserActivationEJB to activate the user and returns its response.
	 * With isDelete true it deletes those same two rows, USER_SITE matched on user, site and
	 * profile, commits both and returns an empty string. Enterprise, licence type, site and
	 * profile all come from the InviteUser bean.
	 */
	private String activateUser(String userCode,InviteUser inviteUser,Connection autConn,Connection userConn,boolean isDelete) throws Exception{

		String responseMessage = "";
		BaseLogger.log("3", null, null, "Inside Invite user"+inviteUser);
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int count = 0;
		String chgTerm = "SYSTEM";
		String enterprise = inviteUser.getEnterprise();
		String userLicType = inviteUser.getLicType();
		String siteCode = inviteUser.getSiteCode();
		String profileId = inviteUser.getProfileId();

		BaseLogger.log("3", null, null, "Inside Invite usersiteCode ["+siteCode+"] profileId ["+profileId+"] userLicType ["+userLicType+"] " +
				"enterprise ["+enterprise+"]");
		try{
			java.sql.Date currentDate = new java.sql.Date(new java.util.Date().getTime());
			BaseLogger.log("3", null, null,"isDelete: "+ isDelete +"::user code ::" + userCode );

			if(isDelete){

				String sql = "delete from users where CODE = ? ";
				BaseLogger.log("3", null, null, "Delete Sql Users " + sql);
				pstmt = autConn.prepareStatement(sql);
				pstmt.setString(1, userCode);
				count = pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
				rs = null;
				autConn.commit();
				BaseLogger.log("3", null, null, "Delete count User :" + count);

				String userSite = "delete from user_site where USER_ID = ? AND SITE_CODE = ? AND PROFILE_ID = ? ";

				pstmt = userConn.prepareStatement(userSite);
				pstmt.setString(1, userCode);
				pstmt.setString(2, siteCode);
				pstmt.setString(3, profileId);
				count = pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
				rs = null;

				BaseLogger.log("3", null, null, "Delete count User Site :" + count);
				userConn.commit();

			}else{

				// ADD_DATE is today's date with the time of day dropped by java.sql.Date; the
				// USER_SITE row below gets the same value as CHG_DATE.
				String sql = "insert into users (CODE,USER_LIC_TYPE , ENTERPRISE, ADD_DATE) values (?, ?, ?, ?) ";

				pstmt = autConn.prepareStatement(sql);
				pstmt.setString(1, userCode);
				pstmt.setString(2, userLicType);
				pstmt.setString(3, enterprise);
				pstmt.setDate(4,currentDate);
				count = pstmt.executeUpdate();
				pstmt.close();
				autConn.commit();

				pstmt = null;
				rs = null;

				BaseLogger.log("3", null, null, "Inser count Users :" + count);

				String userSite = "Insert into user_site (USER_ID,SITE_CODE,"
						+ "CHG_DATE,PROFILE_ID,CHG_USER,CHG_TERM) values (?,?,?,?,?,?)";
				pstmt = userConn.prepareStatement(userSite);
				pstmt.setString(1, userCode);
				pstmt.setString(2, siteCode);
				pstmt.setDate(3,currentDate);
				pstmt.setString(4, profileId);
				// CHG_USER on the USER_SITE row is the new user's own code and CHG_TERM is the
				// fixed text SYSTEM.
				pstmt.setString(5, userCode);
				pstmt.setString(6, chgTerm);

				pstmt.executeUpdate();

				pstmt.close();

				userConn.commit();
				UserActivationEJB userActivationEjb = new UserActivationEJB();

				String XTRAParams = getXtraParams();
				BaseLogger.log("3", null, null, "XTRAParams tranId userActivationEjb [::::" + XTRAParams +"] userCode ["+userCode+"] enterprise: [" + enterprise +"]");

				// The N flag and the hostName field go to the activation service unchanged;
				// hostName is whatever setHostName last stored, or null.
				responseMessage = userActivationEjb.activateUser(userCode,XTRAParams,"N",userInfoBean,hostName,enterprise);
			}
		}
		catch (Exception e) 
		{
			BaseLogger.log("3", null, null, "activateUser UserInvitationDAO throws Exception : "+e.getMessage());
			throw new Exception(e);
		}
		finally {
			if (pstmt != null) {
				try {
					if(pstmt != null){
						pstmt.close();
					}
					if(rs != null){
						rs.close();	
					}			
				} 
				catch (SQLException e) {} 
			}

		}
		BaseLogger.log("3", null, null, "responseMessage  UserInvitationDAO activateUser [::::" + responseMessage +"]");
		return responseMessage;
	}

	/**
	 * Writes the USER_INVITE and USER_REGISTRATION rows for a new invitation on the given
	 * connection and returns the generated code. It neither commits nor closes autConn, so the
	 * caller decides whether both inserts persist. Account settings and address data are copied
	 * from the inviting user named by getChgUser, and default to empty strings when that user has
	 * no USERS or USER_REGISTRATION row.
	 */
	public  String addInviteUser(InviteUser inviteUser,String uuid,Connection autConn)
			throws Exception{


		PreparedStatement pstmt = null;
		ResultSet rs =null;
		String userCode = "";

		try{


			// generateSeq reads the width 10 from _seq10, so a sequence value of 42 becomes the
			// code 0000000042.
			userCode = generateSeq("USER_INVITE_SEQ","_seq10",autConn);

			String stanCodeHQ = checkNull(inviteUser.getStanCodeHq()).trim();
			// The fixed order DEPT, GRADE, ITMSER, DESIGNCODE, REPORTTO, HQ is what the read
			// methods rely on when they split on the dollar sign; null parts become empty, giving
			// for instance DEPT:$GRADE:G2$ITMSER:$DESIGNCODE:$REPORTTO:$HQ: with only a grade set.
			String entityCode = "DEPT:"+checkNull(inviteUser.getDeptCode())+
					"$GRADE:"+checkNull(inviteUser.getGrade())+
					"$ITMSER:"+checkNull(inviteUser.getItemSer())+
					"$DESIGNCODE:"+checkNull(inviteUser.getDesignCode()) +
					"$REPORTTO:"+checkNull(inviteUser.getReportTo())+ "$HQ:"+stanCodeHQ;

			BaseLogger.log("3", null,null,"entityCode in addInviteUser::["+entityCode+"]");

			String registerUserId = inviteUser.getChgUser();
			String acc_lock = "";
			String ascertion_attentdence = "";
			String pass_freq = "";
			String wrong_login_cnt = "";

			// Account-lock, attendance, password-frequency and wrong-login settings are taken from
			// the inviting user's USERS row so the invitee starts with the same values.
			String sql = "Select * from users where code= ?";	
			pstmt = autConn.prepareStatement(sql);
			pstmt.setString(1, registerUserId);
			rs = pstmt.executeQuery();

			if(rs.next()){                 
				acc_lock= checkNull(rs.getString("ACCT_LOCK")).trim();
				ascertion_attentdence= checkNull(rs.getString("ASCERTAIN_ATTENDANCE")).trim();
				pass_freq= checkNull(rs.getString("PASSWD_FREQ")).trim();
				wrong_login_cnt= checkNull(rs.getString("WRONG_LOGIN_CNT")).trim();

			}
			pstmt.close();
			rs.close();
			pstmt = null;
			rs = null;

			java.sql.Date currentDate = new java.sql.Date(new java.util.Date().getTime());

			String userSql = "INSERT INTO USER_INVITE(CODE,NAME,EMAIL_ID,MOBILE_NO,PROFILE_ID,SITE_CODE__DEF,USR_LEV,UUID, "
					+ "CHG_USER ,TRANS_DB, ENTERPRISE, ACCT_LOCK, ASCERTAIN_ATTENDANCE, PASSWD_FREQ, WRONG_LOGIN_CNT, "
					+ "ENTITY_CODE, USER_TYPE , ACC_PARM1,INVITATION_DATE) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			pstmt =  autConn.prepareStatement(userSql);
			pstmt.setString(1,userCode);
			// NAME is the first and last name joined by one space; string concatenation writes a
			// null part as the text null.
			pstmt.setString(2,inviteUser.getUserFirstName()+ " "+inviteUser.getUserLastName());
			pstmt.setString(3,inviteUser.getEmailId());
			pstmt.setString(4,inviteUser.getMobileNo());
			pstmt.setString(5,inviteUser.getProfileId());
			pstmt.setString(6,inviteUser.getSiteCode());
			pstmt.setString(7,inviteUser.getUserLevel());
			pstmt.setString(8,uuid);
			pstmt.setString(9, inviteUser.getChgUser());
			pstmt.setString(10, inviteUser.getTransDB());
			pstmt.setString(11, inviteUser.getEnterprise());
			pstmt.setString(12, acc_lock);
			pstmt.setString(13, ascertion_attentdence);
			pstmt.setString(14, pass_freq);
			pstmt.setString(15, wrong_login_cnt);
			pstmt.setString(16, inviteUser.getEntityCode());
			pstmt.setString(17, inviteUser.getUserType());
			pstmt.setString(18,entityCode);
			pstmt.setDate(19,currentDate);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			rs = null;

			String addr1 = "";
			String addr2 = "";
			String addr3 = "";
			String city = "";
			String stateCode = "";
			String pin = "";
			String tele1 = "";
			String tele2 = "";
			String tele3 = "";
			String lob="";
			String applicationPack ="";
			String countCode ="";
			// The address, phone, line of business, application pack and country values are copied
			// from the inviting user's registration, matched by USER_ID.
			sql = "Select * from user_registration where user_id= ?";	
			pstmt = autConn.prepareStatement(sql);
			pstmt.setString(1, registerUserId);
			rs = pstmt.executeQuery();

			if(rs.next())
			{                 
				addr1= checkNull(rs.getString("ADDR1")).trim();
				addr2= checkNull(rs.getString("ADDR2")).trim();
				addr3= checkNull(rs.getString("ADDR3")).trim();
				city= checkNull(rs.getString("CITY")).trim();
				stateCode= checkNull(rs.getString("STATE_CODE")).trim();
				pin= checkNull(rs.getString("PIN")).trim();
				tele1= checkNull(rs.getString("TELE1")).trim();
				tele2= checkNull(rs.getString("TELE2")).trim();
				tele3= checkNull(rs.getString("TELE3")).trim();
				lob = checkNull(rs.getString("LINE_OF_BUSINESS")).trim();
				applicationPack = checkNull(rs.getString("APPLICATION_PACK")).trim();
				countCode = checkNull(rs.getString("COUNT_CODE")).trim();

			}
			pstmt.close();
			rs.close();
			pstmt = null;
			rs = null;

			BaseLogger.log("3", null, null, "values from user_registration are 1)stateCode::["+stateCode+"]"
					+ " 2)city::["+city+"]"
					+ " 3)countCode::["+countCode+"]" 
					+ " 4)pinCode::["+pin+"]");
			BaseLogger.log("3", null, null, "values from user_registration are 1)addr1::["+addr1+"]"
					+ " 2)addr2::["+addr2+"]"
					+ " 3)addr3::["+addr3+"]");
			BaseLogger.log("3", null, null, "values from user_registration are 1)tele1::["+tele1+"]"
					+ " 2)tele2::["+tele2+"]"
					+ " 3)tele3::["+tele3+"]");

			BaseLogger.log("3", null, null,"addInviteUser >> stanCodeHQ :: [" + stanCodeHQ + "]"
					+ " && applicationPack :: ["+applicationPack+"]");

			// A non-empty HQ station replaces the inviter's city; getDefaultStationCode later
			// reads CITY back under the label STAN_CODE__HQ.
			if(!stanCodeHQ.isEmpty()){
				city = stanCodeHQ;
				BaseLogger.log("3", null, null,"addInviteUser >> city :: "+city);
			}
			BaseLogger.log("3", null, null, "----updated---"+lob);
			userSql = "INSERT INTO USER_REGISTRATION (USER_NAME,EMAIL_ID,CONTACT_NO,LAST_NAME,PASS_WD_SHA,USER_ID,SITE_CODE, "
					+ "ADDR1, ADDR2, ADDR3, CITY, STATE_CODE, PIN, TELE1, TELE2, TELE3, LINE_OF_BUSINESS,APPLICATION_PACK,COUNT_CODE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			pstmt =  autConn.prepareStatement(userSql);
			pstmt.setString(1,inviteUser.getUserFirstName());
			pstmt.setString(2,inviteUser.getEmailId());
			pstmt.setString(3,inviteUser.getMobileNo());
			pstmt.setString(4,inviteUser.getUserLastName());
			// The UUID goes into PASS_WD_SHA and USER_ID is the new invite code, which is the key
			// updateInviteUser matches on.
			pstmt.setString(5, uuid);
			pstmt.setString(6,userCode);
			pstmt.setString(7,inviteUser.getSiteCode());
			pstmt.setString(8,addr1);
			pstmt.setString(9,addr2);
			pstmt.setString(10,addr3);
			pstmt.setString(11,city);
			pstmt.setString(12,stateCode);
			pstmt.setString(13,pin);
			pstmt.setString(14,tele1);
			pstmt.setString(15,tele2);
			pstmt.setString(16,tele3);
			pstmt.setString(17,lob);
			pstmt.setString(18,applicationPack);
			pstmt.setString(19,countCode);

			pstmt.executeUpdate();
			pstmt.close();

		}

		catch(Exception e)
		{
			throw new Exception(e);
		}

		finally {

			if (pstmt != null) {
				try {
					if(pstmt != null){
						pstmt.close();
					}
					if(rs != null){
						rs.close();
					}
				} catch (SQLException e) {
				}



			}
		}
		return userCode;

	}

	/**
	 * Invites each user in turn through addInviteUser in multiple mode and collects one JSON
	 * object per user in input order; users without an error response get an empty object, so
	 * positions line up with the input. The array is wrapped in a Root/Inviteuser CDATA element
	 * and converted with org.json XML, and the JSON text of that wrapper is returned. An exception
	 * for any user stops the loop and is rethrown, while invitations already processed keep their
	 * own commit.
	 */
	public  String  addInviteUsers(ArrayList<InviteUser> inviteUsers) throws Exception {


		Connection autConn = null;

		String responseStr = "";

		JSONArray InviteUserArray = new JSONArray();
		E12GenericUtility Utility  =  new E12GenericUtility();
		String res;

		try{


			StringBuffer arrayXml = new StringBuffer();


			for (InviteUser inviteUser : inviteUsers) {

				BaseLogger.log("3", null, null, inviteUser);
				responseStr = "";

				// Each call commits or rolls back its own invite before the next user starts.
				responseStr=addInviteUser(inviteUser,true);
				JSONObject cuurentInviteuser = new JSONObject();

				// Only responses whose Errors text appears after the first character are parsed;
				// each parsed error yields type, Email, Status (the message without Error :) and
				// Description.
				if(responseStr!=null && responseStr.indexOf("Errors") > 0){

					responseStr = responseStr.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();


					BaseLogger.log("3", null, null,"resultStr == >"+responseStr);

					String jsonResonse = Utility.xmlToJSONString(responseStr);
					BaseLogger.log("3", null, null,"resultStr in json>>"+jsonResonse);

					if(jsonResonse!=null){
						JSONObject jsonObject = new JSONObject(jsonResonse);
						// The converted text must carry Root at the top with Errors and error
						// beneath it; getJSONObject throws when Root is absent, which ends the
						// whole loop.
						JSONObject Rootobj = jsonObject.getJSONObject("Root");
						JSONObject errorResponse = Rootobj.optJSONObject("Errors");
						JSONObject errorRes  = errorResponse.optJSONObject("error");

						String message   =  errorRes.getString("message");
						message = message.replace("Error :", "");
						String description = errorRes.getString("description");
						String  type= errorRes.getString("type");

						String emailId =inviteUser.getEmailId();

						cuurentInviteuser.put("type", type);
						cuurentInviteuser.put("Email", emailId);
						cuurentInviteuser.put("Status", message);
						cuurentInviteuser.put("Description", description);

					}

				}
				InviteUserArray.put(cuurentInviteuser);

			}

			arrayXml.append("<Root>");
			// CDATA keeps the JSON text from being read as XML markup, so its brackets and quotes
			// pass through the conversion as text.
			arrayXml.append("<Inviteuser><![CDATA["+InviteUserArray+"]]></Inviteuser>");
			arrayXml.append("</Root>");

			res = arrayXml.toString();
			JSONObject jsonObject = XML.toJSONObject(res);
			res =  jsonObject.toString();


		}
		catch(Exception e){

			throw new Exception(e);
		}
		finally {
			try{
				if(autConn != null){
					autConn.close();
				}
			}catch(SQLException e){}
		}
		return res.toString();

	}

	/**
	 * Sets USER_INVITE.REGST_STAT for one code and applies side effects for two statuses, all on
	 * one Driver connection committed once at the end. P restores the registration password column
	 * to the invite's UUID, marks the USERS row A and mails the invitation again; C marks the
	 * USERS row N; any other status only changes REGST_STAT. Returns an empty string, and failures
	 * are rethrown wrapped.
	 */
	public String updateRegstrationStatus(String userCode, String status) throws Exception{

		Connection authConn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList<InviteUser> inviteUserList = new ArrayList<InviteUser>();
		InviteUser inviteUsr = null;
		String currStatus = "";
		String errStr = "";

		BaseLogger.log("2", null, null,"<---userCode ---->"+userCode+ "<--- status --->"+status);
		try{


			ConnDriver connDriver = new ConnDriver();
			authConn = connDriver.getConnectDB("Driver");

			String userSql = "SELECT U.REGST_STAT FROM USER_INVITE U WHERE U.CODE = ?";
			pstmt = authConn.prepareStatement(userSql);

			pstmt.setString(1, userCode);

			rs = pstmt.executeQuery();

			if(rs.next()){
				currStatus = rs.getString("REGST_STAT");
			}

			// When the current status is R and the query produced a single row, the USERS password
			// column for that code is set to an empty string before the status changes.
			if(currStatus != null && "R".equalsIgnoreCase(currStatus)){

				if(!rs.next()){
					userSql = "UPDATE USERS SET PASS_WD_SHA = ? WHERE CODE = ?";
					pstmt.close();
					pstmt = authConn.prepareStatement(userSql);
					pstmt.setString(1, "");
					pstmt.setString(2, userCode);
					pstmt.executeUpdate();
					pstmt.close();
				}
				rs.close();
			}
			rs.close();
			pstmt.close();
			BaseLogger.log("3", null, null, "<--- out of if loop --- >");
			userSql = "UPDATE USER_INVITE SET REGST_STAT = ? WHERE CODE = ?";

			pstmt = authConn.prepareStatement(userSql);

			pstmt.setString(1, status);
			pstmt.setString(2, userCode);

			pstmt.executeUpdate();
			pstmt.close();
			// The comparison ignores case, so p behaves as P.
			if(status.equalsIgnoreCase("P")){

				// getInviteUser reads on its own connections and supplies the UUID and email used
				// below; selected is set so that sendInvitation includes this user.
				inviteUsr = getInviteUser(userCode);
				inviteUsr.selected = true;
				BaseLogger.log("3", null, null, "inviteUsr ::  == >"+inviteUsr);
				inviteUserList.add(inviteUsr);

				userSql = "UPDATE USER_REGISTRATION SET PASS_WD_SHA = ? WHERE EMAIL_ID = ?";

				pstmt = authConn.prepareStatement(userSql);
				
				
				pstmt.setString(1, inviteUsr.getUuid());
				pstmt.setString(2, inviteUsr.getEmailId());
				
				
				pstmt.executeUpdate();
				pstmt.close();

				pstmt = null;

				String newStatus = "A";

				userSql = "UPDATE USERS SET STATUS = ? WHERE CODE = ?";
				pstmt = authConn.prepareStatement(userSql);
				pstmt.setString(1, newStatus);
				pstmt.setString(2, userCode);
				pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;

				sendInvitation(inviteUserList);
			}
			if(status.equalsIgnoreCase("C")){

				String newStatus = "N";

				userSql = "UPDATE USERS SET STATUS = ? WHERE CODE = ?";
				pstmt = authConn.prepareStatement(userSql);
				pstmt.setString(1, newStatus);
				pstmt.setString(2, userCode);
				pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
			}

			// One commit makes the REGST_STAT update and the USERS and USER_REGISTRATION updates
			// persist together; for P the mail has already been sent by this point.
			authConn.commit();
			authConn.close();

		}
		catch(Exception e){

			throw new Exception(e);
		}
		finally {
			if(authConn!= null){
				try
				{

					if(pstmt!= null){
						pstmt.close();
					}
					authConn.close();

				}
				catch(SQLException e){}
			}
		}
		return errStr;
		
	}

	/**
	 * Rejects an invite whose email or mobile number already exists, checking in order the
	 * registration email, registration contact number, invite email, invite mobile, USERS email
	 * and USERS mobile. The first hit returns the error string from ITMDBAccessEJB for that field
	 * and code; an empty string means all six checks passed.
	 */
	private String validateInviteRequest(InviteUser inviteUser,Connection autConn) throws Exception{

		String errStr = "";
		String errCode = "";
		String errFldName = "";
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		PreparedStatement pstmt = null;
		ResultSet rs = null;



		try{
			String userSql = "SELECT R.EMAIL_ID FROM USER_REGISTRATION R WHERE R.EMAIL_ID = ?";
			pstmt = autConn.prepareStatement(userSql);
			pstmt.setString(1, inviteUser.getEmailId());
			rs = pstmt.executeQuery();

			// Returning from inside try still runs the finally block, which closes the statement
			// and result set of the matching query.
			if(rs.next()){

				errCode="VTINVEIDE";
				errFldName = "EMAIL_ID";

				errStr = itmDBAccessEJB.getErrorString(errFldName,errCode, "");
				return errStr;
			}

			pstmt.close();
			rs.close();
				
			userSql = "SELECT R.CONTACT_NO FROM USER_REGISTRATION R WHERE R.CONTACT_NO = ?";
			pstmt = autConn.prepareStatement(userSql);
			pstmt.setString(1, inviteUser.getMobileNo());
			rs = pstmt.executeQuery();

			if(rs.next()){

				errCode="VTINVEIDE";
				errFldName = "CONTACT_NO";

				errStr = itmDBAccessEJB.getErrorString(errFldName,errCode, "");
				return errStr;
			}


			pstmt.close();
			rs.close();
			userSql = "SELECT R.EMAIL_ID FROM USER_INVITE R WHERE R.EMAIL_ID = ?";
			pstmt = autConn.prepareStatement(userSql);
			pstmt.setString(1, inviteUser.getEmailId());
			rs = pstmt.executeQuery();

			if(rs.next()){

				errCode="VTINVEIDE";
				errFldName = "EMAIL_ID";

				errStr = itmDBAccessEJB.getErrorString(errFldName,errCode, "");
				return errStr;
			}

			pstmt.close();
			rs.close();

			userSql = "SELECT U.MOBILE_NO FROM USER_INVITE U WHERE U.MOBILE_NO = ?";
			pstmt = autConn.prepareStatement(userSql);
			pstmt.setString(1, inviteUser.getMobileNo());
			rs = pstmt.executeQuery();

			if(rs.next()){

				errCode="VTINVEIDE";
				errFldName = "MOBILE_NO";

				errStr = itmDBAccessEJB.getErrorString(errFldName,errCode, "");
				return errStr;
			}

			pstmt.close();
			rs.close();

			userSql = "SELECT U.EMAIL_ID FROM USERS U WHERE U.EMAIL_ID = ?";
			pstmt = autConn.prepareStatement(userSql);
			pstmt.setString(1, inviteUser.getEmailId());
			rs = pstmt.executeQuery();

			if(rs.next()){

				errCode="VTINVEIDE";
				errFldName = "EMAIL_ID";

				errStr = itmDBAccessEJB.getErrorString(errFldName,errCode, "");
				return errStr;
			}
			pstmt.close();
			rs.close();

			userSql = "SELECT U.MOBILE_NO FROM USERS U WHERE U.MOBILE_NO = ?";
			pstmt=autConn.prepareStatement(userSql);
			pstmt.setString(1, inviteUser.getMobileNo());
			rs = pstmt.executeQuery();

			if(rs.next()){

				errCode="VTINVEIDE";			
				errFldName = "MOBILE_NO";

				errStr = itmDBAccessEJB.getErrorString(errFldName,errCode, "");
				return errStr;

			}
			pstmt.close();
			rs.close();

		}
		catch(Exception e){

			e.printStackTrace();
			throw new Exception(e);
		}
		finally
		{
			pstmt.close();
			rs.close();
		}
		return errStr;

	}
	/**
	 * Mails each selected user in the list using the MAIL_FORMAT row E12_INVIT_USER from the
	 * transaction database. The format's SEND_TO value is used as a key into the user's JSON form,
	 * so it names a bean property such as emailId, while COPY_TO and BLIND_COPY are used as
	 * literal text and added only when non-blank. The body's #:name:# placeholders are filled from
	 * the same JSON. Returns Success unless an exception is rethrown.
	 */
	public String sendInvitation(ArrayList<InviteUser> inviteUserList)throws Exception {

		String retString = "Success";
		EMail email = new EMail();

		String to = "";
		String cc = "";
		String bcc = "";
		String sub = "";
		String body = "";

		Connection userConn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try{
			ConnDriver connDriver = new ConnDriver();
			userConn = connDriver.getConnectDB(transDB);
            //To collect data to send mail for e12 invited users.
			String userSql = "SELECT SEND_TO,COPY_TO,"
					+ "BLIND_COPY,SUBJECT,BODY_TEXT FROM MAIL_FORMAT WHERE FORMAT_CODE = ? ";

			pstmt = userConn.prepareStatement(userSql);

			pstmt.setString(1, "E12_INVIT_USER");
			rs = pstmt.executeQuery();

			// Without a format row, to, subject and body stay empty, and optString with an empty
			// key gives an empty address.
			if(rs.next()){

				to = rs.getString("SEND_TO");
				cc = rs.getString("COPY_TO");
				bcc = rs.getString("BLIND_COPY");
				sub = rs.getString("SUBJECT");
				body = rs.getString("BODY_TEXT");
			}
			pstmt.close();
			rs.close();
			userConn.close();
			
			for (InviteUser inviteUser:inviteUserList){

				if (inviteUser.selected) {

					BaseLogger.log("3", null, null, "transDB:"+transDB);
					// Setting transDB before building the JSON makes it available to the body as
					// the transDB placeholder.
					inviteUser.setTransDB(transDB);
					// org.json builds the keys from the bean's getters, so getEmailId becomes
					// emailId and getUserFirstName becomes userFirstName.
					JSONObject jsonObj = new JSONObject(inviteUser);
					String mailXmlData = "<root>"+
							"<TO_ADD><![CDATA["+jsonObj.optString(to)+"]]></TO_ADD>";

					if(cc != null && cc.trim().length() > 0){

						mailXmlData = mailXmlData+"<CC_ADD>"+
								"<![CDATA["+cc+"]]>"+
								"</CC_ADD>";
					}
					if(bcc !=null && bcc.trim().length() > 0){

						mailXmlData = mailXmlData+"<BCC_ADD>"+
								"<![CDATA["+bcc+"]]>"+
								"</BCC_ADD>";
					}

					mailXmlData=mailXmlData+"<SUBJECT><![CDATA["+sub+"]]></SUBJECT>"+
							"<MESSAGE><![CDATA["+getFormatedEmailBody(body,jsonObj)+"]]></MESSAGE>"+                 
							"<MESSAGE_TYPE><![CDATA[text/html]]></MESSAGE_TYPE>"+
							"<EMAIL_TYPE><![CDATA[page]]></EMAIL_TYPE>"+
							"</root>";

					BaseLogger.log("3", null, null, "Send invitation:mailXmlData:"+mailXmlData);
					BaseLogger.log("3", null, null, email.sendMail(mailXmlData, null, userInfoBean));
				}
			}
		}
		catch(Exception e){
			throw new Exception(e);
		}
		finally {

			if (pstmt != null) {
				try {
					if(userConn != null){
						userConn.close();
					}
					if(pstmt != null){
						pstmt.close();
					}
					if(rs != null){
						rs.close();
					}
				} catch (SQLException e) {
				}



			}
		}

		return retString;

	}

	/**
	 * Builds a transaction id for a window from its TRANSETUP entry: KEY_STRING, TRAN_ID_COL and
	 * REF_SER are read on a Driver connection, a small XML document carries emp_fname and
	 * org_type, and TransIDGenerator produces the id on the same connection, which finally commits
	 * and closes. With no TRANSETUP row the three settings stay empty strings. SQL and other
	 * failures are logged and rethrown as ITMException.
	 */
	private String generateTranId(String windowName,String emp_Fname,String orgType,String loginUser) throws ITMException{

		PreparedStatement pstmt =null;
		ResultSet rs = null;
		String selSql = "";
		String tranId="",tranSer="",keyString="",keyCol="",xmlValues;
		Connection authConn = null;

		try{
			ConnDriver connDriver = new ConnDriver();
			System.out.println("Inside generateTranId from AUTVIS");
			authConn = connDriver.getConnectDB("Driver");

			selSql = "SELECT KEY_STRING, TRAN_ID_COL, REF_SER FROM TRANSETUP WHERE TRAN_WINDOW = ? ";
			pstmt = authConn.prepareStatement(selSql);
			pstmt.setString(1, windowName);
			rs = pstmt.executeQuery();
			if(rs.next()){
				keyString = rs.getString("KEY_STRING");
				keyCol = rs.getString("TRAN_ID_COL");
				tranSer = rs.getString("REF_SER");
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			BaseLogger.log("3", null, null,"keyString :" + keyString);
			BaseLogger.log("3", null, null,"keyCol :" + keyCol);
			BaseLogger.log("3", null, null,"tranSer :" + tranSer);

			xmlValues = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Root>";
			xmlValues += "<Header></Header>";
			xmlValues += "<Detail1>";
			xmlValues += "<emp_code></emp_code>";
			xmlValues += "<emp_fname>"+emp_Fname+"</emp_fname>";
			xmlValues += "<org_type>"+orgType+"</org_type>";
			xmlValues += "</Detail1></Root>";

			BaseLogger.log("3", null, null,"xmlValues  :["+xmlValues+"]");
			TransIDGenerator tg = new TransIDGenerator(xmlValues,loginUser,CommonConstants.DB_NAME);
			tranId = tg.generateTranSeqID(tranSer,keyCol,keyString, authConn);

			BaseLogger.log("3", null, null,"tranId :" + tranId);
		}catch(SQLException ex){
			BaseLogger.log("0", null, null,"Exception ::" +selSql +ex.getMessage()+":");
			ex.printStackTrace();
			throw new ITMException(ex);
		}catch(Exception e){
			BaseLogger.log("0", null, null,"Exception ::" +e.getMessage()+":");
			e.printStackTrace();
			throw new ITMException(e);
		}finally{
			try{		
				if(rs!=null){
					rs.close();
					rs = null;
				}
				if (pstmt != null){
					pstmt.close();
					pstmt = null;
				}

				if (authConn != null){
					authConn.commit();
					authConn.close();
				}
			}catch(Exception e){
			}

		}
		return tranId;

	}
	/**
	 * Checks that the invite's profile exists in PROFILE, comparing trimmed ids, and that its site
	 * exists in SITE, on the given transaction connection, returning the first error string or an
	 * empty string. profileId is trimmed here, so it must not be null. The connection is left open
	 * for the caller.
	 */
	public String validateUserRights(InviteUser inviteUser,Connection userConn) throws Exception{

		String errStr = "";
		String errCode = "";
		String errFldName = "";
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try{
			String sql = "SELECT PROFILE_ID FROM PROFILE WHERE TRIM(PROFILE_ID) = ?";

			pstmt = userConn.prepareStatement(sql);
			pstmt.setString(1, inviteUser.profileId.trim());
			rs = pstmt.executeQuery();

			if(!rs.next()){
				errCode="VTINVPID";
				errFldName= "profileId";

				errStr = itmDBAccessEJB.getErrorString(errFldName,errCode, "");
				return errStr;
			}

			pstmt.close();
			rs.close();
			sql = "SELECT SITE_CODE FROM SITE WHERE SITE_CODE = ?";

			pstmt = userConn.prepareStatement(sql);
			pstmt.setString(1, inviteUser.siteCode);
			rs = pstmt.executeQuery();

			if(!rs.next()){

				errCode="VTINVSITE";
				errFldName= "siteCode";

				errStr = itmDBAccessEJB.getErrorString(errFldName,errCode, "");
				return errStr;
			}

			pstmt.close();
			rs.close();
		}

		catch(Exception e){
			throw new Exception(e);
		}
		finally
		{

			pstmt.close();
			rs.close();
		}
		return errStr;
	}
	// Replaces each #:name:# placeholder in the body with the matching value from jsonObj.
	private String getFormatedEmailBody(String bodyTextData,JSONObject jsonObj) throws ITMException {

		String startFindStr = "#:";
		String endFindStr = ":#";
		String colFullName = "";
		String colName = "";
		String currColVal = "";
		int currentIndex = 0;
		int nextSearchIndex = 0;
		try {
			if (bodyTextData != null){
				// Example: for Hi #:userFirstName:# the marker is found at index 3, colFullName is
				// #:userFirstName:#, colName is userFirstName, and the whole marker is replaced by
				// that key's value from the JSON; an unknown key gives an empty string, so the
				// marker simply disappears.
				while (bodyTextData.indexOf(startFindStr, nextSearchIndex) != -1) {
					BaseLogger.log("3", null, null, nextSearchIndex);
					currColVal = "";
					currentIndex = bodyTextData.indexOf(startFindStr, nextSearchIndex);
					String firstPart = bodyTextData.substring(0,currentIndex);
					String lastPart = bodyTextData.substring(currentIndex, bodyTextData.length());
					// If no :# follows the #:, indexOf gives -1, the cut keeps only the #, and the
					// next substring call throws, which is rethrown as ITMException.
					colFullName = lastPart.substring(0,lastPart.indexOf(endFindStr)+2);
					colName = colFullName.substring(startFindStr.length(),colFullName.lastIndexOf(endFindStr));
					currColVal=jsonObj.optString(colName);
					bodyTextData = firstPart+lastPart.replaceFirst(colFullName, currColVal);
					// The search resumes just after the inserted value, so text inside a
					// substituted value is never scanned for further markers.
					nextSearchIndex = currentIndex + currColVal.length();

					// This replacement runs inside the loop, once per marker, so it applies only
					// to bodies that contain at least one #: marker.
					bodyTextData = bodyTextData.replaceAll("#TOMCATE_HOME#", CommonConstants.TOMCAT_HOME);
					BaseLogger.log("3", null, null, "Formatted bodyTextData" +bodyTextData);
				}
			}
		} catch (Exception e) {
			throw new ITMException((e));
		}
		return bodyTextData;
	}

	/**
	 * Rewrites name, email, mobile and profile on the USER_INVITE row and on the USER_REGISTRATION
	 * row whose USER_ID equals the invite code, commits both together and returns the same bean.
	 * The registration password column is set to the invite code.
	 */
	public InviteUser updateInviteUser(InviteUser inviteUser) throws Exception{

		Connection autConn = null;
		PreparedStatement pstmt = null;

		try{

			ConnDriver connDriver = new ConnDriver();
			autConn = connDriver.getConnectDB("Driver");

			String userSql = "UPDATE USER_INVITE SET NAME = ?, EMAIL_ID = ?, MOBILE_NO = ?, PROFILE_ID = ? WHERE CODE = ?";

			pstmt = autConn.prepareStatement(userSql);

			pstmt.setString(1, inviteUser.getUserFirstName()+" "+inviteUser.getUserLastName());
			pstmt.setString(2, inviteUser.getEmailId());
			pstmt.setString(3, inviteUser.getMobileNo());
			pstmt.setString(4, inviteUser.getProfileId());
			pstmt.setString(5, inviteUser.getCode());


			pstmt.executeUpdate();
			pstmt.close();

			userSql = "UPDATE USER_REGISTRATION SET USER_NAME = ?, CONTACT_NO = ?, LAST_NAME = ?,"
					+ "PASS_WD_SHA = ?, EMAIL_ID = ? WHERE USER_ID = ?";
			pstmt = autConn.prepareStatement(userSql);
			pstmt.setString(1, inviteUser.getUserFirstName());
			pstmt.setString(2, inviteUser.getMobileNo());
			pstmt.setString(3, inviteUser.getUserLastName());
			pstmt.setString(4, inviteUser.getCode());
			pstmt.setString(5, inviteUser.getEmailId());
			pstmt.setString(6, inviteUser.getCode());

			pstmt.executeUpdate();
			pstmt.close();

			autConn.commit();
			autConn.close();

		}
		catch(Exception e){

			throw new Exception(e);
		}
		finally {
			if(pstmt != null){
				try{
					if(autConn !=null){
						autConn.close();
					}
					if(pstmt != null){
						pstmt.close();
					}

				}
				catch(SQLException e) {

					e.printStackTrace();
				}
			}
		}
		return inviteUser;
		
	}

	/**
	 * Removes the registration and then the invite for a code in one commit; the order matters
	 * because the first delete finds the email through the invite row, which the second delete
	 * removes. USERS and USER_SITE rows are not touched.
	 */
	public void deleteInviteUser(String userCode)throws Exception{

		Connection autConn = null;
		PreparedStatement pstmt = null;

		try{

			ConnDriver connDriver = new ConnDriver();
			autConn = connDriver.getConnectDB("Driver");

			String userSql = "DELETE FROM USER_REGISTRATION WHERE EMAIL_ID = (SELECT EMAIL_ID FROM USER_INVITE WHERE CODE = ?)";


			pstmt = autConn.prepareStatement(userSql);
			pstmt.setString(1, userCode);
			pstmt.executeUpdate();
			pstmt.close();

			userSql = "DELETE FROM USER_INVITE WHERE CODE = ?";

			pstmt = autConn.prepareStatement(userSql);

			pstmt.setString(1, userCode);

			pstmt.executeUpdate();
			pstmt.close();

			autConn.commit();
			autConn.close();

		}
		catch(Exception e){
			throw new Exception(e);
		}
		finally {
			if(pstmt != null){
				try{
					autConn.close();
					pstmt.close();

				}
				catch(SQLException e) {} 
			}
		}
	}

	/**
	 * Parses the text and converts the first Root element's content with the node overload;
	 * returns null when there is no Root element or when parsing raises ITMException.
	 */
	public JSONObject xmlToJson(String transData) throws JSONException {

		try {

			E12GenericUtility utility =  new E12GenericUtility();
			Document dashboardDom = utility.parseString(transData);

			NodeList rootNodeList = dashboardDom.getElementsByTagName("Root");
			Node rootNode = null;
			rootNode = rootNodeList.item(0);
			// item(0) on an empty list gives null, so reading it before the length check does not
			// throw.
			if (rootNodeList == null || rootNodeList.getLength() <= 0) {
				return null;
			}

			return (JSONObject) xmlToJson(rootNode);

		} catch (ITMException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Converts an element to JSON: attributes become string properties, text nodes are skipped,
	 * and each child element becomes a property named after it. A CDATA child ends the conversion
	 * of its parent at once, returning the CDATA text as a string, or as a value property beside
	 * the attributes when there are any. Same-named children whose values are objects collect into
	 * an array, so two error children give error holding a two-element array.
	 */
	public Object xmlToJson(Node xmlObj) throws JSONException{

		JSONObject jsonObj = new JSONObject();

		// CODE TO FETCH ATTRIBUTE DATA & SET IN MAIN JSON OBJECT STARTS

		if (xmlObj.getNodeType() == Node.ELEMENT_NODE) {
			if (xmlObj.hasAttributes()) {
				NamedNodeMap attributes = xmlObj.getAttributes();
				int attribLen = attributes.getLength();
				for (int j = 0; j < attribLen; j++) {// SETTING ALL ATTRIBUTES
					// DATA
					Node attribute = attributes.item(j);
					String name = attribute.getNodeName();
					String value = attribute.getNodeValue();
					jsonObj.put(name, value);
				}
			}
		}

		// CODE TO FETCH ATTRIBUTE DATA & SET IN MAIN JSON OBJECT ENDS

		if (xmlObj.hasChildNodes()) {
			NodeList childNodes = xmlObj.getChildNodes();
			int childNodeLen = childNodes.getLength();
			for (int i = 0; i < childNodeLen; i++) {// LOOP TO ITERATE
				// ALL CHILD NODES
				Node childNode = childNodes.item(i);
				String childNodeName = childNode.getNodeName();
				String childNodeValue = childNode.getNodeValue();
				// Child nodes after a CDATA section are not read, since the method returns here.
				if ("#cdata-section".equalsIgnoreCase(childNodeName)) {
					if (xmlObj.hasAttributes()) {
						jsonObj.put("value", childNodeValue);
						return jsonObj;
					} else {
						return childNodeValue;
					}
				} else if ("#text".equalsIgnoreCase(childNodeName)) {
					// DO NOTHING
				} else if (jsonObj.optJSONObject(childNodeName) != null) {// IF
					// OBJECT
					// EXIST
					// AT
					// PARTICULAR
					// NODE
					// THAN
					// CONVERT
					// IT
					// INTO
					// ARRAY
					// TYPE
					// AND
					// PUT
					// BOTH
					// OBJECT
					JSONObject old = jsonObj.optJSONObject(childNodeName);
					// Second occurrence of a name: the stored object is replaced by an array
					// holding it and the new child; any further occurrence takes the array branch
					// below.
					jsonObj.put(childNodeName, new JSONArray());
					jsonObj.optJSONArray(childNodeName).put(old);
					jsonObj.optJSONArray(childNodeName).put(xmlToJson(childNode));
				} else if (jsonObj.optJSONArray(childNodeName) != null) {// IF
					// JSON
					// ARRAY
					// EXIST
					// AT
					// PARTICULAR
					// NODE
					// THEN
					// PUT
					// OTHER
					// OBJECTS
					// IN
					// THAT
					jsonObj.optJSONArray(childNodeName).put(xmlToJson(childNode));
				} else {// IF NOTHING VALUE EXIST AT NODE NAME THEN
					// Also reached when an earlier child of the same name converted to a string,
					// because neither lookup above finds an object or array; the later value then
					// replaces it.
					jsonObj.put(childNodeName, xmlToJson(childNode));
				}

			}// END OF FOR LOOP
		}// END OF IF CHILD NODE

		else {
			// An element with no children returns its attribute object, or an empty object when it
			// has no attributes.
			return jsonObj;
		}

		return jsonObj;
	}

	/**
	 * Maps null to the empty string so the callers' trim calls and SQL parameters get text.
	 */
	private String checkNull(String str) {
		if (str == null) {
			return "";
		} else {
			return str;
		}
	}

	// Doubles single quotes so the value can sit inside an SQL string literal.
	private String escapeSql(String value) {
		// String.valueOf turns null into the text null; O'Brien becomes O''Brien.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Joins the caller's session details as key=value pairs separated by ~~, from loginCode
	 * through chgTerm, for the activation service. Returns an empty string when userInfoBean is
	 * null; any exception is printed and whatever was appended so far is returned.
	 */
	private String getXtraParams() throws Exception {

		StringBuffer xtraParamsBuff = new StringBuffer();
		try
		{	BaseLogger.log("3", null, null, "get xtra param "+ userInfoBean);
			if(userInfoBean != null){
				UserInfoBean userInfo =  userInfoBean;
				String XTRA_PARAMS_SEPARATOR = "~~";

				xtraParamsBuff.append("loginCode="+ userInfo.getLoginCode());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("loginEmpCode="+ userInfo.getEmpCode());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("loginSiteCode="+ userInfo.getSiteCode());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("entityCode="+ userInfo.getEntityCode());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("profileId="+ userInfo.getProfileId());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("userType="+ userInfo.getUserType());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("runMode=I");
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("charEnc="+ userInfo.getCharEnc());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("termId="+ userInfo.getRemoteHost());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("user_lang="+ userInfo.getUserLanguage());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("user_country="+ userInfo.getUserCountry());

				String chgTerm = userInfo.getRemoteHostName();
				// Example: a 20-character remote host name is cut to its first 15 characters; a
				// null or empty name is replaced by the remote host.
				if (chgTerm != null && chgTerm.length() > 15)
					chgTerm = chgTerm.substring(0,15);
				else if (chgTerm == null || chgTerm.length() == 0)
					chgTerm = userInfo.getRemoteHost();

				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("chgTerm="+chgTerm);
			}

			BaseLogger.log("3", null, null, "xtraParamsBuff ["+xtraParamsBuff+"]");

		}catch(Exception e){
			e.printStackTrace();
		}

		return xtraParamsBuff.toString();

	}

	/**
	 * True only when the text contains <Errors>, does not contain the empty form
	 * <Errors></Errors>, and isErrorNodeFound finds an error of type E; errors of other types do
	 * not count as failure. The caller checks for null before calling.
	 */
	private boolean isError(String responseMessage) throws ITMException {
		boolean isError = false;

		if (responseMessage.indexOf("<Errors>") != -1) {
			isError = ((responseMessage.indexOf("<Errors></Errors>") == -1) ? isErrorNodeFound(responseMessage) : false);
		}
		BaseLogger.log("3", null, null, "inside is error " +isError);
		return isError;

	}

	// True when the response holds an error node of type "E".
	private boolean isErrorNodeFound(String errXmlString)throws ITMException {

		org.w3c.dom.Document errDom = null;
		NodeList errorNodeList = null;
		Node errNode = null;
		NamedNodeMap attribMap = null;
		Node errAttrib = null;
		E12GenericUtility xmlUtil = null;
		String errorType = "";
		boolean isErrorNodeFound = false;
		try {
			if (errXmlString.indexOf("<Errors>") != -1) {
				xmlUtil = new E12GenericUtility();
				errDom = xmlUtil.parseString(errXmlString);
				errorNodeList = errDom.getElementsByTagName("error");
				int errorNodeListLen = errorNodeList.getLength();
				// Stops at the first error of type E; an error element without a type attribute
				// makes getNamedItem return null, and the resulting exception is rethrown as
				// ITMException.
				for (int i = 0; i < errorNodeListLen; i++) {
					errNode = errorNodeList.item(i);
					attribMap = errNode.getAttributes();
					errAttrib = attribMap.getNamedItem("type");
					errorType = errAttrib.getNodeValue();

					BaseLogger.log("3", null, null, "Inside i serror not fount error type " +errorType);

					if ("E".equals(errorType)) {
						isErrorNodeFound = true;
						break;
					}
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
			throw new ITMException(e);
		}
		return isErrorNodeFound;
	}
	// Populates the user licence type details.
	public JSONArray getInviteUserLiscenceArr(String enterprise) throws Exception{

		JSONArray userLicJsonArr=new JSONArray();
		Connection autConn = null;
		PreparedStatement pstmt =null;
		ResultSet rs =null;
		try{

			ConnDriver connDriver = new ConnDriver();
			autConn = connDriver.getConnectDB("Driver");
			// The CASE maps the licence letters E, P, R, X and S to display names and gives any
			// other code an empty description; one row comes back per licence type recorded for
			// the enterprise.
			String userSql = "select USER_LIC_TYPE, \n" +
					"  CASE WHEN USER_LIC_TYPE = 'E' THEN 'Enterprise'\n" +
					"  WHEN USER_LIC_TYPE = 'P' THEN 'Portal User/ESS User/SFA User'\n" +
					"  WHEN USER_LIC_TYPE = 'R' THEN 'Read Only User'\n" +
					"  WHEN USER_LIC_TYPE = 'X' THEN 'External Access User'\n" +
					"  WHEN USER_LIC_TYPE = 'S' THEN 'Starter User'\n ELSE ''"
					+ " END as USER_LIC_DESCR, \n" +
					" LIC_USERS from entp_users_licence where ENTERPRISE = ? ";

			pstmt =  autConn.prepareStatement(userSql);
			pstmt.setString(1, enterprise);
			rs = pstmt.executeQuery();

			while(rs.next()){
				JSONObject userLiscList = new JSONObject();

				// Keys are User_Lic_Type, User_Lic_Descr and Lic_Users, each read as a string.
				userLiscList.put("User_Lic_Type", rs.getString("USER_LIC_TYPE"));
				userLiscList.put("User_Lic_Descr", rs.getString("USER_LIC_DESCR"));
				userLiscList.put("Lic_Users", rs.getString("LIC_USERS"));
				userLicJsonArr.put(userLiscList);
				BaseLogger.log("3", null, null, "userLicJsonArr"+userLicJsonArr);
			}
			pstmt.close();
			rs.close();
			autConn.close();
		}
		catch(Exception e){

			throw new Exception(e);
		}
		finally {
			if(pstmt!=null){
				try{
					if(autConn != null){
						autConn.close();
					}
					if(pstmt != null){
						pstmt.close();
					}
					if(rs != null){
						rs.close();
					}

				}
				catch(SQLException e){}
			}
		}
		return userLicJsonArr;
	}
	
	/**
	 * Finds the licence type by trying the identifier against CODE, then MOBILE_NO, then EMAIL_ID,
	 * then USER_ID, returning at the first column with a matching row. Column names come from the
	 * fixed array and the identifier is bound as a parameter. Returns an empty string when no
	 * column matches.
	 */
	public String getUserLicType(String userId) throws Exception {

		Connection autConn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String userLicType = "";
		String[] columns = {"CODE", "MOBILE_NO", "EMAIL_ID", "USER_ID"};
		BaseLogger.log("3", null, null, "<---  userId in getUserLicType --> "+userId);
		try {

			ConnDriver connDriver = new ConnDriver();
			autConn = connDriver.getConnectDB("Driver");

			for(int i = 0; i < columns.length; i++) {
				String userSql = "select USER_LIC_TYPE from users where "+columns[i]+" = ?";
				pstmt = autConn.prepareStatement(userSql);
				pstmt.setString(1, userId);
				rs = pstmt.executeQuery();

				if(rs.next()){
					userLicType = rs.getString("USER_LIC_TYPE");
					BaseLogger.log("2", null, null,"<----userLicType ---- > ["+ userLicType +"]");
					return userLicType;
				} else {
					if(rs != null){
						rs.close();
						rs = null;
					}
					if (pstmt != null){
						pstmt.close();
						pstmt = null;
					}
				}
			}
		} catch(Exception e) {
			throw new Exception(e);
		} finally {
			if(autConn != null){
				try {
					if(autConn != null){
						autConn.close();
					}
					if(pstmt != null){
						pstmt.close();
					}
					if(rs != null){
						rs.close();
					}
				} catch(SQLException e){}
			}
		}
		return userLicType;
	}
	/**
	 * Adds a server licence entry to JBOSSHOME/setting/licenses/licenseKeys.json unless one
	 * already exists for this url and ip. The stored key is the encryption of url, enterprise, ip
	 * and enterprise concatenated; an existing entry matches when its decrypted text contains both
	 * url and ip as substrings. Returns License Key Added Successfully or License Key Already
	 * Exists, and an empty string when writing or any other step fails, since exceptions are only
	 * logged.
	 */
	public String generateLicenseKey(String url, String ip, String userLimit, String enterprise) {
		String response = "";
		boolean isExist = false;
		JSONObject existingServerLicenceEntry = null;
		CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
		String licenseKey = url + enterprise + ip +enterprise;
		String encryptedKey = commonDBAccessEJB.encrypt(licenseKey);
		String licenseKeysFolderPath = CommonConstants.JBOSSHOME + File.separator +"setting"+File.separator+ "licenses";
		String licenseKeysFilePath = licenseKeysFolderPath+File.separator+"licenseKeys"+".json";

		BaseLogger.log("2", null, null, "File Path ::["+licenseKeysFilePath+"]");
		try{
			File existingFolder = new File(licenseKeysFolderPath);
			// mkdir creates only the last folder, so the setting folder must already exist under
			// JBOSSHOME.
			if(!existingFolder.exists()) {
				existingFolder.mkdir();
			}
			File existingFile = new File(licenseKeysFilePath);
			if(!existingFile.exists()) {
				existingFile.createNewFile();
			}
			String fileString = FileUtils.readFileToString(existingFile);
			BaseLogger.log("2", null, null, "File String ::["+fileString+"]");
			JSONArray licenseJsonArr = new JSONArray();
			if(!fileString.trim().isEmpty()) {
				licenseJsonArr = new JSONArray(fileString);
			}

			for(int i=0; i<licenseJsonArr.length(); i++) {
				JSONObject serverLicenceEntry = licenseJsonArr.getJSONObject(i);
				String serverLicence = serverLicenceEntry.optString("server_licence");
				serverLicence = commonDBAccessEJB.decrypt(serverLicence);
				if((serverLicence.indexOf(url) != -1) && (serverLicence.indexOf(ip) != -1)) {
					isExist = true;
					existingServerLicenceEntry = serverLicenceEntry;
					break;
				}
			}

			// A missing, blank or 0 limit becomes 5; -1 is kept and later means no limit in
			// checkLicenseValidation and generateUserLicense.
			if(userLimit == null || userLimit.trim().isEmpty() || userLimit.equals("0"))
				userLimit = "5";

			if(!isExist) {
				JSONArray userLicences = new JSONArray();
				// Entry shape shared by all licence methods: users_limit as text, server_licence
				// encrypted, and user_licences as an array of encrypted user codes.
				JSONObject licenseJson = new JSONObject();
				licenseJson.put("users_limit", userLimit);
				licenseJson.put("server_licence", encryptedKey);
				licenseJson.put("user_licences", userLicences);
				licenseJsonArr.put(licenseJson);
				try {
					FileUtils.writeStringToFile(existingFile, licenseJsonArr.toString());
					response = "License Key Added Successfully";
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
			    response = "License Key Already Exists";
			}
		} catch(Exception e) {
			BaseLogger.log("0", null, null,"Exception in generateLicenseKey ::["+e+"]");
		}

		return response;
	}
	/**
	 * Returns valid when the first licence entry whose decrypted server key contains hostUrl plus
	 * the trimmed enterprise also admits userCode, either because its users_limit is -1 or because
	 * one of its decrypted user licences equals userCode. A missing folder or file, no matching
	 * entry or no matching user gives invalid; an exception leaves an empty string.
	 */
	public String checkLicenseValidation(String hostUrl, String userCode, String enterprise) throws ITMException {
		BaseLogger.log("2", null, null,"key in checkUserValidation: ["+hostUrl +"] loginID :[" + userCode +"] enterprise:[" + enterprise +"]");
		CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
		if(enterprise!= null && !enterprise.trim().isEmpty()){
			hostUrl = hostUrl + enterprise.trim();
		}
		String response = "";
		boolean isValidHost = false;
		boolean isValidUser = false;
		String licenseKeysFolderPath = CommonConstants.JBOSSHOME + File.separator + "setting"+ File.separator+"licenses";
		String licenseKeysFilePath = licenseKeysFolderPath+File.separator+"licenseKeys"+".json";
		JSONObject existingServerLicenceEntry = null;

		try {
			File existingFolder = new File(licenseKeysFolderPath);
			File file = new File(licenseKeysFilePath);
			
			if(existingFolder.exists() && file.exists()) {
				String fileString = FileUtils.readFileToString(file);
				JSONArray licenseJsonArr = new JSONArray(fileString);
				for(int i=0; i< licenseJsonArr.length(); i++) {
				    JSONObject serverLicenceEntry = licenseJsonArr.getJSONObject(i);
				    BaseLogger.log("2", null, null,"serverLicenceEntry : [" + serverLicenceEntry + "]");
				    String serverLicence = serverLicenceEntry.optString("server_licence");
				    serverLicence = commonDBAccessEJB.decrypt(serverLicence);
				    // generateServerLicense stores url plus enterprise and generateLicenseKey
				    // stores url, enterprise, ip, enterprise, so both kinds of key contain url
				    // plus enterprise and match here when hostUrl is that url.
				    if(serverLicence.indexOf(hostUrl) != -1) {
				        isValidHost = true;
				        existingServerLicenceEntry = serverLicenceEntry;
				        break;
				    }
				}
				if(isValidHost) {
				    JSONArray userLicences = existingServerLicenceEntry.optJSONArray("user_licences");
				    String usersLimit = existingServerLicenceEntry.optString("users_limit");				    
				    BaseLogger.log("2", null, null,"existingServerLicence : ||" + existingServerLicenceEntry.toString() + "|| userLicences ::" + userLicences);
				    if(usersLimit.equals("-1")) {
				    	isValidUser = true;
				    } else {
				    	for(int i=0; i<userLicences.length(); i++) {
							String userLicense = userLicences.getString(i);
							userLicense = commonDBAccessEJB.decrypt(userLicense);
							BaseLogger.log("2", null, null,"userLicense ::["+userLicense+"]");
							if(userLicense.equals(userCode)) {
							    isValidUser = true;
							    break;
							}
						}
				    }
				}
			}

			if(isValidUser) {
				response = "valid";
			} else {
				response = "invalid";
			}
		} catch(Exception e) {
			BaseLogger.log("0", null, null,"Exception in checkLicenseValidation ::[" + e + "]");
		}
		BaseLogger.log("2", null, null,"response in user invitation dao ::[" + response + "]");
		return response;
	}

	/**
	 * Stores the host name that activateUser passes on to the activation service.
	 */
	public void setHostName(String hostName) {
        this.hostName = hostName;
    }
    
	/**
	 * Adds the encrypted userCode to the user_licences of the first server entry whose decrypted
	 * key contains hostName plus enterprise, when that entry's limit allows: -1 always allows,
	 * otherwise the current count must be below the limit, so limit 5 with 4 licences admits a
	 * fifth and with 5 does not. Only that first matching entry is considered. Returns License
	 * Generated only when a licence was added; an already licensed user or a full entry gives
	 * License Generation Failed, and an empty or non-numeric users_limit ends in the catch with an
	 * empty string.
	 */
	public String generateUserLicense(String userCode, String hostName, String enterprise) throws ITMException {
	    BaseLogger.log("2", null, null,"In generateUserLicense ::[" + userCode+"] hostName:[" + hostName +"]");
		CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
		String response = "";
		boolean licenseAdded = false;
		String licenseKey = userCode;
		String encryptedKey = commonDBAccessEJB.encrypt(licenseKey);
		hostName=hostName+enterprise;
		String licenseKeysFolderPath = CommonConstants.JBOSSHOME + File.separator +"setting"+File.separator+ "licenses";
		String licenseKeysFilePath = licenseKeysFolderPath+File.separator+"licenseKeys"+".json";

		BaseLogger.log("2", null, null, "File Path ::["+licenseKeysFilePath+"]");
		try{
			File existingFolder = new File(licenseKeysFolderPath);
			if(!existingFolder.exists()) {
				existingFolder.mkdir();
			}
			File existingFile = new File(licenseKeysFilePath);
			if(!existingFile.exists()) {
				existingFile.createNewFile();
			}
			String fileString = FileUtils.readFileToString(existingFile);
			BaseLogger.log("2", null, null, "File String ::["+fileString+"]");

			if(!fileString.trim().isEmpty()) {
				JSONArray licenseJsonArr = new JSONArray(fileString);
				for(int i=0; i < licenseJsonArr.length(); i++) {
				    JSONObject serverLicenceEntry = licenseJsonArr.getJSONObject(i);
				    BaseLogger.log("2", null, null,"serverLicenceEntry : [" + serverLicenceEntry + "]");
				    String serverLicence = serverLicenceEntry.optString("server_licence");
				    String usersLimit = serverLicenceEntry.optString("users_limit");
				    serverLicence = commonDBAccessEJB.decrypt(serverLicence);
				    if(serverLicence.indexOf(hostName) == -1) {
				    	continue;
				    } else {
				    	JSONArray userLicences = serverLicenceEntry.optJSONArray("user_licences");
				    	int limit = Integer.parseInt(usersLimit);
				    	if(limit > userLicences.length() || limit == -1) {
				    		boolean userLicenseExist = false;
				    		for(int j = 0; j < userLicences.length(); j++) {
								String userLicense = userLicences.optString(j);
								String decryptedUserId = commonDBAccessEJB.decrypt(userLicense);
								if(decryptedUserId.equals(userCode)) {
									userLicenseExist = true;
									break;
								}
							}
				    		if(!userLicenseExist) {
				    			userLicences.put(encryptedKey);
				    			licenseJsonArr.getJSONObject(i).put("user_licences", userLicences);
				    			licenseAdded = true;
				    		}
				    	}
				    	break;
				    }
				}		
				// The file is rewritten whenever it was non-empty, even when nothing was added.
				try {
					FileUtils.writeStringToFile(existingFile, licenseJsonArr.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(licenseAdded) {
				response = "License Generated";
			} else {
				response = "License Generation Failed";
			}
		} catch(Exception e){
			BaseLogger.log("0", null, null,"Exception in generateLicenseKey ::["+e+"]");
		}
		return response;
	}
	/**
	 * Like generateLicenseKey, but the key is url and enterprise concatenated, and an entry counts
	 * as existing when its decrypted text contains that whole key. Defaults, file location, entry
	 * shape and return messages are the same.
	 */
	public String generateServerLicense(String url, String ip, String userLimit, String enterprise) throws ITMException {
		String response = "";
		boolean isExist = false;
		CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
		String licenseKey = url +enterprise;
		String encryptedKey = commonDBAccessEJB.encrypt(licenseKey);
		String licenseKeysFolderPath = CommonConstants.JBOSSHOME + File.separator +"setting"+File.separator+ "licenses";
		String licenseKeysFilePath = licenseKeysFolderPath+File.separator+"licenseKeys"+".json";

		BaseLogger.log("2", null, null, "licenseKey ::["+licenseKey+"]");
		try{
			File existingFolder = new File(licenseKeysFolderPath);
			if(!existingFolder.exists()) {
				existingFolder.mkdir();
			}
			File existingFile = new File(licenseKeysFilePath);
			if(!existingFile.exists()) {
				existingFile.createNewFile();
			}
			String fileString = FileUtils.readFileToString(existingFile);
			BaseLogger.log("2", null, null, "File String ::["+fileString+"]");
			JSONArray licenseJsonArr = new JSONArray();
			if(!fileString.trim().isEmpty()) {
				licenseJsonArr = new JSONArray(fileString);
			}

			for(int i=0; i<licenseJsonArr.length(); i++) {
				JSONObject serverLicenceEntry = licenseJsonArr.getJSONObject(i);
				String serverLicence = serverLicenceEntry.optString("server_licence");
				serverLicence = commonDBAccessEJB.decrypt(serverLicence);
				if(serverLicence.indexOf(licenseKey) != -1) {
					isExist = true;
					break;
				}
			}

			if(userLimit == null || userLimit.trim().isEmpty() || userLimit.equals("0"))
				userLimit = "5";

			if(!isExist) {
				JSONArray userLicences = new JSONArray();
				JSONObject licenseJson = new JSONObject();
				licenseJson.put("users_limit", userLimit);
				licenseJson.put("server_licence", encryptedKey);
				licenseJson.put("user_licences", userLicences);
				licenseJsonArr.put(licenseJson);
				try {
					FileUtils.writeStringToFile(existingFile, licenseJsonArr.toString());
					response = "License Key Added Successfully";
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
			    response = "License Key Already Exists";
			}
		} catch(Exception e){
			BaseLogger.log("0", null, null,"Exception in generateServerLicense ::["+e+"]");
		}

		return response;
	}
	
	/**
	 * Returns the enterprise's USERS rows, ordered by licence type and activation code, under
	 * AUTH_USERS_DATA, together with the licence limit for userLicType from UserActivationEJB as
	 * LIC_USER_LIMIT, the count of active (A) users of that type as ACTIVE_USER_CNT, and STATUS
	 * SUCCESS. On any exception the whole result is replaced by an object holding only STATUS
	 * FAILURE. Both queries run through CommonDBAccessEJB on the Driver connection.
	 */
	public JSONObject getUsersData(String enterprise, String userLicType) {
		
		JSONObject usersData = new JSONObject();
		
		try {
			BaseLogger.log("3", null, null, "Inside getUsersData... transDB[" + transDB + "] enterprise[" 
					+ enterprise +"]userLicType["+ userLicType +"]");
			
			StringBuffer sqlStrBuff = new StringBuffer();
			
			sqlStrBuff.append(" SELECT CODE as \"User Code\", NAME as \"User Name\", EMAIL_ID as \"Email ID\", MOBILE_NO as \"Mobile No.\", PROFILE_ID as \"Profile ID\", ");
			sqlStrBuff.append(" STATUS as \"Status\", USER_LIC_TYPE as \"User Licence Type\", ACTIVATION_CODE as \"Activation Code\" ");
			sqlStrBuff.append(" FROM USERS ");
			// enterprise is placed in the SQL text with its quotes doubled by escapeSql; a null
			// enterprise becomes the text null.
			sqlStrBuff.append(" WHERE ENTERPRISE = '" + escapeSql(enterprise) + "' ");
			// Sort users data by licence type.
			sqlStrBuff.append(" ORDER BY USER_LIC_TYPE, ACTIVATION_CODE ");
			
			BaseLogger.log("3", null, null, "Inside UserInvitationDAO::getUsersData SQL Exection done ! SQL => \n " + sqlStrBuff.toString());

			
			CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
			
			JSONArray usersDataArray = commonDBAccessEJB.getSQLResultJSONData(sqlStrBuff.toString(), "Driver");
			
			// Licensed users limit from AUT.
			UserActivationEJB userActivationEjb = new UserActivationEJB();

			String licUsersCnt = userActivationEjb.getLicUserLimitFromAUT(userLicType, enterprise);
			
			String activeUsersCnt = commonDBAccessEJB.getDBColumnValue(" USERS ", " COUNT(*) ", 
					" WHERE STATUS='A' AND USER_LIC_TYPE='" + escapeSql(userLicType) + "' AND ENTERPRISE = '" + escapeSql(enterprise) + "' ", "Driver");
			
			
			// licUsersCnt may be null or non-numeric; the limit then stays 0.
			int licUsersLimit = 0;
			try {
				// A limit text of 10 gives 10; null or non-numeric text leaves 0, and STATUS is
				// still SUCCESS.
				licUsersLimit = Integer.parseInt(licUsersCnt);
			} catch(NumberFormatException e) {
				BaseLogger.log("2", null, null, "NumberFormatException in getUsersData : " + e.getMessage());
				e.printStackTrace();
			}
			

			usersData.put("LIC_USER_LIMIT", licUsersLimit);
			usersData.put("ACTIVE_USER_CNT", activeUsersCnt);
			
			usersData.put("AUTH_USERS_DATA", usersDataArray);
			
			usersData.put("STATUS", "SUCCESS");
			
		} catch (Exception e) {
			
			usersData = new JSONObject();
			
			try {
				usersData.put("STATUS", "FAILURE");
			} catch (JSONException e1) {
				BaseLogger.log("0", null, null, "Inside UserInvitationDAO::getUsersData Exception Catch Block : " + e.getMessage());
				e1.printStackTrace();
			}

			BaseLogger.log("0", null, null, "Inside UserInvitationDAO::getUsersData Exception : " + e.getMessage());
			
			e.printStackTrace();
		}

		return usersData;
	}
	
	/**
	 * Builds one UPDATE per user code setting ACTIVATION_CODE and USER_LIC_TYPE and hands the list
	 * to writeToFile, which writes UserInviteUpdate.sql in the UserInvitation folder. The
	 * activation code is createHashCode over user code, licence type and active count
	 * concatenated, so U001, E and 12 hash the text U001E12. Exceptions are logged, not thrown,
	 * and the transDB parameter is only logged.
	 */
	public void updateUserLicence(String transDB, String enterprise, String userLicType, String activeUserCnt, JSONArray userCodes) {
		
		boolean authUpdated = false;
		boolean userUpdated = false;
		Connection authConn = null;
		Connection userConn = null;
		
		try {
			BaseLogger.log("3", null, null, "Inside updateUserLicence... transDB[" + transDB + "] enterprise[" 
					+ enterprise +"]userLicType["+ userLicType +"]activeUserCnt["+ activeUserCnt +"] \n userCodes>>"+ userCodes);
			
			List<String> updateStatements = new ArrayList<String>();
			String hashData;
			String activationCode;
			
			UserActivationEJB userActivationEjb = new UserActivationEJB();
			for(int idx=0 ; idx<userCodes.length(); idx++) {
				
				String userCode = userCodes.optString(idx);
				hashData = userCode + userLicType + activeUserCnt;
				activationCode = userActivationEjb.createHashCode(hashData);

				// Every value is quoted with escapeSql, so a code such as O'B becomes 'O''B'
				// inside the statement text.
				String updateStatement = " UPDATE USERS SET ACTIVATION_CODE = '"+ escapeSql(activationCode) + "', USER_LIC_TYPE = '"+escapeSql(userLicType)+"' WHERE CODE = '"+ escapeSql(userCode) +"' ";
				updateStatements.add(updateStatement);
			}

			writeToFile(updateStatements, "UserInviteUpdate.sql");
			
		} catch (Exception ae) {

			BaseLogger.log("0", null, null, "Exception in updateUserLicence... " + ae.getMessage());
			
			ae.printStackTrace();
			
		} finally {
			try {
				if(userConn != null)
	           {
	                 if(!userUpdated)
	                        userConn.rollback();
	                 else
	                        userConn.commit();

	                 userConn.close();
	                 userConn=null;
	           }
	           if(authConn != null)
	           {
	                 if(!authUpdated)
	                        authConn.rollback();
	                 else
	                        authConn.commit();

	                 authConn.close();
	                 authConn=null;
	           }
			} catch (Exception e) {
				BaseLogger.log("0", null, null, "Exception in updateBatchStatements connection or resultset closing::[ "+e.getMessage()+" ]");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs all statements as one JDBC batch on schemaConn and returns true when executeBatch
	 * completes, false after any exception. It neither commits nor closes the connection, so the
	 * caller owns the transaction. updateSql ends as the last statement added, and that is the
	 * statement the failure log shows.
	 */
	private boolean updateBatchStatements(Connection schemaConn, List<String> updateStatements)
	{
         boolean status = false;
         Statement stmt = null;
         String updateSql = "";
         try
         {
        	 stmt = schemaConn.createStatement();
                

             for(String updateStatement : updateStatements)
             {
                   stmt.addBatch(updateStatement);
                         			
                   updateSql = updateStatement;
             }
        
             int[] updateCounts = stmt.executeBatch();

             System.out.println("Update Statements execution [" +updateCounts.length +"]");
             
             stmt.close();
             stmt=null;

             status = true;
         }
         catch(SQLException se)
         {
        	 status = false;
        	 System.out.println("SQLException in updateBatchStatements... [" + updateSql +" ]"+ se.getMessage());
        	 se.printStackTrace();
         }
         catch(Exception ae)
         {
        	 status = false;
        	 System.out.println("Exception in updateBatchStatements... [" + updateSql +" ]"+ ae.getMessage());
             ae.printStackTrace();	 
         }
         finally
         {
        	 try{
	             if(stmt != null)
	             {
	             	stmt.close();
	             	stmt=null;
	             }
        	 } catch (Exception e) {
        		 System.out.println("Exception in updateBatchStatements connection or resultset closing::[ "+e.getMessage()+" ]");
            	 e.printStackTrace();
			}
         }
         return status;
	}
	
	/**
	 * Writes a -- No of Rows = n header and then one statement per line into the folder from
	 * createFolder; FileWriter without append replaces any earlier contents. Errors are printed,
	 * not thrown, so the caller cannot tell whether the file was written.
	 */
	private void writeToFile(List<String> updateStatements, String fileName)
	{
		try{
			
	      File file = new File(createFolder() + File.separator + fileName);
	      System.out.println("File path "+ fileName +" : " + file.getPath());

	      FileWriter fw = new FileWriter(file);
	      
	      fw.write("\n-- No of Rows = " + updateStatements.size() + "\n");
	      for(String updateStatement : updateStatements)
	      {
	    	  fw.write(updateStatement + " \n");
	      }
	      
	      fw.flush();
	      fw.close();
		}catch(Exception e)
		{
			System.out.println("Exception in writeToFile" + e.getMessage());
			
			e.printStackTrace();
		}
		
	}

    /**
     * Returns JBOSSHOME/UserInvitation, first initialising JBOSSHOME through setIBASEHOME when it
     * is null and creating the folder when it is missing.
     */
    private String createFolder() throws Exception{
        
        if(CommonConstants.JBOSSHOME == null)
               CommonConstants.setIBASEHOME();
        
        String jbossHome = CommonConstants.JBOSSHOME;  
        String userInvitationFolderName =  jbossHome + File.separator + "UserInvitation";
        File userInvitationFolder = new File(userInvitationFolderName);
        if(!userInvitationFolder.exists())
        	userInvitationFolder.mkdir();

        return userInvitationFolderName;
    }
        
	// Next value of the named sequence, zero-padded to the length given in kval.
	private String generateSeq(String ls_seq_name,String kval,Connection con)  throws ITMException{

		String retstr = "";
		try{                 
			long lastSeq = 0;
			int tm_len;
			// kval _seq10 gives substring(4,6) = 10, the output width; kval needs at least six
			// characters and digits in positions four and five.
			int SeqLen = Integer.parseInt(kval.substring(4, 6));
			String qry1 = "";

			BaseLogger.log("3", null, null,"ls_seq_name ="+ls_seq_name);
	        
			// Databases other than MySQL use a real sequence, with DB2 written NEXTVAL FOR name
			// and others name.NEXTVAL; an empty name falls back to BATCHSEQ.
			if(!"mysql".equalsIgnoreCase(CommonConstants.DB_NAME)){

				if(ls_seq_name != null && ls_seq_name.trim().length() > 0){

					if("db2".equalsIgnoreCase(CommonConstants.DB_NAME)){

						qry1 = "SELECT NEXTVAL FOR " + ls_seq_name.trim() + " FROM DUAL";
					}else{
						qry1 = "SELECT " + ls_seq_name.trim() + ".NEXTVAL FROM DUAL";
					}

				}else{

					if("db2".equalsIgnoreCase(CommonConstants.DB_NAME)){

						qry1 = "SELECT NEXTVAL FOR BATCHSEQ FROM DUAL";
					}else{

						qry1 = "SELECT BATCHSEQ.NEXTVAL FROM DUAL";
					}
				}
				Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery(qry1);            
				while (rs.next()){
					lastSeq = rs.getLong(1);
				}
				if(rs!=null){
					rs.close();
					rs = null;
				}
				if (stmt != null){
					stmt.close();
					stmt = null;
				}
			}else{                               
				// MySQL keeps the counter in the SEQUENCES table: the current MAX_VALUE plus one
				// is written back, or 1 is inserted when no value exists yet, with BATCH_SEQ used
				// for an empty name. Reading and writing are separate statements on the caller's
				// connection, committed with the caller's work.
				String maxValueStr = "";
				String getMaxValue = "";
				Statement st = null;
				ResultSet rst = null;
				PreparedStatement pstm = null;

				if(ls_seq_name != null && ls_seq_name.trim().length() > 0){

					getMaxValue = "SELECT MAX(MAX_VALUE) FROM SEQUENCES WHERE SEQ_NAME = '" +ls_seq_name.trim()+ "' ";
					st = con.createStatement();
					rst  = st.executeQuery(getMaxValue);

					if(rst.next()){
						lastSeq = rst.getInt(1);

						if(lastSeq != 0){
							maxValueStr = "UPDATE SEQUENCES SET  MAX_VALUE = ? WHERE SEQ_NAME = ?";
							pstm = con.prepareStatement(maxValueStr);
							lastSeq = lastSeq+1;
							pstm.setLong(1, lastSeq);
							pstm.setString(2, ls_seq_name.trim());
						}else{

							lastSeq = 1;
							maxValueStr = "INSERT INTO SEQUENCES ( MAX_VALUE ,SEQ_NAME) VALUES (?, ?) ";
							pstm = con.prepareStatement(maxValueStr);
							pstm.setLong(1, lastSeq);
							pstm.setString(2, ls_seq_name.trim());
						}
					}
					pstm.executeUpdate();

				}else{

					getMaxValue = "SELECT MAX(MAX_VALUE) FROM SEQUENCES WHERE SEQ_NAME = 'BATCH_SEQ' ";
					st = con.createStatement();
					rst  = st.executeQuery(getMaxValue);

					if(rst.next()){
						lastSeq = rst.getInt(1);

						if(lastSeq != 0){
							maxValueStr = "UPDATE SEQUENCES SET  MAX_VALUE = ? WHERE SEQ_NAME = 'BATCH_SEQ' ";
							pstm = con.prepareStatement(maxValueStr);
							lastSeq = lastSeq+1;
							pstm.setLong(1, lastSeq);
						}else{

							lastSeq = 1;
							maxValueStr = "INSERT INTO SEQUENCES ( MAX_VALUE ,SEQ_NAME) VALUES (?, ?) ";
							pstm = con.prepareStatement(maxValueStr);
							pstm.setLong(1, lastSeq);
							pstm.setString(2, "BATCH_SEQ");
						}
					}
					pstm.executeUpdate();
				}

				if(rst!=null){
					rst.close();
					rst = null;
				}
				if (st != null){
					st.close();
					st = null;
				}
				if (pstm != null){
					pstm.close();
					pstm = null;
				}

			}
			// Pads with 24 zeros and keeps the last SeqLen characters: 42 gives a 26-character
			// text, 26 minus 10 is 16, and the result is 0000000042; a value with more than SeqLen
			// digits keeps only its rightmost SeqLen digits.
			String tmp1 = "000000000000000000000000" + lastSeq;
			tm_len = tmp1.length() - SeqLen;
			retstr = tmp1.substring(tm_len);
			BaseLogger.log("3", null, null,"Return from generateSeq retstr = " + retstr);
		}catch(Exception e){
			throw new ITMException(e);
		}
		return retstr;
	}
	/**
	 * Returns, as JSON array text, one object per EMPLOYEE row for empCode with department, grade,
	 * cadre, designation, report-to and HQ station; an unknown code gives []. The transaction
	 * database comes from the userInfo argument, not from the instance field.
	 */
	public String getEmpDetail(String empCode,UserInfoBean userInfo) throws Exception{

		BaseLogger.log("1", null, null,"empCode 2581 in getEmpDetail method == >"+empCode);
		BaseLogger.log("1", null, null,"userInfo 2581 in getEmpDetail method == >"+userInfo);
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet mResultSet = null;
		String deptCode = "";
		String grade = "";
		String cadre = "";
		String reportTo = "";
		String stanCodeHq = "";
		String designCode = "";
		JSONArray createRepoIdArray = new JSONArray();
		try {
			ConnDriver mConnDriver=new ConnDriver();
			BaseLogger.log("1", null, null,"userInfo 2581 in userInvitation dao == >"+userInfo);
			con=mConnDriver.getConnectDB(userInfo.getTransDB());
			
			String sql="SELECT DEPT_CODE,GRADE,CADRE,DESIGN_CODE,REPORT_TO,STAN_CODE__HQ FROM EMPLOYEE WHERE EMP_CODE= ?";
			stmt= con.prepareStatement(sql);
			stmt.setString(1, empCode);
			mResultSet = stmt.executeQuery();
			while (mResultSet.next()) {
				JSONObject createUserJson = new JSONObject();
				 deptCode = mResultSet.getString("DEPT_CODE");
				 grade = mResultSet.getString("GRADE");
				 cadre = mResultSet.getString("CADRE");
				 designCode = mResultSet.getString("DESIGN_CODE");
				 reportTo = mResultSet.getString("REPORT_TO");
				 stanCodeHq = mResultSet.getString("STAN_CODE__HQ");
				 createUserJson.put("DEPT_CODE", deptCode);
				 createUserJson.put("GRADE", grade);
				 createUserJson.put("CADRE", cadre);
				 createUserJson.put("DESIGN_CODE", designCode);
				 createUserJson.put("REPORT_TO", reportTo);
				 createUserJson.put("STAN_CODE__HQ", stanCodeHq);
				BaseLogger.log("3", null, null, "print createUserJson...5605"+createUserJson);
				createRepoIdArray.put(createUserJson);
				
			}
			mResultSet.close();
			mResultSet=null;
			stmt.close();
			stmt=null;
		    con.close();
			con=null;

		} catch (Exception e) {
			// On failure the connection is rolled back and closed before the exception is rethrown
			// wrapped; con is then null, so the finally block skips its closing.
			try {
				if(con != null){
					con.rollback();
					con.close();
					con=null;
				}
			} catch (Exception catche) {
				e.printStackTrace();
				BaseLogger.log("0", null, null, "Exception inside updateLoginTrace["+catche.getMessage()+"]");
			}
			throw new Exception(e);

		}
		finally
		{
			if(con != null)
			{
				if(stmt!=null)
				{
					stmt.close();
					stmt=null;
				}
				if(mResultSet!=null)
				{
					mResultSet.close();
					mResultSet=null;
				}
				if(con != null)
				{
					con.close();
					con=null;
				}
			}
		}
		BaseLogger.log("0", null, null, "Print createRepoIdArray::::::::::"+createRepoIdArray);
		return createRepoIdArray.toString();
	}
	
	
	/**
	 * Returns profile defaults as JSON array text: user type, default department and grade, the
	 * CREATE_ENTITY_NEW flag and the default department's item series. PROFILE is joined to
	 * USER_REGISTRATION only on APPLICATION_PACK, so one object is produced for each registration
	 * sharing the profile's pack, and a profile with no such registration or no DEPARTMENT row
	 * gives [].
	 */
	public String getDefaultData(String profileId,UserInfoBean userInfo) throws Exception{

		BaseLogger.log("1", null, null,"userInfo in getDefaultData method == >"+userInfo);
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet mResultSet = null;
		String deptCode = "";
		String grade = "";
		String itemSer = "";
		String entityToggle = "";
		String userType = "";
		JSONArray createProfIdArray = new JSONArray();
		try {
			ConnDriver mConnDriver=new ConnDriver();
			BaseLogger.log("1", null, null,"userInfo in userInvitation dao getDefaultData == >"+userInfo);
			con=mConnDriver.getConnectDB(userInfo.getTransDB());
			
			String sql="SELECT P.USER_TYPE AS USER_TYPE, P.DEPT_CODE__DEF AS DEPT_CODE, P.GRADE_CODE__DEF AS GRADE_CODE,  P.CREATE_ENTITY_NEW AS ENTITY_TOGGLE, D.ITEM_SER AS ITEM_SER FROM PROFILE P,  USER_REGISTRATION U, DEPARTMENT D WHERE P.APPLICATION_PACK = U.APPLICATION_PACK AND D.DEPT_CODE = P.DEPT_CODE__DEF AND P.PROFILE_ID = ?";      
			stmt= con.prepareStatement(sql);
			stmt.setString(1, profileId);
			mResultSet = stmt.executeQuery();
			while (mResultSet.next()) {
				JSONObject createUserJsonObj = new JSONObject();
				userType = mResultSet.getString("USER_TYPE");
				 deptCode = mResultSet.getString("DEPT_CODE");
				 grade = mResultSet.getString("GRADE_CODE");
				 entityToggle = mResultSet.getString("ENTITY_TOGGLE");
				 itemSer = mResultSet.getString("ITEM_SER");
				 createUserJsonObj.put("USER_TYPE", userType);
				 createUserJsonObj.put("DEPT_CODE", deptCode);
				 createUserJsonObj.put("GRADE_CODE", grade);
				 createUserJsonObj.put("ENTITY_TOGGLE", entityToggle);
				 createUserJsonObj.put("ITEM_SER", itemSer);
				BaseLogger.log("3", null, null, "print createUserJsonObj"+createUserJsonObj);
				createProfIdArray.put(createUserJsonObj);
				
			}
			mResultSet.close();
			mResultSet=null;
			stmt.close();
			stmt=null;
		    con.close();
			con=null;

		} catch (Exception e) {
			try {
				if(con != null){
					con.rollback();
					con.close();
					con=null;
				}
			} catch (Exception catche) {
				e.printStackTrace();
				BaseLogger.log("0", null, null, "Exception inside updateLoginTrace["+catche.getMessage()+"]");
			}
			throw new Exception(e);

		}
		finally
		{
			if(con != null)
			{
				if(stmt!=null)
				{
					stmt.close();
					stmt=null;
				}
				if(mResultSet!=null)
				{
					mResultSet.close();
					mResultSet=null;
				}
				if(con != null)
				{
					con.close();
					con=null;
				}
			}
		}
		BaseLogger.log("0", null, null, "Print createProfIdArray::::::::::"+createProfIdArray);
		return createProfIdArray.toString();
	}
	
	
	/**
	 * Returns the CITY of the registration whose email belongs to the USERS row with CODE equal to
	 * loginCode, labelled STAN_CODE__HQ, as JSON array text; addInviteUser stores the HQ station
	 * in CITY, so the value read here is the one written there. A code with no USERS row gives [].
	 */
	public String getDefaultStationCode(String loginCode,UserInfoBean userInfo) throws Exception{

		BaseLogger.log("1", null, null,"userInfo in getDefaultStationCode method == >"+userInfo);
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet mResultSet = null;
		String stanCodeHq = "";
		JSONArray createProfIdArray = new JSONArray();
		try {
			ConnDriver mConnDriver=new ConnDriver();
			BaseLogger.log("1", null, null,"userInfo in userInvitation dao getDefaultStationCode == >"+userInfo);
			con=mConnDriver.getConnectDB(userInfo.getTransDB());
			
			String sql="SELECT CITY AS STAN_CODE__HQ FROM USER_REGISTRATION WHERE EMAIL_ID = (SELECT EMAIL_ID FROM USERS WHERE CODE = ?)";      
			stmt= con.prepareStatement(sql);
			stmt.setString(1, loginCode);
			mResultSet = stmt.executeQuery();
			while (mResultSet.next()) {
				JSONObject createUserJsonObj = new JSONObject();
				 stanCodeHq = mResultSet.getString("STAN_CODE__HQ");
				 createUserJsonObj.put("STAN_CODE__HQ", stanCodeHq);
				BaseLogger.log("3", null, null, "print createUserJsonObj"+createUserJsonObj);
				createProfIdArray.put(createUserJsonObj);
				
			}
			mResultSet.close();
			mResultSet=null;
			stmt.close();
			stmt=null;
		    con.close();
			con=null;

		} catch (Exception e) {
			try {
				if(con != null){
					con.rollback();
					con.close();
					con=null;
				}
			} catch (Exception catche) {
				e.printStackTrace();
				BaseLogger.log("0", null, null, "Exception inside updateLoginTrace["+catche.getMessage()+"]");
			}
			throw new Exception(e);

		}
		finally
		{
			if(con != null)
			{
				if(stmt!=null)
				{
					stmt.close();
					stmt=null;
				}
				if(mResultSet!=null)
				{
					mResultSet.close();
					mResultSet=null;
				}
				if(con != null)
				{
					con.close();
					con=null;
				}
			}
		}
		BaseLogger.log("0", null, null, "Print createProfIdArray::::::::::"+createProfIdArray);
		return createProfIdArray.toString();
	}

}
