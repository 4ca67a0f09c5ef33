/*
 * Checks a sales person's chosen plan date against the earliest date allowed for that person, then
 * saves the plan through the transaction core as XML built here. The core's answer either carries
 * a TranID or goes back to the caller unchanged. TRANSETUP is read only after a TranID comes back.
 */
package ibase.planner.ejb;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.ejb.Stateless;

import ibase.planner.bean.TransDataProviderBean;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.ejb.MasterStatefulEJB;
import ibase.webitm.utility.ITMException;

/**
 * The sales plans of sales persons, the object "sprs_plan" of the transaction core.
 */
@Stateless
public class PlannerEJB
{
	/**
	 * The object name of the plan; it also forms the transaction window w_sprs_plan that is looked
	 * up in TRANSETUP.
	 */
	private static final String PLAN_OBJ_NAME = "sprs_plan";

	/**
	 * Validates the plan of a sales person for a period and frequency (its date may not be before
	 * the allowed date) and saves it as a sprs_plan transaction (sprs_code, plan_period, plan_freq,
	 * plan_date, plan_action). Answers <Root><status>SUCCESS</status><TranID/><workflow>Y|N</workflow>
	 * <messageid>VTPLANSAVE</messageid></Root>, or the error XML.
	 */
	public String validatePlan(String empCode, String period, String xtraParams, HashMap paramMap, String selectedDate, String planFrequency, String action,
		String forceSave, UserInfoBean userInfo) throws ITMException
	{
		E12GenericUtility genericUtility = new E12GenericUtility();
		String allowDate = new TransDataProviderBean().getDeafultAllowDate(empCode, userInfo);
		try
		{
			// The selected date may be in the display, application or ISO format, but the allowed
			// date must parse as dd/MM/yyyy. A date equal to the allowed date passes.
			if (genericUtility.getDateObject(selectedDate).before(new SimpleDateFormat("dd/MM/yyyy").parse(allowDate)))
			{
				return genericUtility.getErrorString("SELECTED_DATE", "VTPLANDATE", userInfo.getLoginCode());
			}
		}
		catch (ITMException e)
		{
			// Rethrown as is, so the generic catch below does not wrap it a second time.
			throw e;
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		StringBuilder planXml = new StringBuilder("<Header0><objName>").append(PLAN_OBJ_NAME).append("</objName><editFlag>A</editFlag>")
			.append("<Detail1 domID=\"1\"><attribute updateFlag=\"A\"/>");
		// The order of this array is the order of the columns in Detail1. Each value is trimmed,
		// and a null becomes an empty CDATA section, such as
		// <plan_action><![CDATA[]]></plan_action>.
		String[][] columns = { { "sprs_code", empCode }, { "plan_period", period }, { "plan_freq", planFrequency }, { "plan_date", selectedDate }, { "plan_action", action } };
		for (String[] column : columns)
		{
			planXml.append("<").append(column[0]).append("><![CDATA[").append(E12GenericUtility.checkNull(column[1])).append("]]></").append(column[0]).append(">");
		}
		String savedXml;
		// The connection is opened with auto-commit off and is closed when the block ends.
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB()))
		{
			savedXml = new MasterStatefulEJB().processRequest(userInfo, planXml.append("</Detail1></Header0>").toString(), false, conn);
		}
		catch (ITMException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		String tranId = E12GenericUtility.checkNull(genericUtility.getColumnValue("TranID", genericUtility.parseString(savedXml)));
		// With no TranID, the core's answer goes back unchanged and no workflow setting is read.
		if (tranId.isEmpty())
		{
			return savedXml;
		}
		String workflowOpt = new DBAccessEJB().getDBColumnValue("TRANSETUP", "WORKFLOW_OPT", "TRAN_WINDOW = 'w_" + PLAN_OBJ_NAME + "'", userInfo.getTransDB());
		BaseLogger.log("2", userInfo, null, "PlannerEJB.validatePlan() saved plan [" + tranId + "] of [" + empCode + "]");
		// WORKFLOW_OPT empty or "0" gives workflow N; any other value, such as "1", gives Y.
		return "<Root><status>SUCCESS</status><TranID>" + tranId + "</TranID><workflow>" + (workflowOpt.isEmpty() || "0".equals(workflowOpt) ? "N" : "Y")
			+ "</workflow><messageid>VTPLANSAVE</messageid></Root>";
	}
}
