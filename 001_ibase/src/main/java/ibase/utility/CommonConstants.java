/*
 * Loads the application's settings from ibase.properties and copies the common ones into static
 * fields when the class is first used. getSetting is the single reader: the first call loads the
 * file, and on every call a system property of the same name wins. The static fields are a
 * snapshot taken at class load, so later changes are seen only through getSetting.
 */
package ibase.utility;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The application's settings, read from ibase.properties on the classpath. A system property of
 * the same name overrides a key.
 */
public class CommonConstants
{
	public static String JBOSSHOME = null;
	public static String APPLICATION_CONTEXT = null;
	public static String TOMCAT_HOME = null;
	/**
	 * setIBASEHOME assigns this again, so it becomes null when ENCODING is not set.
	 */
	public static String ENCODING = "UTF-8";
	public static String APPL_DATE_FORMAT = null;
	public static String WRONG_LOGIN_COUNT = null;
	public static String CONTENT_ENCODING = null;
	public static String DISP_DATETIME_FORMAT = null;
	public static String AXIS_HOME = null;
	public static String RIA_HDR_DATA_XMLFILE = null;
	public static int CACHE_OPT = 0;
	public static String DB_NAME = null;
	public static Map<String, Map<String, String>> EXTRACTION_PYTHON_SERVICES = null;
	public static Map<String, Map<String, String>> PYTHON_SERVICES = null;

	private static Properties settings = null;

	/**
	 * The field initializers above run before this block, in textual order. If the block were
	 * moved above them, their initializers would reset its values to null.
	 */
	static
	{
		setIBASEHOME();
	}

	public static synchronized String getSetting(String key)
	{
		// A missing file leaves the settings empty, and a failed load is only logged. Unknown keys
		// then return null unless a system property holds them.
		if (settings == null)
		{
			settings = new Properties();
			try (InputStream in = CommonConstants.class.getResourceAsStream("/ibase.properties"))
			{
				if (in != null)
				{
					settings.load(in);
				}
			}
			catch (Exception e)
			{
				BaseLogger.log("0", null, null, "CommonConstants.getSetting() : " + e);
			}
		}
		return System.getProperty(key, settings.getProperty(key));
	}

	public static void setIBASEHOME()
	{
		JBOSSHOME = getSetting("JBOSSHOME");
		APPLICATION_CONTEXT = getSetting("APPLICATION_CONTEXT");
		TOMCAT_HOME = getSetting("TOMCAT_HOME");
		ENCODING = getSetting("ENCODING");
		APPL_DATE_FORMAT = getSetting("APPL_DATE_FORMAT");
		WRONG_LOGIN_COUNT = getSetting("WRONG_LOGIN_COUNT");
		CONTENT_ENCODING = getSetting("CONTENT_ENCODING");
		DISP_DATETIME_FORMAT = getSetting("DISP_DATETIME_FORMAT");
		AXIS_HOME = getSetting("AXIS_HOME");
		RIA_HDR_DATA_XMLFILE = getSetting("RIA_HDR_DATA_XMLFILE");
		// CACHE_OPT must hold an integer. A missing or non-numeric value makes parseInt throw, and
		// the class then fails to initialize.
		CACHE_OPT = Integer.parseInt(getSetting("CACHE_OPT"));
		DB_NAME = getSetting("DB_NAME");
		EXTRACTION_PYTHON_SERVICES = getServices("EXTRACTION_PYTHON_SERVICES");
		PYTHON_SERVICES = getServices("PYTHON_SERVICES");
	}

	/**
	 * A setting that names services, {"SERVICE":{"PROTOCOL":..,"HOST":..,"PORT":":port",..}}, as
	 * maps; null when it is not set.
	 */
	private static Map<String, Map<String, String>> getServices(String key)
	{
		String services = getSetting(key);
		if (services == null)
		{
			return null;
		}
		Map<String, Map<String, String>> servicesMap = new HashMap<String, Map<String, String>>();
		JSONObject servicesJson = new JSONObject(services);
		for (String service : servicesJson.keySet())
		{
			Map<String, String> details = new HashMap<String, String>();
			// Values become strings, so {"S1":{"HOST":"h","PORT":8080}} gives S1 -> {HOST=h,
			// PORT=8080}. A service whose value is not an object makes getJSONObject throw.
			servicesJson.getJSONObject(service).toMap().forEach((name, value) -> details.put(name, String.valueOf(value)));
			servicesMap.put(service, details);
		}
		return servicesMap;
	}
}
