package ibase.utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import ibase.webitm.utility.ITMException;

/**
 * Common helpers: null checks, stack traces and XML parsing.
 */
public class E12GenericUtility
{
	public static String checkNull(String input)
	{
		return input == null ? "" : input.trim();
	}

	public static String getStackTrace(Throwable e)
	{
		StringWriter stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));
		return stackTrace.toString();
	}

	public Document parseString(String xmlString) throws ITMException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/**
	 * Writes the text to dir/fileName, creating the folders; append adds it as a line at the end.
	 */
	public void writeFile(String dir, String fileName, String content, boolean append) throws ITMException
	{
		new File(dir).mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, fileName), append))
		{
			out.write((append ? content + System.lineSeparator() : content).getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	public void writeFile(String dir, String fileName, String content) throws ITMException
	{
		writeFile(dir, fileName, content, false);
	}
}
