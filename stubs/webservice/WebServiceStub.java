/*
 * Stand-in for the machine web service, which can't be reached here: an HTTP server on this
 * machine that answers POST .../Service1.svc/rest/SearchJson and .../SubmitJson in the JSON that
 * the app sends and reads. Its machines come from stubs/machines.json; the service requests it
 * takes are kept in memory and printed.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebServiceStub
{
	public static final String PATH = "/Service1.svc/rest/";
	
	/** The service requests taken, as the app sent them. */
	public final List<JsonObject> requests = Collections.synchronizedList(new ArrayList<JsonObject>());
	
	private final JsonArray machines;
	
	private final HttpServer server;
	
	public WebServiceStub(int port, String machinesFile) throws IOException
	{
		machines = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(machinesFile)), StandardCharsets.UTF_8)).getAsJsonArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}
	
	/** The base URL for the app's "webservice.url" setting. */
	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		JsonElement request;
		JsonObject reply = null;
		int status = 200;
		
		try
		{
			request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		}
		catch (JsonParseException ex)
		{
			request = null;
		}
		
		if (!"POST".equals(exchange.getRequestMethod()))
			status = 405;
		else if (request == null || !request.isJsonObject())
			status = 400;
		else if (path.equals(PATH + "SearchJson"))
			reply = search(member(request.getAsJsonObject(), "Search"));
		else if (path.equals(PATH + "SubmitJson"))
			reply = submit(member(request.getAsJsonObject(), "Submit"));
		else
			status = 404;
		
		byte[] body = (reply != null ? reply.toString() : "{}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
	
	private JsonObject search(JsonObject search)
	{
		String licensePlate = text(search, "LicensePlate");
		JsonObject machine = find(licensePlate);
		
		if (machine == null)
			return failure("Machine ID " + licensePlate + " was not found.");
		
		JsonObject reply = machine.deepCopy();
		reply.addProperty("Success", true);
		return reply;
	}
	
	private JsonObject submit(JsonObject submit)
	{
		String licensePlate = text(submit, "LicensePlate");
		
		if (find(licensePlate) == null)
			return failure("Machine ID " + licensePlate + " was not found.");
		if (text(submit, "ProblemCode").isEmpty())
			return failure("A problem must be chosen.");
		if (text(submit, "Email").isEmpty())
			return failure("An email address is required.");
		
		requests.add(submit);
		System.out.println("Service request " + requests.size() + ": " + submit);
		
		JsonObject reply = new JsonObject();
		reply.addProperty("Success", true);
		reply.addProperty("Message", "Service request " + requests.size() + " for machine " + licensePlate + " was received.");
		return reply;
	}
	
	/** A Machine ID matches with or without its hyphen, in any case. */
	private JsonObject find(String licensePlate)
	{
		String wanted = licensePlate.replace("-", "");
		
		for (JsonElement machine : machines)
		{
			if (!wanted.isEmpty() && text(machine.getAsJsonObject(), "LicensePlate").replace("-", "").equalsIgnoreCase(wanted))
				return machine.getAsJsonObject();
		}
		return null;
	}
	
	private static JsonObject failure(String errorMessage)
	{
		JsonObject reply = new JsonObject();
		reply.addProperty("Success", false);
		reply.addProperty("ErrorMessage", errorMessage);
		return reply;
	}
	
	private static JsonObject member(JsonObject parent, String name)
	{
		JsonElement child = parent.get(name);
		return child != null && child.isJsonObject() ? child.getAsJsonObject() : new JsonObject();
	}
	
	private static String text(JsonObject parent, String name)
	{
		JsonElement child = parent.get(name);
		return child != null && child.isJsonPrimitive() ? child.getAsString().trim() : "";
	}
	
	/** Arguments: the port (8080) and the machines file (stubs/machines.json). */
	public static void main(String[] args) throws IOException
	{
		WebServiceStub stub = new WebServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : "stubs/machines.json");
		System.out.println("Web service stand-in at " + stub.getUrl());
	}
}
