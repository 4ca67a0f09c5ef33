package ibase.webitm.utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ibase.utility.E12GenericUtility;

/**
 * New transaction ids, numbered per REF_SER in TRAN_SEQ on the caller's connection. The key string
 * (TRANSETUP.KEY_STRING) is the id's pattern, its run of '#' replaced by the number; without one,
 * the id is the REF_SER and the number in six digits.
 */
public class TransIDGenerator
{
	private String xmlValues;
	private String loginUser;
	private String dbName;

	public TransIDGenerator(String xmlValues, String loginUser, String dbName)
	{
		this.xmlValues = xmlValues;
		this.loginUser = loginUser;
		this.dbName = dbName;
	}

	public String generateTranSeqID(String refSer, String tranIdCol, String keyString, Connection conn) throws ITMException
	{
		try
		{
			long seqNo = 1;
			// FOR UPDATE holds the REF_SER row until the caller's transaction ends, so two callers
			// on one series do not take the same number. The caller commits. With no row, the
			// series starts at 1.
			try (PreparedStatement pstmt = conn.prepareStatement("SELECT LAST_SEQ FROM TRAN_SEQ WHERE REF_SER = ? FOR UPDATE"))
			{
				pstmt.setString(1, refSer);
				try (ResultSet rs = pstmt.executeQuery())
				{
					seqNo = rs.next() ? rs.getLong(1) + 1 : 1;
				}
			}
			// This MERGE inserts the series on first use and overwrites LAST_SEQ after that.
			try (PreparedStatement pstmt = conn.prepareStatement("MERGE INTO TRAN_SEQ (REF_SER, LAST_SEQ) KEY (REF_SER) VALUES (?, ?)"))
			{
				pstmt.setString(1, refSer);
				pstmt.setLong(2, seqNo);
				pstmt.executeUpdate();
			}
			keyString = E12GenericUtility.checkNull(keyString);
			// All '#' in the key string are counted, but only the first run is filled. "SO####"
			// with 7 gives "SO0007", and a longer number is not cut: 12345 gives "SO12345".
			// Without '#', REF_SER "INV" and 42 give "INV000042".
			int digits = keyString.length() - keyString.replace("#", "").length();
			if (digits == 0)
			{
				return refSer + String.format("%06d", seqNo);
			}
			return keyString.replaceFirst("#+", String.format("%0" + digits + "d", seqNo));
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}
}
