/*
 * Generates the Angular source files for one object into a per-thread output folder.
 * buildANGComponent resolves that folder into DEFAULT_PATH and reads the object's forms from
 * OBJ_FORMS in form-number order. It renders header HTML for form "1" and detail HTML for every
 * other form, then joins them into one page, which the last form's layout object writes together
 * with its CSS. The module, component and service generators then fill their templates and write
 * them through writeFile, and the date adapter template is copied beside them. getObjParamMap
 * supplies each form's key flag, tax flag and edit template.
 */
package ibase.webitm.angular;

import ibase.system.config.AppConnectParm;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.InitialContext;

public class BuildAngularLayout {
	/**
	 * Static and shared by every instance and subclass, one value per thread, so that runs at the
	 * same time keep their own folders; buildANGComponent sets it, and writeFile and
	 * buildDependencyFiles in the generator subclasses read it, so it must be set before they run.
	 */
	static final ThreadLocal<String> DEFAULT_PATH = ThreadLocal.withInitial(() -> "");

	/**
	 * Must run on the same thread as the generators below, since they reach the output folder only
	 * through DEFAULT_PATH. Failures are logged; an ITMException is rethrown as is and any other
	 * exception is wrapped in one.
	 */
	public void buildANGComponent(String objName, HashMap<String, String> propEditorInfoMap, UserInfoBean UserInfo)
			throws RemoteException, ITMException {
		BaseLogger.log("2", UserInfo, null, "BuildAngularLayout: buildANGComponent");
		String pageContext = "2";
		String objContext = "1";
		String sql = "";
		String formNo = "";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String winName = "w_" + objName;
		String formTitle = "";
		HashMap<String, Object> paramMap = null;
		StringBuffer HTML = new StringBuffer();
		GenerateHTMLFormLayout formLayout;
		String firstFormTitle = null;

		try {
			E12GenericUtility genericUtility = new E12GenericUtility();
			// Set before anything is written: every file produced in this run resolves against
			// this value, including those written by the generator objects created further down.
			DEFAULT_PATH.set(genericUtility.getAngCompFilePath(propEditorInfoMap, UserInfo.getTransDB(), objName));
			BaseLogger.log("3", UserInfo, null, "DEFAULT_PATH filePath->>>> " + DEFAULT_PATH.get());
			ConnDriver connDriver = new ConnDriver();
			conn = connDriver.getConnectDB(UserInfo.getTransDB());

			formLayout = null;

			// TO_NUMBER sorts the form numbers numerically, so form 10 follows form 9 rather than
			// form 1. The window name is "w_" plus objName, e.g. "w_sales_order".
			sql = "SELECT TITLE,FORM_NO FROM OBJ_FORMS WHERE WIN_NAME = ? order by TO_NUMBER(FORM_NO)";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, winName);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				formNo = rs.getString("FORM_NO");
				formTitle = rs.getString("TITLE");
				String tempHTML = "";
				
				// A fresh layout is made for each form, and only the last one outlives the loop to
				// write the combined page.
				formLayout = new GenerateHTMLFormLayout(UserInfo);
				// Detail forms pass their own number as objContext. For example, form "3" is
				// flagged as taxed when the object's TAX_FORMS lists "3".
				if (!formNo.equalsIgnoreCase("1")) {
					pageContext = "2";
					objContext = formNo;

					paramMap = getObjParamMap(objName, objContext, UserInfo);
					boolean isTaxApplicable = (Boolean) paramMap.get("IS_TAX_APPL");
					formLayout.setLocaleLabels(objName, objContext, pageContext, propEditorInfoMap, UserInfo);
					tempHTML = formLayout.getDetailHTML(getObjParamMap(objName, objContext, UserInfo), UserInfo,
							formTitle);

				} else {
					// Form "1" is rendered as the header with objContext "1". The first title seen
					// here becomes the page title.
					formLayout.setLocaleLabels(objName, objContext, pageContext, propEditorInfoMap, UserInfo);
					tempHTML = formLayout.getHeaderHTML(getObjParamMap(objName, objContext, UserInfo), UserInfo,
							formTitle);
					if (firstFormTitle == null)
						firstFormTitle = formTitle;
				}
				// Fragments are appended in query order, so the header comes before the details
				// only when form "1" sorts first.
				HTML.append(tempHTML);

				BaseLogger.log("3", UserInfo, null,
						"buildANGComponent formNo :[" + formNo + "]\n HTML [" + HTML.toString() + "]");
			}

