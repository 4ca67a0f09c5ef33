package ibase.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ibase.system.config.ConnDriver;

import ibase.webitm.utility.APIUtility;
import ibase.webitm.utility.ITMException;

/**
 * Common helpers: null checks, stack traces, XML, error messages, files and HTTP requests.
 */
public class E12GenericUtility
{
	public static String checkNull(String input)
	{
		// Also trims, so " a " gives "a"; callers test isEmpty on the result.
		return input == null ? "" : input.trim();
	}

	public static String getStackTrace(Throwable e)
	{
		StringWriter stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));
		return stackTrace.toString();
	}

	/**
	 * The DOM of an XML text; null for a blank one.
	 */
	public Document parseString(String xmlString) throws ITMException
	{
		// A blank text gives null rather than an empty document, and callers must handle that
		// null.
		if (checkNull(xmlString).isEmpty())
		{
			return null;
		}
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// DOCTYPE declarations are refused, so entities are never expanded; a text that has
			// one throws.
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
			// Appending adds the platform line separator after the content; overwriting writes the
			// content as is.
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

	/**
	 * The text of the first element with that tag; null when there is none.
	 */
	public String getColumnValue(String tagName, Document dom)
	{
		// dom must not be null.
		Node node = dom.getElementsByTagName(tagName).item(0);
		return node == null ? null : node.getTextContent();
	}

	/**
	 * The XML text of a node, without an XML declaration.
	 */
	public String serializeDom(Node node) throws ITMException
	{
		try
		{
			StringWriter xml = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(node), new StreamResult(xml));
			return xml.toString();
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/**
	 * The standard error XML for a message code of MESSAGES:
	 * <Root><Errors><error id="code" type="E|W|..." column_name="field"><message/><description/></error></Errors></Root>,
	 * the texts in CDATA.
	 * A code with no row gives the code as its message, with type E.
	 */
	public String getErrorString(String fieldName, String msgCode, String loginCode) throws ITMException
	{
		String message = msgCode, description = msgCode, msgType = "E";
		// Messages are always read from the "Driver" source, not from the user's database.
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement("SELECT MSG_STR, MSG_DESCR, MSG_TYPE FROM MESSAGES WHERE MSG_NO = ?"))
		{
			pstmt.setString(1, msgCode);
			try (ResultSet rs = pstmt.executeQuery())
			{
				if (rs.next())
				{
					message = checkNull(rs.getString("MSG_STR"));
					description = checkNull(rs.getString("MSG_DESCR"));
					msgType = checkNull(rs.getString("MSG_TYPE"));
				}
			}
			Document dom = parseString("<Root><Errors><error/></Errors></Root>");
			Element error = (Element) dom.getElementsByTagName("error").item(0);
			error.setAttribute("id", msgCode);
			error.setAttribute("type", msgType);
			error.setAttribute("column_name", checkNull(fieldName));
			String[][] children = { { "message", message }, { "description", description } };
			for (String[] child : children)
			{
				// appendChild returns the new element, so the CDATA goes inside message or
				// description.
				error.appendChild(dom.createElement(child[0])).appendChild(dom.createCDATASection(child[1]));
			}
			BaseLogger.log("3", null, null, "E12GenericUtility.getErrorString() [" + msgCode + "] for [" + loginCode + "]");
			return serializeDom(dom);
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/**
	 * The XML with the text of its first tagName element replaced by newValue.
	 */
	public String updateXMLString(String tagName, String newValue, String xmlString, UserInfoBean userInfo) throws ITMException
	{
		Document dom = parseString(xmlString);
		// The tag must be present, or item(0) is null and this throws.
		dom.getElementsByTagName(tagName).item(0).setTextContent(newValue);
		return serializeDom(dom);
	}

	/**
	 * Sends a request and answers the response body: a POST of postBody with that content type, or
	 * a GET when postBody is null. timeOutSecs 0 waits as long as it takes; a sessionId goes as the
	 * JSESSIONID cookie.
	 */
	public static byte[] makeRequest(String url, InputStream postBody, int timeOutSecs, String sessionId, String contentType) throws ITMException
	{
		try
		{
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
			// A timeout of 0 or less sets no timeout.
			if (timeOutSecs > 0)
			{
				request.timeout(Duration.ofSeconds(timeOutSecs));
			}
			if (sessionId != null)
			{
				request.header("Cookie", "JSESSIONID=" + sessionId);
			}
			if (postBody != null)
			{
				// The whole body is read into memory. Without a body the builder's default, GET,
				// is sent.
				request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(postBody.readAllBytes()));
			}
			// The body is returned whatever the HTTP status is, so a 500 gives its error page. A
			// new client is made on each call.
			return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/**
	 * Posts the form data (k=v&k2=v2) and answers the response body.
	 */
	public static byte[] makeRequest(String url, InputStream postBody, int timeOutSecs, String sessionId) throws ITMException
	{
		return makeRequest(url, postBody, timeOutSecs, sessionId, "application/x-www-form-urlencoded");
	}

	/**
	 * Posts the file as the multipart part fieldName and answers the response body.
	 */
	public static byte[] makeMultipartRequest(String url, String fieldName, File file) throws ITMException
	{
		try
		{
			String boundary = UUID.randomUUID().toString();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The layout is boundary line, part headers, a blank line, then the file bytes, ending
			// with the closing boundary.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(Files.readAllBytes(file.toPath()));
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			// Sent with no timeout and no session cookie.
			return makeRequest(url, new ByteArrayInputStream(body.toByteArray()), 0, null, "multipart/form-data; boundary=" + boundary);
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/**
	 * Posts the file as the multipart part "file" and answers the response body.
	 */
	public static byte[] makeMultipartRequest(String url, File file) throws ITMException
	{
		return makeMultipartRequest(url, "file", file);
	}

	/**
	 * Posts the parameters to a Python service as jsonData=<JSON> and answers its JSON text.
	 */
	public String callPythonService(String url, JSONObject params, UserInfoBean userInfo) throws ITMException
	{
		// The JSON is not URL-encoded: {"a":1} is sent as the bytes jsonData={"a":1}.
		byte[] postData = ("jsonData=" + params).getBytes(StandardCharsets.UTF_8);
		return new String(makeRequest(url, new ByteArrayInputStream(postData), 0, null, "application/json"), StandardCharsets.UTF_8);
	}

	/**
	 * "" while the enterprise is under its daily API limit; otherwise the limit's error (APILIMITEX),
	 * as JSON when format is JSON, else as error XML.
	 */
	public String isRequestLimitExceeded(String enterprise, String format, UserInfoBean userInfo) throws ITMException
	{
		// A true answer from checkDailyAPILimit means the limit is reached.
		if (!new APIUtility().checkDailyAPILimit(userInfo))
		{
			return "";
		}
		BaseLogger.log("2", userInfo, null, "E12GenericUtility.isRequestLimitExceeded() enterprise [" + enterprise + "]");
		// format is compared ignoring case, so "json" also selects JSON.
		return "JSON".equalsIgnoreCase(format) ? getErrorJson("", "APILIMITEX", userInfo.getLoginCode()) : getErrorString("", "APILIMITEX", userInfo.getLoginCode());
	}

	/**
	 * The error of a message code as JSON: {"Root":{"Errors":[{"error":{...}}]}}.
	 */
	public String getErrorJson(String fieldName, String errCode, String loginCode)
	{
		JSONObject error;
		try
		{
			// XML.toJSONObject turns attributes into keys, so Errors holds
			// {"error":{"id":..,"type":..,...}}.
			error = XML.toJSONObject(getErrorString(fieldName, errCode, loginCode)).getJSONObject("Root").getJSONObject("Errors");
		}
		catch (Exception e)
		{
			// When the error XML cannot be built, e.g. the database is unreachable, the code is
			// the message and the exception text the description.
			error = new JSONObject().put("error", new JSONObject().put("id", errCode).put("message", errCode).put("description", e.getMessage()));
		}
		return new JSONObject().put("Root", new JSONObject().put("Errors", new JSONArray().put(error))).toString();
	}

	/**
	 * Writes a use of an AI provider to AI_API_LOG; a failure is only logged.
	 */
	public void createAIApiLog(UserInfoBean userInfo, int noOfCalls, String source, String provider)
	{
		String sql = "INSERT INTO AI_API_LOG (ENTERPRISE, USER_CODE, NO_OF_CALLS, SOURCE, PROVIDER, LOG_DATE) VALUES (?, ?, ?, ?, ?, SYSTIMESTAMP)";
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			pstmt.setString(1, userInfo.getEnterprise());
			pstmt.setString(2, userInfo.getLoginCode());
			pstmt.setInt(3, noOfCalls);
			pstmt.setString(4, source);
			pstmt.setString(5, provider);
			pstmt.executeUpdate();
			// Needed because auto-commit is off on these connections.
			conn.commit();
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, null, "E12GenericUtility.createAIApiLog() : " + getStackTrace(e));
		}
	}

	/**
	 * The rows of a CSV text with a header row as {"lines":[{header: value, ...}]}; a text with no
	 * data row gives {"status":"error","message":"Invalid Extraction"}.
	 */
	public JSONObject convertCSVToJSON(String csv, UserInfoBean userInfo)
	{
		// Splits on LF or CRLF. The text is trimmed first, so a final newline adds no row. For
		// example, "a,b\n1,2" gives {"lines":[{"a":"1","b":"2"}]}.
		String[] rows = checkNull(csv).split("\\r?\\n");
		if (rows.length < 2)
		{
			return new JSONObject().put("status", "error").put("message", "Invalid Extraction");
		}
		String[] headers = csvValues(rows[0]);
		JSONArray lines = new JSONArray();
		for (int row = 1; row < rows.length; row++)
		{
			String[] values = csvValues(rows[row]);
			JSONObject line = new JSONObject();
			for (int col = 0; col < headers.length; col++)
			{
				// Short rows are padded with ""; values beyond the headers are dropped.
				line.put(headers[col], col < values.length ? values[col] : "");
			}
			lines.put(line);
		}
		return new JSONObject().put("lines", lines);
	}

	private String[] csvValues(String row)
	{
		// Splits only on commas followed by an even number of quotes, i.e. outside quotes. -1
		// keeps trailing empty values, so a,"b,c", gives a, b,c and "".
		String[] values = row.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
		for (int col = 0; col < values.length; col++)
		{
			// Removes one outer quote on each side and turns "" into ".
			values[col] = values[col].trim().replaceAll("^\"|\"$", "").replace("\"\"", "\"");
		}
		return values;
	}

	public String writePrintStacktrace(Exception e)
	{
		return getStackTrace(e);
	}

	/**
	 * The folder that an object's Angular component is generated into,
	 * JBOSSHOME/angular/<transDB>/<objName>, made when missing.
	 */
	public String getAngCompFilePath(HashMap<String, String> propEditorInfoMap, String transDB, String objName)
	{
		File folder = new File(CommonConstants.JBOSSHOME, "angular" + File.separator + transDB + File.separator + objName);
		folder.mkdirs();
		return folder.getPath();
	}

	public void copyFile(File src, File dest) throws ITMException
	{
		try
		{
			Files.copy(src.toPath(), dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/**
	 * The DOM of an XML text.
	 */
	public Document getDocument(String xmlString) throws ITMException
	{
		return parseString(xmlString);
	}

	/**
	 * True when the text has an error of type E (<error type="E">).
	 */
	public boolean isErrorNodeFound(String xmlString) throws ITMException
	{
		// getErrorType answers "" when no error of that type is found.
		return !"".equals(getErrorType(xmlString, "E"));
	}

	/**
	 * True for an answer that succeeded: XML without an error of type E.
	 */
	public boolean isSuccessNodeFound(String xmlString) throws ITMException
	{
		// A blank text counts as not successful.
		return !checkNull(xmlString).isEmpty() && !isErrorNodeFound(xmlString);
	}

	/**
	 * "P" or "W" when the answer carries a prompt or a warning (an error of that type); else "".
	 */
	public String isPromptOrWarningMsg(String xmlString) throws ITMException
	{
		// P wins when both a prompt and a warning are present.
		return getErrorType(xmlString, "P").isEmpty() ? getErrorType(xmlString, "W") : "P";
	}

	private String getErrorType(String xmlString, String errorType) throws ITMException
	{
		// A text that does not start with "<" after trimming is not parsed and counts as having no
		// errors. Types are compared ignoring case.
		Document dom = checkNull(xmlString).startsWith("<") ? parseString(xmlString) : null;
		NodeList errors = dom == null ? null : dom.getElementsByTagName("error");
		for (int ctr = 0; errors != null && ctr < errors.getLength(); ctr++)
		{
			if (errorType.equalsIgnoreCase(((Element) errors.item(ctr)).getAttribute("type")))
			{
				return errorType;
			}
		}
		return "";
	}

	/**
	 * The error XML of an exception: its message and its stack trace.
	 */
	public String createErrorString(Exception e) throws ITMException
	{
		// The id is always EXCEPTION; message is the simple class name, e.g. SQLException.
		Document dom = parseString("<Root><Errors><error id=\"EXCEPTION\" type=\"E\"><message/><description/><trace/></error></Errors></Root>");
		dom.getElementsByTagName("message").item(0).setTextContent(e.getClass().getSimpleName());
		dom.getElementsByTagName("description").item(0).setTextContent(checkNull(e.getMessage()));
		dom.getElementsByTagName("trace").item(0).setTextContent(getStackTrace(e));
		return serializeDom(dom);
	}

	/**
	 * The value of key in extra params "key=value~~key=value"; null when the key is not there.
	 */
	public String getValueFromXTRA_PARAMS(String xtraParams, String key)
	{
		// "a=1~~b=2" with key b gives "2". The "=" in the prefix keeps key a from matching "ab=3".
		// The first match wins, and the value may itself contain "=".
		for (String param : checkNull(xtraParams).split("~~"))
		{
			if (param.startsWith(key + "="))
			{
				return param.substring(key.length() + 1);
			}
		}
		return null;
	}

	/**
	 * The Detail<objContext> element whose domID is domId; null when there is none.
	 */
	public Node searchNode(Document dom, String objContext, String domId)
	{
		NodeList details = dom.getElementsByTagName("Detail" + objContext);
		for (int ctr = 0; ctr < details.getLength(); ctr++)
		{
			// domId is trimmed. A null domId matches a Detail with no domID, since getAttribute
			// answers "" then.
			if (checkNull(domId).equals(((Element) details.item(ctr)).getAttribute("domID")))
			{
				return details.item(ctr);
			}
		}
		return null;
	}

	/**
	 * The metadata file of an object's form: JBOSSHOME/metadata/<objName>2<formName, else objContext>.xml.
	 */
	public String getMetaDataFilePath(String objName, String objContext, String pageContext, String formName, LinkedHashMap<String, String> propEditorInfoMap, String transDB)
	{
		// objName sprs_plan, a blank formName and objContext 1 give metadata/sprs_plan21.xml.
		String form = checkNull(formName).isEmpty() ? objContext : formName;
		return new File(CommonConstants.JBOSSHOME, "metadata" + File.separator + objName + "2" + form + ".xml").getPath();
	}

	public String getApplDateFormat()
	{
		return CommonConstants.APPL_DATE_FORMAT;
	}

	public String getApplDateTimeFormat()
	{
		return CommonConstants.APPL_DATE_FORMAT + " HH:mm:ss";
	}

	public String getDispDateFormat()
	{
		return CommonConstants.getSetting("DISP_DATE_FORMAT");
	}

	public String getDisplayTimeFormat()
	{
		return "HH:mm:ss";
	}

	/**
	 * A date in the format given, read in the application, display or ISO (yyyy-MM-dd) format.
	 */
	public String getValidDateString(String value, String toFormat) throws ITMException
	{
		// The first format that reads the whole value wins, so the order decides for ambiguous
		// values.
		return reformat(value, toFormat, getApplDateFormat(), getDispDateFormat(), "yyyy-MM-dd");
	}

	public String getValidDateString(String value, String fromFormat, String toFormat) throws ITMException
	{
		return reformat(value, toFormat, fromFormat);
	}

	/**
	 * A date and time in the format given, read in the application, display or ISO format.
	 */
	public String getValidDateTimeString(String value, String toFormat) throws ITMException
	{
		return reformat(value, toFormat, getApplDateTimeFormat(), getDispDateFormat() + " HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * A date read in the display, application or ISO (yyyy-MM-dd) format.
	 */
	public Date getDateObject(String value) throws ITMException
	{
		return parseDate(value, getDispDateFormat(), getApplDateFormat(), "yyyy-MM-dd");
	}

	/**
	 * A date and time between formats given as date formats: read as fromFormat with or without
	 * its time (fractions of a second left out), written as toFormat HH:mm:ss.
	 */
	public String getValidDateTimeString(String value, String fromFormat, String toFormat) throws ITMException
	{
		// A trailing fraction such as .0 or .123 is removed before parsing.
		String dateTime = checkNull(value).replaceFirst("\\.\\d+$", "");
		// Tries with seconds, then with minutes, then the date alone. The output always has a
		// time, 00:00:00 for a date alone.
		return reformat(dateTime, toFormat + " HH:mm:ss", fromFormat + " HH:mm:ss", fromFormat + " HH:mm", fromFormat);
	}

	/**
	 * The date format of the database (DB_DATE_FORMAT), also the mask of its TO_DATE.
	 */
	public String getDBDateFormat()
	{
		return CommonConstants.getSetting("DB_DATE_FORMAT");
	}

	public String getDBDateTimeFormat()
	{
		return getDBDateFormat() + " HH:mm:ss";
	}

	/**
	 * A profile id, or several separated by commas, as an SQL list: ('P1','P2').
	 */
	public static String getFormattedProfileId(String profileId)
	{
		StringBuilder profiles = new StringBuilder();
		for (String profile : checkNull(profileId).split(","))
		{
			// Single quotes are doubled: "P1, P'2" gives ('P1','P''2'). A blank input gives ('').
			profiles.append(profiles.length() == 0 ? "('" : ",'").append(profile.trim().replace("'", "''")).append("'");
		}
		return profiles.append(")").toString();
	}

	/**
	 * Writes the text to the file, replacing what it held.
	 */
	public void writeToFile(String data, String filePath) throws ITMException
	{
		File file = new File(filePath);
		// filePath must include a folder; for a bare name getParent is null.
		writeFile(file.getParent(), file.getName(), data);
	}

	private String reformat(String value, String toFormat, String... fromFormats) throws ITMException
	{
		return new SimpleDateFormat(toFormat).format(parseDate(value, fromFormats));
	}

	private Date parseDate(String value, String... fromFormats) throws ITMException
	{
		for (String fromFormat : fromFormats)
		{
			SimpleDateFormat parser = new SimpleDateFormat(fromFormat);
			// Non-lenient, so a day 31 in a 30-day month is refused instead of rolled into the
			// next month.
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(checkNull(value), position);
			// The format must consume the whole value; trailing text makes it fail, and the next
			// format is tried.
			if (date != null && position.getIndex() == checkNull(value).length())
			{
				return date;
			}
		}
		// Reached only when no format reads the value.
		throw new ITMException(new IllegalArgumentException("Not a date [" + value + "]"));
	}

	/**
	 * True when the setting file is newer than the user's copy, which then needs to be refreshed.
	 */
	public boolean compareFiles(String settingFile, String userFile)
	{
		// A missing file has lastModified 0, so any existing setting file counts as newer than a
		// missing user copy.
		return new File(settingFile).lastModified() > new File(userFile).lastModified();
	}

	/**
	 * The SHA-256 of a text, in hex.
	 */
	public static String getSHA256(String text) throws ITMException
	{
		StringBuilder hex = new StringBuilder();
		try
		{
			for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
			{
				// Two lowercase hex digits per byte, so the result is always 64 characters.
				hex.append(String.format("%02x", b));
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		return hex.toString();
	}

	/**
	 * The JSON of an XML text, keyed by its root element.
	 */
	public String xmlToJSONString(String xmlString)
	{
		// Attributes become keys beside the element's children.
		return org.json.XML.toJSONObject(xmlString).toString();
	}
}
