/*
 * Fills the module.ts template with names built from objName and writes it as objName plus
 * ".module.ts" into the inherited DEFAULT_PATH folder, so the calling thread must already have
 * that path set by buildANGComponent. It returns the text it wrote, using the same placeholders as
 * the component and service generators.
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

public class GenerateModuleLayout extends BuildAngularLayout { 

	public String buildAngModuleTSFile(String objName, UserInfoBean userInfo) throws RemoteException, ITMException {
		StringBuffer modleFileStringbuff = new StringBuffer();
		String objectName = "";
		String defalultTSfilepath = "";
		String tsFile = "";
		String moduleFileString = "";
		
		try {
			// Every word is capitalised and appended: "sales_order" gives "SalesOrder". An empty
			// word, from a doubled or leading separator such as "a__b", adds nothing.
			objectName = objName.replaceAll("[-+^/_]"," ");
			String[] words = objectName.split(" ");
			objectName = "";
			for (String word : words) {
				objectName += word.isEmpty() ? "" : word.substring(0, 1).toUpperCase() + word.substring(1, word.length());
			}
			// The base is APPLICATION_CONTEXT when it is set, otherwise ../webapps/ibase resolved
			// from the working directory; the templates sit in angular/component-templates beneath
			// it.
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
			String fileName = "module.ts";

			File modelFile = new File(defalultTSfilepath, fileName);
			// Each template line is rejoined with "\n", so the written file uses that line ending
			// and finishes with one. FileReader reads using the platform default charset.
			try (BufferedReader reader = new BufferedReader(new FileReader(modelFile))) {
				while ((tsFile = reader.readLine()) != null) {
					modleFileStringbuff.append(tsFile);
					modleFileStringbuff.append("\n");
				}
			}

			moduleFileString = modleFileStringbuff.toString();
			// As an example, objName "sales_order" puts "SalesOrderModule" in <MODULE_PATH>,
			// "./sales_order.component" in <COMP_PATH> and "SalesOrderService" in
			// <SERVICE_COMP_NAME>. replaceAll treats "$" and "\" in the values as replacement
			// syntax. Since no tag, with its leading "<", occurs inside another, the order of
			// these lines has no effect.
			moduleFileString = moduleFileString.replaceAll("<SERVICE_COMP_NAME>", objectName + "Service");
			moduleFileString = moduleFileString.replaceAll("<SERVICE_COMP_PATH>", "./" + objName + ".service");
			moduleFileString = moduleFileString.replaceAll("<OBJ_NAME>", objName);
			moduleFileString = moduleFileString.replaceAll("<HTML_COMP_PATH>", "./" + objName + ".component.html");
			moduleFileString = moduleFileString.replaceAll("<CSS_COMP_PATH>", "./" + objName + ".component.css");
			moduleFileString = moduleFileString.replaceAll("<COMP_NAME>", objectName + "Component");
			moduleFileString = moduleFileString.replaceAll("<COMP_PATH>", "./" + objName + ".component");
			moduleFileString = moduleFileString.replaceAll("<MODULE_PATH>", objectName + "Module");

			String compFileName = objName + ".module.ts";
			writeFile(compFileName, moduleFileString);
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, objName,
					"Exception :buildAngModuleTSFile :::::::::::::==>" + e);
			throw new ITMException(e);
		}
		BaseLogger.log("0", userInfo, objName,
				"buildAngModuleTSFile file generating ...... :==>" + moduleFileString);
		return moduleFileString;
	}
}