			// Closed and nulled here so the finally block skips them on success; the connection
			// stays open until finally.
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}

			if (rs != null) {
				rs.close();
				rs = null;
			}

			// Uses the header form's title when a form "1" was read, otherwise the last row's
			// title. For example, forms 1 "Order" and 2 "Lines" give "Order". The page is written
			// through the last row's layout object, so the query must return at least one form.
			if (firstFormTitle != null) {
				formLayout.buildHTMLandCSSFile(HTML.toString(), firstFormTitle);
			} else {
				formLayout.buildHTMLandCSSFile(HTML.toString(), formTitle);
			}
			
			// Each generator is a subclass reading the same static DEFAULT_PATH, so its writeFile
			// lands in the folder set above.
			GenerateModuleLayout moduleLayout = new GenerateModuleLayout();
			moduleLayout.buildAngModuleTSFile(objName, UserInfo);
			
			GenerateComponentLayout componentLayout = new GenerateComponentLayout();
			componentLayout.buildAngCompTSFile(objName, UserInfo);
			
			GenerateServiceLayout serviceLayout = new GenerateServiceLayout();
			serviceLayout.buildAngServiceTSFile(objName, UserInfo);
			
			
			String srcFilepath = "";
			String destinationFileName ="";
			// The fallback base is relative to the working directory. The adapter template is
			// taken from angular/component-templates under that base and copied unchanged into the
			// output folder.
			if (CommonConstants.APPLICATION_CONTEXT != null) {
				srcFilepath = CommonConstants.APPLICATION_CONTEXT;
			} else {
				srcFilepath = ".." + File.separator + "webapps" + File.separator + "ibase" + File.separator;
			}
			srcFilepath += File.separator + "angular" + File.separator + "component-templates" + File.separator + "date.adapter.ts";
			buildDependencyFiles(srcFilepath, "date.adapter.ts");
		} catch (ITMException itme) {

			BaseLogger.log("0", UserInfo, null,
					"ITMException: BuildAngularLayout: buildANGComponent:==>" + itme);
			throw itme;

		} catch (Exception e) {
			BaseLogger.log("0", UserInfo, null, "Exception: BuildAngularLayout: buildANGComponent:==>" + e);
			e.printStackTrace();
			throw new ITMException(e);
		} finally {
			// Runs on success and on failure. Errors while closing are only printed, so they
			// cannot replace the exception already being thrown.
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}

				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one form's settings from the object's detail map. KEY_FLAG defaults to "M", and
	 * IS_TAX_APPL is true only when objContext is an exact entry of the comma-separated TAX_FORMS.
	 * When the detail map is null, the returned map is empty.
	 */
	public HashMap<String, Object> getObjParamMap(String objName, String objContext, UserInfoBean UserInfo)
			throws ITMException {
		
		HashMap<String, Object> paramMap = null;
		DBAccessEJB dbAccess;
		try {
			new InitialContext(new AppConnectParm().getProperty());
			dbAccess =new DBAccessEJB();
			
			HashMap<String, Object> objDetailMap = dbAccess.getObjDetailMap(objName, UserInfo);
			
			paramMap = new HashMap<String, Object>();
			if (objDetailMap != null) {
				paramMap.put("KEY_FLAG",
						objDetailMap.get("KEY_FLAG") != null ? (String) objDetailMap.get("KEY_FLAG") : "M");
				// Entries are compared untrimmed, so a TAX_FORMS of "2, 3" yields "2" and " 3" and
				// matches form "2" but not form "3". A null or empty TAX_FORMS gives a null list,
				// which counts as not taxed.
				ArrayList taxList = getTokenList((String) objDetailMap.get("TAX_FORMS"), ",");
				Boolean isTaxApplicable = new Boolean(false);
				if (taxList != null && taxList.contains(objContext)) {
					isTaxApplicable = new Boolean(true);
				}
				paramMap.put("IS_TAX_APPL", isTaxApplicable);
				// EDIT_TMPLT is parsed as a decimal integer and defaults to 0; a non-numeric value
				// throws and comes back as ITMException.
				paramMap.put("EDIT_TMPLT",
						objDetailMap.get("EDIT_TMPLT") != null ? new Integer((String) objDetailMap.get("EDIT_TMPLT"))
								: new Integer("0"));
			}
		} catch (Exception e) {
			BaseLogger.log("0", UserInfo, null, "Exception :GenerateTranLayout :setObjDetails :==>" + e);
			throw new ITMException(e);
		} finally {
			dbAccess = null;
		}
		BaseLogger.log("2", UserInfo, null, "[GenerateTranLayout]Obj name and other initializations done !!!!!!!!!!!!!");
		return paramMap;
	}

	/**
	 * This will return the ArrayList of values
	 * 
	 * @param tokenString
	 *            : String to be converted into ArrayList
	 * @param delimiter
	 *            : String used as delimiter
	 * @return : ArrayList
	 */
	private ArrayList getTokenList(String tokenString, String delimiter) throws Exception {
		BaseLogger.log("2", null, null,
				"[GenerateTranLayout]Getting arraylist from the string :" + tokenString + ": delimiter :" + delimiter
						+ ":");
		ArrayList returnList = null;
		int nextIndex = -1;
		// Null or empty input returns null rather than an empty list.
		if (tokenString != null && tokenString.length() > 0 && tokenString != "") {
			returnList = new ArrayList();
			// With a single-character delimiter every occurrence splits, empty pieces are kept and
			// the remainder after the last delimiter is always added. So "2,,3" gives "2", "" and
			// "3", and "5" gives just "5".
			if (delimiter.length() == 1) {
				while (tokenString.indexOf(delimiter) != -1) {
					nextIndex = tokenString.indexOf(delimiter);
					returnList.add(tokenString.substring(0, nextIndex));
					tokenString = tokenString.substring(nextIndex + 1, tokenString.length());
				}
				returnList.add(tokenString.substring(0, tokenString.length()));
			} else if (delimiter.length() == 2 && (delimiter.equals("[]") || delimiter.equals("{}") || delimiter.equals("()"))) {
				// For bracket pairs, each group's text runs from after the opener up to the next
				// closer, so "[a][b]" gives "a" and "b". Any other delimiter longer than one
				// character leaves the list empty.
				while (tokenString.indexOf(delimiter.substring(0, 1)) != -1) {
					nextIndex = tokenString.indexOf(delimiter.substring(1));
					returnList.add(tokenString.substring(1, nextIndex));
					tokenString = tokenString.substring(nextIndex + 1, tokenString.length());
				}
			} 

		}
		return returnList;
	}
	
	/**
	 * Overwrites the file in DEFAULT_PATH using the platform default charset; IO failures are logged
	 * and thrown to the caller.
	 */
	public void writeFile(String fileName, String fileContent) throws IOException {
		BaseLogger.log("3", null, null,
				"GenerateAngFileLayout: writeFile filePath :==> [" + DEFAULT_PATH.get() + "] fileCOntent [" + fileContent + "]");
		FileOutputStream fos = null;
		try {
			File file = new File(DEFAULT_PATH.get(), fileName);

			byte[] buffer = fileContent.getBytes();
			int bytes = buffer.length;
			fos = new FileOutputStream(file);
			fos.write(buffer, 0, bytes);
			fos.flush();
			fos.close();
			fos = null;
		}
		catch (IOException ie) {
			BaseLogger.log("0", null, null, "IOException :writeFile ::::::::::::==>" + ie);
			throw ie;
		} 
		catch (Exception e) {
			// Exceptions other than IOException, such as a null fileContent, are only logged, so
			// the caller sees no failure.
			BaseLogger.log("0", null, null, "Exception :writeFile ::::::::::::==>" + e);
		}
		finally {
			// The stream is still open here only when writing stopped part way, and this closes
			// it.
			if (fos != null) {
				fos.flush();
				fos.close();
				fos = null;
			}
		}
	}
	
	/**
	 * Copies srcFilePath into the thread's DEFAULT_PATH under destFileName. Any exception raised
	 * while copying is printed and wrapped in ITMException.
	 */
	public void buildDependencyFiles(String srcFilePath, String destFileName) throws RemoteException, ITMException {
		try {
			String destFilePath = DEFAULT_PATH.get() + File.separator + destFileName;
			E12GenericUtility genericutility = new E12GenericUtility();
			
			File srcFile = new File(srcFilePath);
			File destFile = new File(destFilePath);
			genericutility.copyFile(srcFile, destFile);
		}catch(Exception e) {
			e.printStackTrace();
			throw new ITMException(e);
		}
	}
}
