package ibase;

import java.sql.Connection;
import java.sql.PreparedStatement;

import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;

/**
 * Test data on the database of the tests (H2 in memory, with the shipped schema).
 */
public class TestData
{
	/** Runs one SQL statement with its parameters, and commits. */
	public static void execute(String sql, Object... params) throws Exception
	{
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			for (int ctr = 0; ctr < params.length; ctr++)
			{
				// setObject binds each parameter by its Java type, at positions counted from 1.
				pstmt.setObject(ctr + 1, params[ctr]);
			}
			pstmt.executeUpdate();
			conn.commit();
		}
	}

	/** Adds the user of an enterprise and answers its UserInfoBean, as the login makes it. */
	public static UserInfoBean userInfo(String userCode, String enterprise) throws Exception
	{
		// The MERGE lets a test rerun: a second call with the same code updates the row instead of
		// failing. The name is set to the code.
		execute("MERGE INTO USERS (CODE, NAME, ENTERPRISE) KEY (CODE) VALUES (?, ?, ?)", userCode, userCode, enterprise);
		// The bean comes from the same call the login uses, so it carries the enterprise of the
		// row.
		return new CommonDBAccessEJB().createUserInfo(userCode);
	}
}
