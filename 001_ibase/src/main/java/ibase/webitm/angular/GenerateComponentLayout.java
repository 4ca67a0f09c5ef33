/*
 * Fills the component.ts template with names derived from objName and writes the result as objName
 * plus ".component.ts" into the inherited DEFAULT_PATH folder, so buildANGComponent must already
 * have set that folder on the calling thread. The filled text is also returned.
 */
package ibase.webitm.angular;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.rmi.RemoteException;

public class GenerateComponentLayout extends BuildAngularLayout {
	
	public String buildAngCompTSFile(String objName, UserInfoBean userInfo) throws RemoteException, ITMException {
		StringBuffer compFileStringbuff = new StringBuffer();
		String objectName = "";
		String defalultTSfilepath = "";
		String tsFile = "";
		String compFileString = "";
		
		try {
			// Every word is capitalised and appended: "sales_order" gives "SalesOrder". An empty
			// word, from a doubled or leading separator such as "a__b", adds nothing.
			objectName = objName.replaceAll("[-+^/_]"," ");
			String[] words = objectName.split(" ");
			objectName = "";
			for (String word : words) {
				objectName += word.isEmpty() ? "" : word.substring(0, 1).toUpperCase() + word.substring(1, word.length());
			}
			// The template folder is APPLICATION_CONTEXT when set, otherwise ../webapps/ibase
			// relative to the working directory, followed in both cases by
			// angular/component-templates.
			if (CommonConstants.APPLICATION_CONTEXT != null) {
				defalultTSfilepath = CommonConstants.APPLICATION_CONTEXT;
			} else {
				defalultTSfilepath = ".." + File.separator + "webapps" + File.separator + "ibase";
			}
			BaseLogger.log("0", userInfo, objName,
					"Component.ts file generating ......72 :==>" + defalultTSfilepath);
			defalultTSfilepath = defalultTSfilepath + File.separator + "angular" + File.separator
					+ "component-templates";
			
			BaseLogger.log("0", userInfo, objName,
					"Component.ts file generating ......74 :==>" + defalultTSfilepath);
			String fileName = "component.ts";

			File modelFile = new File(defalultTSfilepath, fileName);
			// Lines are rejoined with "\n", so the output uses that line ending and ends with one,
			// whatever the template used. FileReader decodes with the platform default charset.
			try (BufferedReader reader = new BufferedReader(new FileReader(modelFile))) {
				while ((tsFile = reader.readLine()) != null) {
					compFileStringbuff.append(tsFile);
					compFileStringbuff.append("\n");
				}
			}

			compFileString = compFileStringbuff.toString();
			// For objName "sales_order", <COMP_NAME> becomes "SalesOrderComponent",
			// <SERVICE_COMP_PATH> becomes "./sales_order.service" and <MODULE_PATH> becomes
			// "SalesOrderModule". replaceAll reads each value as a regex replacement, so a "$" or
			// "\" in objName is interpreted rather than copied. No tag contains another tag
			// including its "<", so the replacement order does not change the result.
			compFileString = compFileString.replaceAll("<SERVICE_COMP_NAME>", objectName + "Service");
			compFileString = compFileString.replaceAll("<SERVICE_COMP_PATH>", "./" + objName + ".service");
			compFileString = compFileString.replaceAll("<OBJ_NAME>", objName);
			compFileString = compFileString.replaceAll("<HTML_COMP_PATH>", "./" + objName + ".component.html");
			compFileString = compFileString.replaceAll("<CSS_COMP_PATH>", "./" + objName + ".component.css");
			compFileString = compFileString.replaceAll("<COMP_NAME>", objectName + "Component");
			compFileString = compFileString.replaceAll("<COMP_PATH>", "./" + objName + ".component");
			compFileString = compFileString.replaceAll("<MODULE_PATH>", objectName + "Module");

			String compFileName = objName + ".component.ts";
			writeFile(compFileName, compFileString);
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, objName,
					"Exception :buildAngCompTSFile ::::::::::==>" + e);
			throw new ITMException(e);
		} 
		BaseLogger.log("0", userInfo, objName,
				"buildAngCompTSFile file generating ...... :==>" + compFileString);
		return compFileString;
	}
}
