package stubs;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the SOAP action services (COMP_TYPE WSR): any path takes an RPC call of operation
 * <op> with the string parameters component_type, component_name, tran_id, xtra_params and
 * forced_flag, and answers <op>Return: that the action ran on the transaction, from what it was sent.
 */
public class SoapActionService extends StandIn
{
	private static final String[] PARAMS = { "component_type", "component_name", "tran_id", "xtra_params", "forced_flag" };

	public SoapActionService(int port) throws IOException
	{
		super(port);
	}

	@Override
	protected JSONObject handle(HttpExchange exchange, String body)
	{
		Matcher operation = Pattern.compile("<soapenv:Body>\\s*<(\\w+:)?(\\w+)").matcher(body);
		JSONObject call = new JSONObject().put("path", exchange.getRequestURI().getPath()).put("operation", operation.find() ? operation.group(2) : "");
		for (String param : PARAMS)
		{
			Matcher value = Pattern.compile("<(\\w+:)?" + param + "[^>]*>([^<]*)</(\\w+:)?" + param + ">").matcher(body);
			call.put(param, value.find() ? value.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "");
		}
		received(call);
		String answer = "<Root><Errors><error id=\"DONE\" type=\"S\"><message>" + call.getString("operation") + " of " + call.getString("tran_id") + " by "
			+ call.getString("component_name") + "</message></error></Errors></Root>";
		String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
			+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:" + call.getString("operation") + "Response "
			+ "soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"http://NvoServiceurl.org\"><" + call.getString("operation")
			+ "Return xsi:type=\"xsd:string\">" + answer.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + call.getString("operation")
			+ "Return></ns1:" + call.getString("operation") + "Response></soapenv:Body></soapenv:Envelope>";
		return new JSONObject().put("xmlBody", envelope);
	}
}
