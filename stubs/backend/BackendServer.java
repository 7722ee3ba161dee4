// Stand-in for the app's backend server, which can't be had here: a small HTTP server on this
// machine that speaks the app's protocol. A request carries the form field (or query parameter)
// arg, the Base64 of the request XML encrypted with the app's Encryption; the answer is a
// <response> encrypted the same way, with one <operationResponse> for each <operation>. It keeps
// the users (by installation id), their short ids, names and last positions, and the friendships,
// in memory only.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.bravilor.phonetracker.crypto.Base64Utils;
import pl.bravilor.phonetracker.crypto.Encryption;
import pl.bravilor.phonetracker.server.networkCommunication;

public class BackendServer implements HttpHandler {
	private static final String SHORT_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/** Seconds the app waits before its next updateLocation. */
	public int nextUpdateSeconds = 30;

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new HashMap<String, User>();
	private final List<Friendship> friendships = new ArrayList<Friendship>();

	static class User {
		String id;
		String shortID;
		String name = "";
		String lat;
		String lng;
		String accuracy;
		String time;
	}

	/** A request from asker to the user with the short id friendID: Waiting, then Confirmed. */
	static class Friendship {
		User asker;
		String friendID;
		String status = "Waiting";
	}

	private BackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
	}

	public static BackendServer start(int port) throws IOException {
		BackendServer backend = new BackendServer(port);
		backend.server.start();
		return backend;
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String form = exchange.getRequestMethod().equals("POST")
				? new String(readAll(exchange.getRequestBody()), "UTF-8")
				: exchange.getRequestURI().getRawQuery();
		byte[] answer;
		int code = 200;
		try {
			String xml = new String(new Encryption().decrypt(Base64Utils.decodeBytes(formValue(form, "arg"))), "UTF-8");
			String response = answer(xml);
			answer = Base64Utils.encodeBytes(new Encryption().encrypt(response.getBytes("UTF-8"))).getBytes("UTF-8");
		} catch (Exception e) {
			code = 400;
			answer = String.valueOf(e).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(code, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String formValue(String form, String name) throws IOException {
		for (String pair : (form == null ? "" : form).split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		throw new IOException("no " + name);
	}

	/** Carries out each operation of the request XML and gives the response XML. */
	synchronized String answer(String requestXml) throws Exception {
		Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(requestXml)));
		Document response = networkCommunication.createXMLDocument();
		Element root = response.createElement("response");
		response.appendChild(root);
		NodeList operations = request.getElementsByTagName("operation");
		for (int i = 0; i < operations.getLength(); i++) {
			Element op = (Element) operations.item(i);
			String type = op.getAttribute("type");
			User user = user(op.getAttribute(type.equals("getShortID") ? "ID" : "userID"));
			Element r = response.createElement("operationResponse");
			r.setAttribute("type", type);
			r.setAttribute("userID", user.id);
			root.appendChild(r);
			String friendID = op.getAttribute("friendID");
			Friendship friendship = friendship(user, friendID);
			if (type.equals("getShortID")) {
				r.setAttribute("shortID", user.shortID);
			} else if (type.equals("updateLocation")) {
				user.lat = op.getAttribute("lat");
				user.lng = op.getAttribute("lng");
				user.accuracy = op.getAttribute("gpsAccuracy");
				user.time = op.getAttribute("gpsTime");
				r.setAttribute("nextUpdateTime", String.valueOf(nextUpdateSeconds));
				for (Friendship f : friendships) {
					if (f.friendID.equals(user.shortID) && f.status.equals("Waiting")) {
						Element c = response.createElement("operationResponse");
						c.setAttribute("type", "requestFriendConfirmation");
						c.setAttribute("userID", user.id);
						c.setAttribute("userName", f.asker.name);
						c.setAttribute("friendID", f.asker.shortID);
						c.setAttribute("friendStatus", f.status);
						root.appendChild(c);
					}
				}
			} else if (type.equals("addNewFriend")) {
				user.name = op.getAttribute("userName");
				if (friendship == null) {
					friendship = new Friendship();
					friendship.asker = user;
					friendship.friendID = friendID;
					friendships.add(friendship);
				}
				setFriend(r, friendID, friendship);
			} else if (type.equals("friendConfirmation")) {
				if (friendship != null) friendship.status = "Confirmed";
				setFriend(r, friendID, friendship);
			} else if (type.equals("friendStatusRequest")) {
				setFriend(r, friendID, friendship);
			} else if (type.equals("getFriendLocation")) {
				setFriend(r, friendID, friendship);
				User friend = byShortID(friendID);
				setPosition(r, friendship != null && friendship.status.equals("Confirmed") ? friend : null);
			} else if (type.equals("getPosition")) {
				User person = byShortID(op.getAttribute("personID"));
				r.setAttribute("personID", op.getAttribute("personID"));
				r.setAttribute("respCode", person == null ? "NOUSER" : person.time == null ? "NOCOORD" : "OK");
				setPosition(r, person);
			} else if (type.equals("deleteFriend")) {
				friendships.remove(friendship);
				r.setAttribute("friendID", friendID);
				r.setAttribute("friendStatus", "Deleted");
			} else if (type.equals("LogMessage")) {
				System.out.println("[backend] " + op.getAttribute("messageType") + ": " + op.getAttribute("message"));
			}
		}
		return networkCommunication.getXMLDocumentContent(response);
	}

	private static void setFriend(Element r, String friendID, Friendship friendship) {
		r.setAttribute("friendID", friendID);
		r.setAttribute("friendStatus", friendship == null ? "Deleted" : friendship.status);
	}

	/** The last position, or zeros and an empty time when there is none to give. */
	private static void setPosition(Element r, User user) {
		boolean known = user != null && user.time != null;
		r.setAttribute("lat", known ? user.lat : "0");
		r.setAttribute("lng", known ? user.lng : "0");
		r.setAttribute("accuracy", known ? user.accuracy : "0");
		r.setAttribute("lastVailidPositionTime", known ? user.time : "");
	}

	/** The user with this installation id, made with a new unique short id on first sight. */
	private User user(String id) {
		User user = users.get(id);
		if (user == null) {
			user = new User();
			user.id = id;
			do {
				StringBuilder shortID = new StringBuilder();
				for (int i = 0; i < 6; i++) {
					shortID.append(SHORT_ID_CHARS.charAt(random.nextInt(SHORT_ID_CHARS.length())));
				}
				user.shortID = shortID.toString();
			} while (byShortID(user.shortID) != null);
			users.put(id, user);
		}
		return user;
	}

	private User byShortID(String shortID) {
		for (User user : users.values()) {
			if (user.shortID.equals(shortID)) return user;
		}
		return null;
	}

	/** The friendship between this user and the one with friendID, asked by either of them. */
	private Friendship friendship(User user, String friendID) {
		for (Friendship f : friendships) {
			if ((f.asker == user && f.friendID.equals(friendID))
					|| (f.friendID.equals(user.shortID) && f.asker.shortID.equals(friendID))) {
				return f;
			}
		}
		return null;
	}
}
