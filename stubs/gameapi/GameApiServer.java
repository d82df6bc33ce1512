// Stand-in for the game's web API (a game's server, not rebuilt here): serves Invite/create, Invite/input and
// Invite/status on 127.0.0.1 as KumaApiHelper.RequestBase posts them, with its state in memory.
package gameapi;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GameApiServer
{
	static final int REWARD_LIMIT = 10;

	private final HttpServer server;
	private final Map<String, String> codeByUser = new HashMap<String, String>();
	private final Map<String, String> userByCode = new HashMap<String, String>();
	private final Map<String, Integer> rewardCount = new HashMap<String, Integer>();
	private final Set<String> entered = new HashSet<String>();
	private final SecureRandom random = new SecureRandom();

	/** Starts on a free port of 127.0.0.1. */
	public GameApiServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Invite/", this::handle);
		server.start();
	}

	/** The endpoint to give KumaApiHelper (the kuma.api.url setting). */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&"))
		{
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		Map<String, Object> out = answer(ex.getRequestURI().getPath().substring("/Invite/".length()), form);
		byte[] body = new Gson().toJson(out).getBytes("UTF-8");
		ex.sendResponseHeaders(out == null ? 404 : 200, body.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}

	private synchronized Map<String, Object> answer(String method, Map<String, String> form)
	{
		Map<String, Object> out = new HashMap<String, Object>();
		String app = form.get("app_id") + ":";
		String user = app + form.get("user_key");
		if (form.get("user_key") == null || form.get("user_key").isEmpty())
		{
			out.put("status", false);
			out.put("message", "user_key is required");
		}
		else if (method.equals("create"))
		{
			String code = codeByUser.get(user);
			while (code == null)
			{
				String c = Integer.toString(100000 + random.nextInt(900000));
				if (!userByCode.containsKey(app + c)) code = c;
			}
			codeByUser.put(user, code);
			userByCode.put(app + code, user);
			out.put("status", true);
			out.put("reward_key", code);
		}
		else if (method.equals("input"))
		{
			String owner = userByCode.get(app + form.get("reward_key"));
			if (owner == null || owner.equals(user) || entered.contains(user))
			{
				out.put("status", false);
				out.put("message", owner == null ? "unknown reward_key" : owner.equals(user) ? "own reward_key" : "already entered");
			}
			else
			{
				entered.add(user);
				rewardCount.merge(owner, 1, Integer::sum);
				out.put("status", true);
			}
		}
		else if (method.equals("status"))
		{
			out.put("status", true);
			out.put("reward_limit", REWARD_LIMIT);
			out.put("reward_count", rewardCount.getOrDefault(user, 0));
		}
		else return null;
		return out;
	}
}
