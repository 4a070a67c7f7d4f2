package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Everything the replacement server knows, in memory. Seeded at start from the data files
 * (class path server-data/, source stubs/server/data/).
 */
public class State {
	public final Map<String, User> usersById = new ConcurrentHashMap<String, User>();
	public final Map<String, User> usersByPhone = new ConcurrentHashMap<String, User>();
	/** Push client id per user id, as the app last sent it. */
	public final Map<String, String> clientIds = new ConcurrentHashMap<String, String>();
	/** Config values served by getSystemDatas.do, by key. */
	public final Map<String, String> systemData = new ConcurrentHashMap<String, String>();
	/** Daily tasks (ProfileApi.TASKS): user id → task → the day it was done. */
	final Map<String, Map<String, String>> tasks = new ConcurrentHashMap<String, Map<String, String>>();

	/** SMS codes waiting to be used, by phone + "/" + type. */
	private final Map<String, String> pendingCodes = new ConcurrentHashMap<String, String>();
	/** The last SMS code sent to each phone. */
	private final Map<String, String> lastSms = new ConcurrentHashMap<String, String>();
	private final Random random = new SecureRandom();
	private final AtomicInteger lastUserId = new AtomicInteger();

	public State() throws IOException {
		for (User user : JSON.parseArray(readData("users.json"), User.class)) {
			addUser(user);
		}
		JSONObject config = JSON.parseObject(readData("system-data.json"));
		for (String key : config.keySet()) {
			systemData.put(key, config.getString(key));
		}
	}

	public void addUser(User user) {
		usersById.put(user.id, user);
		usersByPhone.put(user.mobileNo, user);
		int id = Integer.parseInt(user.id);
		if (id > lastUserId.get()) {
			lastUserId.set(id);
		}
	}

	public String newUserId() {
		return String.valueOf(lastUserId.incrementAndGet());
	}

	/** Marks one of the daily tasks done today for the user. */
	public void taskDone(String userId, String task) {
		tasks.computeIfAbsent(userId, id -> new ConcurrentHashMap<String, String>()).put(task, ShopState.today());
	}

	/** Makes a new 6-digit code for the phone and purpose (type), replacing any older one. */
	public String sendSmsCode(String phone, String type) {
		String code = String.format("%06d", random.nextInt(1000000));
		pendingCodes.put(phone + "/" + type, code);
		lastSms.put(phone, code);
		return code;
	}

	/** True when the code is the one waiting for this phone and type; the code is then used up. */
	public boolean useSmsCode(String phone, String type, String code) {
		String key = phone + "/" + type;
		String expected = pendingCodes.get(key);
		if (expected == null || !expected.equals(code)) {
			return false;
		}
		pendingCodes.remove(key);
		return true;
	}

	/** The last code "sent" to this phone, or null; what the user would read in the SMS. */
	public String smsCode(String phone) {
		return lastSms.get(phone);
	}

	/** A data file as UTF-8 text. */
	public static String readData(String name) throws IOException {
		InputStream in = State.class.getClassLoader().getResourceAsStream("server-data/" + name);
		if (in == null) {
			throw new IOException("missing server-data/" + name);
		}
		try {
			return new String(readAll(in), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
