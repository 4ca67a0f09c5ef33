/*
 * Fills the service.ts template with names derived from objName and writes it as objName plus
 * ".service.ts" into the inherited DEFAULT_PATH folder, which buildANGComponent must have set on
 * this thread beforehand. The text written is returned, and it uses the same placeholder set as
 * the module and component files.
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

public class GenerateServiceLayout extends BuildAngularLayout {
    
	public String buildAngServiceTSFile(String objName, UserInfoBean userInfo) throws RemoteException, ITMException {
		StringBuffer serviceFileStringbuff = new StringBuffer();
		String objectName = "";
		String defalultTSfilepath = "";
		String tsFile = "";
		String serviceFileString = "";
		
		try {
			// Every word is capitalised and appended: "sales_order" gives "SalesOrder". An empty
			// word, from a doubled or leading separator such as "a__b", adds nothing.
			objectName = objName.replaceAll("[-+^/_]"," ");
			String[] words = objectName.split(" ");
			objectName = "";
			for (String word : words) {
				objectName += word.isEmpty() ? "" : word.substring(0, 1).toUpperCase() + word.substring(1, word.length());
			}
			// The template base is APPLICATION_CONTEXT when set, else ../webapps/ibase relative to
			// the working directory, and the service template is read from
			// angular/component-templates under it.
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
			String fileName = "service.ts";

			File modelFile = new File(defalultTSfilepath, fileName);
			// Joining the lines with "\n" gives the output that line ending throughout plus a
			// trailing newline; FileReader applies the platform default charset.
			try (BufferedReader reader = new BufferedReader(new FileReader(modelFile))) {
				while ((tsFile = reader.readLine()) != null) {
					serviceFileStringbuff.append(tsFile);
					serviceFileStringbuff.append("\n");
				}
			}

			serviceFileString = serviceFileStringbuff.toString();
			// With objName "sales_order", <SERVICE_COMP_NAME> becomes "SalesOrderService",
			// <OBJ_NAME> becomes "sales_order" and <HTML_COMP_PATH> becomes
			// "./sales_order.component.html". Because replaceAll reads "$" and "\" in a value as
			// replacement syntax, such characters in objName are not copied literally. No tag
			// appears inside another with its "<", so these replacements are independent of order.
			serviceFileString = serviceFileString.replaceAll("<SERVICE_COMP_NAME>", objectName + "Service");
			serviceFileString = serviceFileString.replaceAll("<SERVICE_COMP_PATH>", "./" + objName + ".service");
			serviceFileString = serviceFileString.replaceAll("<OBJ_NAME>", objName);
			serviceFileString = serviceFileString.replaceAll("<HTML_COMP_PATH>", "./" + objName + ".component.html");
			serviceFileString = serviceFileString.replaceAll("<CSS_COMP_PATH>", "./" + objName + ".component.css");
			serviceFileString = serviceFileString.replaceAll("<COMP_NAME>", objectName + "Component");
			serviceFileString = serviceFileString.replaceAll("<COMP_PATH>", "./" + objName + ".component");
			serviceFileString = serviceFileString.replaceAll("<MODULE_PATH>", objectName + "Module");

			String compFileName = objName + ".service.ts";
			writeFile(compFileName, serviceFileString);
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, objName,
					"Exception :buildAngServiceTSFile ::::::::::::==>" + e);
			throw new ITMException(e);
		}
		BaseLogger.log("3", userInfo, objName,
				"buildAngServiceTSFile file generating ...... :==>" + serviceFileString);
		return serviceFileString;
	}
}
