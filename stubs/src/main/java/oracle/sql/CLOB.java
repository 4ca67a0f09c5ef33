/*
 * Each call goes straight to the connection's own Clob, so lengths, positions and errors follow
 * the running database's driver rather than Oracle's.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the Oracle driver's CLOB: a temporary CLOB over the connection's standard
 * createClob, so that code written for Oracle's driver runs on any JDBC database.
 */
public class CLOB implements Clob
{
	public static final int DURATION_SESSION = 10;

	private final Clob clob;

	private CLOB(Clob clob)
	{
		this.clob = clob;
	}

	/**
	 * A new empty CLOB of the connection; cache and duration are left to the database.
	 */
	public static CLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException
	{
		return new CLOB(conn.createClob());
	}

	public int putString(long pos, String str) throws SQLException
	{
		return clob.setString(pos, str);
	}

	public long length() throws SQLException
	{
		return clob.length();
	}

	public String getSubString(long pos, int length) throws SQLException
	{
		return clob.getSubString(pos, length);
	}

	public Reader getCharacterStream() throws SQLException
	{
		return clob.getCharacterStream();
	}

	public InputStream getAsciiStream() throws SQLException
	{
		return clob.getAsciiStream();
	}

	public long position(String searchstr, long start) throws SQLException
	{
		return clob.position(searchstr, start);
	}

	public long position(Clob searchstr, long start) throws SQLException
	{
		return clob.position(searchstr, start);
	}

	public int setString(long pos, String str) throws SQLException
	{
		return clob.setString(pos, str);
	}

	public int setString(long pos, String str, int offset, int len) throws SQLException
	{
		return clob.setString(pos, str, offset, len);
	}

	public OutputStream setAsciiStream(long pos) throws SQLException
	{
		return clob.setAsciiStream(pos);
	}

	public Writer setCharacterStream(long pos) throws SQLException
	{
		return clob.setCharacterStream(pos);
	}

	public void truncate(long len) throws SQLException
	{
		clob.truncate(len);
	}

	public void free() throws SQLException
	{
		clob.free();
	}

	public Reader getCharacterStream(long pos, long length) throws SQLException
	{
		return clob.getCharacterStream(pos, length);
	}

	@Override
	public String toString()
	{
		return "CLOB";
	}
}
