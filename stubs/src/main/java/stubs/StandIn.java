package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Base of the HTTP stand-ins for hosts that can't be had here: a server on a localhost port that
 * keeps what arrived.
 */
public abstract class StandIn
{
	private final HttpServer server;
	private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

	protected StandIn(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try
			{
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JSONObject answer = handle(exchange, body);
				byte[] bytes = (answer.has("xmlBody") ? answer.getString("xmlBody") : answer.toString()).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", answer.has("xmlBody") ? "text/xml; charset=utf-8" : "application/json");
				exchange.sendResponseHeaders(answer.optInt("httpStatus", 200), bytes.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(bytes);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
	}

	/**
	 * Answers one request with JSON, or with the XML of its "xmlBody" key; an answer's "httpStatus"
	 * key, if any, is its HTTP status.
	 */
	protected abstract JSONObject handle(HttpExchange exchange, String body) throws Exception;

	protected void received(JSONObject what)
	{
		received.add(what);
	}

	/** What arrived, in order. */
	public List<JSONObject> getReceived()
	{
		return received;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}
}
