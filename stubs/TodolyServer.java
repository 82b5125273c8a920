/*
 * STAND-IN for Todo.ly's web API, which can't be reached from here. It serves only the part
 * that miroza.todo.todoly.TodolyApi calls, keeping accounts, projects and items in memory,
 * on 127.0.0.1. The accounts and their projects and items come from a seed file (stubs/seed.txt).
 *
 *   java stubs/TodolyServer.java PORT [SEEDFILE]
 *
 * then start the app with -Dtodoly.apiurl=http://127.0.0.1:PORT/api/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class TodolyServer {

	private static final long TOKEN_LIFETIME = 3600000L;
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yy", Locale.US);

	static class Project {
		int id;
		String content;
		String shareOwner;
		List<Project> children = new ArrayList<Project>();
	}

	static class Item {
		int id;
		String content;
		String dueDate = "";
		int priority = 4;
		int itemOrder;
		Integer projectId;
		Integer parentId;
		String notes = "";
		boolean checked;
	}

	static class Account {
		String email;
		String password;
		boolean pro;
		List<Project> projects = new ArrayList<Project>();
		Map<Integer, Project> projectIndex = new HashMap<Integer, Project>();
		Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
	}

	private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> mTokens = new HashMap<String, Account>();
	private final Map<String, Long> mTokenExpiry = new HashMap<String, Long>();
	private int mNextItemId = 1;
	private final HttpServer mServer;

	public TodolyServer(int port, Path seed) throws IOException {
		loadSeed(seed);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/api/", this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Pro is a paid Todo.ly account: accounts start unpaid, and only a test's own call makes one pro. */
	public synchronized void setProUser(String email, boolean pro) {
		mAccounts.get(email).pro = pro;
	}

	/**
	 * Seed lines, '#' starts a comment:
	 *   account EMAIL PASSWORD
	 *   project ID NAME [PARENT_ID]      an own project of the last account, or a child of PARENT_ID
	 *   shared ID OWNER NAME             a project OWNER shares with the last account
	 *   item ID PROJECT_ID|- PARENT_ID|- PRIORITY DAYS_DUE|- open|checked CONTENT
	 *   note ID TEXT                     the notes of item ID
	 */
	private void loadSeed(Path seed) throws IOException {
		Account account = null;
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s+", 8);
			if ("account".equals(f[0])) {
				account = new Account();
				account.email = f[1];
				account.password = f[2];
				mAccounts.put(account.email, account);
			} else if ("project".equals(f[0]) || "shared".equals(f[0])) {
				Project p = new Project();
				p.id = Integer.parseInt(f[1]);
				boolean shared = "shared".equals(f[0]);
				p.shareOwner = shared ? f[2] : null;
				p.content = shared ? f[3] : f[2];
				Project parent = !shared && f.length > 3 ? account.projectIndex.get(Integer.parseInt(f[3])) : null;
				(parent == null ? account.projects : parent.children).add(p);
				account.projectIndex.put(p.id, p);
			} else if ("item".equals(f[0])) {
				Item item = new Item();
				item.id = Integer.parseInt(f[1]);
				item.projectId = "-".equals(f[2]) ? null : Integer.valueOf(f[2]);
				item.parentId = "-".equals(f[3]) ? null : Integer.valueOf(f[3]);
				item.priority = Integer.parseInt(f[4]);
				item.dueDate = "-".equals(f[5]) ? "" : DATE_FORMAT.format(new Date(System.currentTimeMillis() + Long.parseLong(f[5]) * 86400000L));
				item.checked = "checked".equals(f[6]);
				item.content = f[7];
				item.itemOrder = account.items.size() + 1;
				account.items.put(item.id, item);
				mNextItemId = Math.max(mNextItemId, item.id + 1);
			} else if ("note".equals(f[0])) {
				account.items.get(Integer.parseInt(f[1])).notes = line.split("\\s+", 3)[2];
			}
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/api/".length());
		String method = ex.getRequestMethod();
		Account account = authenticate(ex);
		int status = 200;
		String body;
		if ("authentication/isauthenticated.json".equals(path)) {
			body = String.valueOf(account != null);
		} else if ("authentication/token.json".equals(path)) {
			body = account == null ? error("Not Authenticated", 102) : newToken(account);
		} else if (account == null) {
			status = 401;
			body = error("Not Authenticated", 102);
		} else if ("GET".equals(method) && "projects.json".equals(path)) {
			body = projectsJson(account.projects);
		} else if ("GET".equals(method) && "user.json".equals(path)) {
			body = "{\"Email\":" + quote(account.email) + ",\"IsProUser\":" + account.pro + "}";
		} else if ("GET".equals(method) && "items.json".equals(path)) {
			StringBuilder sb = new StringBuilder("[");
			for (Item item : account.items.values()) {
				sb.append(sb.length() > 1 ? "," : "").append(itemJson(item));
			}
			body = sb.append("]").toString();
		} else if ("POST".equals(method) && "items.json".equals(path)) {
			Item item = new Item();
			item.id = mNextItemId++;
			item.itemOrder = account.items.size() + 1;
			update(item, parseObject(readBody(ex)));
			account.items.put(item.id, item);
			body = itemJson(item);
		} else if ("POST".equals(method) && path.matches("items/\\d+\\.json")) {
			Item item = account.items.get(itemId(path));
			if (item == null) {
				status = 404;
				body = error("Invalid Id", 301);
			} else {
				update(item, parseObject(readBody(ex)));
				body = itemJson(item);
			}
		} else if ("DELETE".equals(method) && path.matches("items/\\d+\\.xml")) {
			int id = itemId(path);
			if (account.items.containsKey(id)) {
				delete(account, id);
				body = "<ItemObject><Id>" + id + "</Id><Deleted>true</Deleted></ItemObject>";
			} else {
				body = "<ErrorObject><ErrorMessage>Invalid Id</ErrorMessage><ErrorCode>301</ErrorCode></ErrorObject>";
			}
		} else {
			status = 404;
			body = error("Unknown request " + method + " " + path, 300);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** HTTP Basic credentials, or a Token header that token.json handed out and that has not expired */
	private Account authenticate(HttpExchange ex) {
		String token = ex.getRequestHeaders().getFirst("Token");
		if (token != null) {
			Long expiry = mTokenExpiry.get(token);
			return expiry != null && expiry > System.currentTimeMillis() ? mTokens.get(token) : null;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) return null;
		String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		Account account = colon < 0 ? null : mAccounts.get(credentials.substring(0, colon));
		return account != null && account.password.equals(credentials.substring(colon + 1)) ? account : null;
	}

	private String newToken(Account account) {
		String token = UUID.randomUUID().toString();
		long expiry = System.currentTimeMillis() + TOKEN_LIFETIME;
		mTokens.put(token, account);
		mTokenExpiry.put(token, expiry);
		return "{\"TokenString\":" + quote(token) + ",\"UserEmail\":" + quote(account.email)
				+ ",\"ExpirationTime\":\"/Date(" + expiry + ")/\"}";
	}

	private static void update(Item item, Map<String, String> fields) {
		for (Map.Entry<String, String> e : fields.entrySet()) {
			String v = e.getValue();
			switch (e.getKey()) {
			case "Content": item.content = v; break;
			case "DueDate": item.dueDate = v == null ? "" : v; break;
			case "Priority": item.priority = Integer.parseInt(v); break;
			case "ProjectId": item.projectId = v == null || "0".equals(v) ? null : Integer.valueOf(v); break;
			case "ParentId": item.parentId = v == null || "0".equals(v) ? null : Integer.valueOf(v); break;
			case "ItemOrder": item.itemOrder = Integer.parseInt(v); break;
			case "Checked": item.checked = Boolean.parseBoolean(v); break;
			case "Notes": item.notes = v == null ? "" : v; break;
			default: break;
			}
		}
	}

	private static void delete(Account account, int id) {
		account.items.remove(id);
		for (Item child : new ArrayList<Item>(account.items.values())) {
			if (child.parentId != null && child.parentId == id && account.items.containsKey(child.id)) {
				delete(account, child.id);
			}
		}
	}

	private static int itemId(String path) {
		return Integer.parseInt(path.substring(path.indexOf('/') + 1, path.lastIndexOf('.')));
	}

	private static String readBody(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String projectsJson(List<Project> projects) {
		StringBuilder sb = new StringBuilder("[");
		for (Project p : projects) {
			sb.append(sb.length() > 1 ? "," : "")
				.append("{\"Id\":").append(p.id)
				.append(",\"Content\":").append(quote(p.content))
				.append(",\"IsOwnProject\":").append(p.shareOwner == null)
				.append(",\"ProjectShareOwnerName\":").append(p.shareOwner == null ? "null" : quote(p.shareOwner))
				.append(",\"Children\":").append(projectsJson(p.children)).append("}");
		}
		return sb.append("]").toString();
	}

	private static String itemJson(Item item) {
		return "{\"Id\":" + item.id + ",\"Content\":" + quote(item.content) + ",\"DueDate\":" + quote(item.dueDate)
				+ ",\"Priority\":" + item.priority + ",\"ItemOrder\":" + item.itemOrder
				+ ",\"ProjectId\":" + item.projectId + ",\"ParentId\":" + item.parentId
				+ ",\"Notes\":" + quote(item.notes) + ",\"Checked\":" + item.checked + "}";
	}

	private static String error(String message, int code) {
		return "{\"ErrorMessage\":" + quote(message) + ",\"ErrorCode\":\"" + code + "\"}";
	}

	private static String quote(String s) {
		if (s == null) return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	/** Reads a flat JSON object; every value is kept as its text, null as null */
	static Map<String, String> parseObject(String json) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		int[] pos = { json.indexOf('{') + 1 };
		while (true) {
			skipSpace(json, pos);
			if (json.charAt(pos[0]) == '}') break;
			String key = parseString(json, pos);
			skipSpace(json, pos);
			pos[0]++; // ':'
			skipSpace(json, pos);
			String value;
			if (json.charAt(pos[0]) == '"') {
				value = parseString(json, pos);
			} else {
				int start = pos[0];
				while (",} \t\r\n".indexOf(json.charAt(pos[0])) < 0) pos[0]++;
				value = json.substring(start, pos[0]);
				if ("null".equals(value)) value = null;
			}
			map.put(key, value);
			skipSpace(json, pos);
			if (json.charAt(pos[0]) == ',') pos[0]++;
		}
		return map;
	}

	private static void skipSpace(String s, int[] pos) {
		while (Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
	}

	private static String parseString(String s, int[] pos) {
		StringBuilder sb = new StringBuilder();
		pos[0]++; // opening quote
		while (true) {
			char c = s.charAt(pos[0]++);
			if (c == '"') return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = s.charAt(pos[0]++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u': sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
			default: sb.append(e); break;
			}
		}
	}

	public static void main(String[] args) throws IOException {
		Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/seed.txt");
		TodolyServer server = new TodolyServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, seed);
		System.out.println("Todo.ly stand-in listening on http://127.0.0.1:" + server.getPort() + "/api/");
	}
}
