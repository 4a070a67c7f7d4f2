/*
 * Holds the board in memory, loaded once from the seed file. Topics and replies sit in maps keyed
 * by id, and new ids count on from the highest seeded id. Every endpoint added through register()
 * runs while holding this instance's lock, so lists, likes and counters change one request at a
 * time. Uploaded images stay in memory and are served by routes added at run time.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Family B's community board (/mlwh-app/addbbs/…, seeded from b-board.json): sections, topics with
 * paging and three sort orders, likes per user, new topics with up to 9 uploaded images, replies and
 * replies to replies. The sign field is not checked (each screen signs with another placeholder key).
 */
public class BoardApi {
	/** Where topic images are served (any host reaches this server). */
	static final String HOST = "http://bbs.example:8080/";
	static final int PAGE = 10;
	static final int MAX_IMAGES = 9;

	static class Topic {
		int id;
		String sectionId, title, content, pubuserId, pubTime;
		int esseState, clickCount;
		final List<String> images = new ArrayList<String>();
		final Set<String> likes = new HashSet<String>();
		final List<Post> replies = new ArrayList<Post>();
	}

	/** A reply, to the topic or to another reply. */
	static class Post {
		int id;
		String pubuserId, pubTime, content;
		final List<Post> replies = new ArrayList<Post>();
	}

	private final State state;
	private final Routes routes;
	private final Map<String, String> sections = new LinkedHashMap<String, String>();
	private final Map<Integer, Topic> topics = new LinkedHashMap<Integer, Topic>();
	private final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
	private int lastTopicId;
	private int lastPostId;

	public BoardApi(State state, Routes routes) throws IOException {
		this.state = state;
		this.routes = routes;
		JSONObject data = JSON.parseObject(State.readData("b-board.json"));
		for (Object o : data.getJSONArray("sections")) {
			JSONObject section = (JSONObject) o;
			sections.put(section.getString("id"), section.getString("name"));
		}
		for (Object o : data.getJSONArray("topics")) {
			JSONObject item = (JSONObject) o;
			Topic topic = new Topic();
			topic.id = item.getIntValue("id");
			topic.sectionId = item.getString("sectionId");
			topic.title = item.getString("title");
			topic.content = item.getString("content");
			topic.pubuserId = item.getString("pubuserId");
			topic.pubTime = item.getString("pubTime");
			topic.esseState = item.getIntValue("esseState");
			topic.clickCount = item.getIntValue("clickCount");
			for (Object path : item.getJSONArray("img")) {
				topic.images.add(HOST + path);
			}
			for (Object userId : item.getJSONArray("likes")) {
				topic.likes.add(String.valueOf(userId));
			}
			seedReplies(topic, null, item.getJSONArray("replies"));
			topics.put(topic.id, topic);
			lastTopicId = Math.max(lastTopicId, topic.id);
		}
	}

	private void seedReplies(Topic topic, Post parent, JSONArray items) {
		if (items == null) {
			return;
		}
		for (Object o : items) {
			JSONObject item = (JSONObject) o;
			Post post = new Post();
			post.id = item.getIntValue("id");
			post.pubuserId = item.getString("pubuserId");
			post.pubTime = item.getString("pubTime");
			post.content = item.getString("content");
			(parent == null ? topic.replies : parent.replies).add(post);
			posts.put(post.id, post);
			lastPostId = Math.max(lastPostId, post.id);
			seedReplies(topic, post, item.getJSONArray("replies"));
		}
	}

	public void register() {
		add("/mlwh-app/addbbs/getAllSection.do", this::getAllSection);
		add("/mlwh-app/addbbs/getTopicList.do", this::getTopicList);
		add("/mlwh-app/addbbs/praiseToTopic.do", this::praiseToTopic);
		add("/mlwh-app/addbbs/bbsInfoWithPage.do", this::bbsInfoWithPage);
		add("/mlwh-app/addbbs/newTopic.do", this::newTopic);
		add("/mlwh-app/addbbs/replyTopic.do", this::replyTopic);
	}

	private void add(String path, Endpoint endpoint) {
		routes.add(path, request -> {
			synchronized (this) {
				return endpoint.handle(request);
			}
		});
	}

	/** The topics by id (WodeApi lists a user's topics and replies). */
	Map<Integer, Topic> topics() {
		return topics;
	}

	// ---- endpoints ----

	Reply getAllSection(Request request) {
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, String> section : sections.entrySet()) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", section.getKey());
			row.put("name", section.getValue());
			list.add(row);
		}
		return Reply.ok(list);
	}

	/** curPage, id (section), userId (when logged in), searchType 0 newest / 1 latest reply / 2 essence only. */
	Reply getTopicList(Request request) {
		String sectionId = request.param("id");
		if (!sections.containsKey(sectionId)) {
			return Reply.fail("板块不存在");
		}
		int searchType = toInt(request.param("searchType"), 0);
		List<Topic> list = new ArrayList<Topic>();
		for (Topic topic : topics.values()) {
			if (topic.sectionId.equals(sectionId) && (searchType != 2 || topic.esseState == 1)) {
				list.add(topic);
			}
		}
		// pubTime is compared as text, which sorts by time for the yyyy-MM-dd HH:mm:ss form that
		// now() writes. On equal times, the higher id comes first.
		Comparator<Topic> newest = Comparator.comparing((Topic t) -> t.pubTime).thenComparing(t -> t.id).reversed();
		if (searchType == 1) {
			list.sort(Comparator.comparing(BoardApi::lastActivity).thenComparing(t -> t.id).reversed());
		} else {
			list.sort(newest);
		}
		String userId = request.param("userId");
		List<Object> rows = new ArrayList<Object>();
		for (Topic topic : curPage(list, request)) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", topic.id);
			row.put("clickCount", String.valueOf(topic.clickCount));
			row.put("esseState", topic.esseState);
			row.put("homeContent", topic.content.length() > 60 ? topic.content.substring(0, 60) + "…" : topic.content);
			row.put("pubTime", topic.pubTime);
			row.put("pubuserHead", head(topic.pubuserId));
			row.put("pubuserName", name(topic.pubuserId));
			row.put("replyCount", countReplies(topic.replies));
			row.put("sectionId", topic.sectionId);
			row.put("title", topic.title);
			row.put("zan", topic.likes.contains(userId) ? "1" : "0");
			row.put("zanCount", String.valueOf(topic.likes.size()));
			rows.add(row);
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("list", rows);
		return Reply.ok(data);
	}

	/** topicId, userId, mark "1" like / "0" unlike. */
	Reply praiseToTopic(Request request) {
		String userId = request.param("userId");
		if (!state.usersById.containsKey(userId)) {
			return Reply.fail("请先登录");
		}
		Topic topic = topics.get(toInt(request.param("topicId"), -1));
		if (topic == null) {
			return Reply.fail("帖子不存在");
		}
		if ("1".equals(request.param("mark"))) {
			topic.likes.add(userId);
		} else if ("0".equals(request.param("mark"))) {
			topic.likes.remove(userId);
		} else {
			return Reply.fail("参数错误");
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("praiseCount", String.valueOf(topic.likes.size()));
		return Reply.ok(data);
	}

	/** curPage, id (topic), searchType 0 all replies / 1 the author's only. Page 1 counts a view. */
	Reply bbsInfoWithPage(Request request) {
		Topic topic = topics.get(toInt(request.param("id"), -1));
		if (topic == null) {
			return Reply.fail("帖子不存在");
		}
		int page = Math.max(1, toInt(request.param("curPage"), 1));
		if (page == 1) {
			topic.clickCount++;
		}
		boolean authorOnly = "1".equals(request.param("searchType"));
		Map<String, Object> info = row(topic, topic.id, topic.pubuserId, topic.pubTime, topic.content);
		info.put("title", topic.title);
		info.put("esseState", topic.esseState);
		info.put("img", String.join(",", topic.images));

		List<Post> list = new ArrayList<Post>();
		for (Post post : topic.replies) {
			if (!authorOnly || post.pubuserId.equals(topic.pubuserId)) {
				list.add(post);
			}
		}
		List<Object> rows = new ArrayList<Object>();
		for (Post post : curPage(list, request)) {
			Map<String, Object> row = row(topic, post.id, post.pubuserId, post.pubTime, post.content);
			List<Object> list2 = new ArrayList<Object>();
			addNested(topic, post.replies, list2);
			row.put("list2", list2);
			rows.add(row);
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("info", info);
		data.put("list", rows);
		return Reply.ok(data);
	}

	/** Multipart: userId, title, content, sectionId, timestamp, sign; JPEG files img0…img8. */
	Reply newTopic(Request request) {
		String userId = request.param("userId");
		if (!state.usersById.containsKey(userId)) {
			return Reply.fail("请先登录");
		}
		if (!sections.containsKey(request.param("sectionId"))) {
			return Reply.fail("请选择板块！");
		}
		String title = request.param("title").trim();
		String content = request.param("content").trim();
		if (title.isEmpty()) {
			return Reply.fail("请输入帖子标题！");
		}
		if (content.isEmpty()) {
			return Reply.fail("请输入帖子内容！");
		}
		TreeMap<Integer, Request.Upload> files = new TreeMap<Integer, Request.Upload>();
		for (Map.Entry<String, Request.Upload> file : request.files.entrySet()) {
			// A key of "img3" gives index 3, while "image" or "imgX" gives -1 and fails the whole
			// request. The TreeMap keeps images in index order, so uploads img2 and img5 are
			// stored as <id>_1.jpg and <id>_2.jpg.
			int index = file.getKey().startsWith("img") ? toInt(file.getKey().substring(3), -1) : -1;
			if (index < 0 || file.getValue().data.length == 0) {
				return Reply.fail("图片上传失败");
			}
			files.put(index, file.getValue());
		}
		if (files.size() > MAX_IMAGES) {
			return Reply.fail("最多上传" + MAX_IMAGES + "张图片");
		}
		Topic topic = new Topic();
		topic.id = ++lastTopicId;
		topic.sectionId = request.param("sectionId");
		topic.title = title;
		topic.content = content;
		topic.pubuserId = userId;
		topic.pubTime = now();
		for (Request.Upload file : files.values()) {
			String path = "board/upload/" + topic.id + "_" + (topic.images.size() + 1) + ".jpg";
			byte[] bytes = file.data;
			routes.add("/" + path, r -> Reply.file("image/jpeg", bytes));
			topic.images.add(HOST + path);
		}
		topics.put(topic.id, topic);
		state.taskDone(userId, "forum");
		return Reply.ok(topic.id);
	}

	/** Multipart without files: userId, topicId, parentId (a reply to a reply), content, timestamp, sign. */
	Reply replyTopic(Request request) {
		String userId = request.param("userId");
		if (!state.usersById.containsKey(userId)) {
			return Reply.fail("请先登录");
		}
		Topic topic = topics.get(toInt(request.param("topicId"), -1));
		if (topic == null) {
			return Reply.fail("帖子不存在");
		}
		String content = request.param("content").trim();
		if (content.isEmpty()) {
			return Reply.fail("请输入回复内容！");
		}
		Post parent = null;
		if (!request.param("parentId").isEmpty()) {
			parent = posts.get(toInt(request.param("parentId"), -1));
			// A parent must be a direct reply of this topic, so a new post nests at most one level
			// below the topic's replies. Seeded replies can be deeper.
			if (parent == null || !topic.replies.contains(parent)) {
				return Reply.fail("回复不存在");
			}
		}
		Post post = new Post();
		post.id = ++lastPostId;
		post.pubuserId = userId;
		post.pubTime = now();
		post.content = content;
		(parent == null ? topic.replies : parent.replies).add(post);
		posts.put(post.id, post);
		return Reply.ok(post.id);
	}

	// ---- helpers ----

	/** The keys of a topic or reply (TopicInfo); type 1 = written by the topic's author. */
	private Map<String, Object> row(Topic topic, int id, String userId, String time, String content) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", id);
		row.put("sectionId", topic.sectionId);
		row.put("title", "");
		row.put("pubuserId", userId);
		row.put("pubuserHead", head(userId));
		row.put("pubuserName", name(userId));
		row.put("pubTime", time);
		row.put("esseState", 0);
		row.put("type", userId.equals(topic.pubuserId) ? 1 : 0);
		row.put("content", content);
		row.put("img", "");
		row.put("orgContent", "");
		return row;
	}

	/** Replies to a reply, and replies to those, in the order they were written. */
	private void addNested(Topic topic, List<Post> replies, List<Object> into) {
		for (Post post : replies) {
			into.add(row(topic, post.id, post.pubuserId, post.pubTime, post.content));
			addNested(topic, post.replies, into);
		}
	}

	private static int countReplies(List<Post> replies) {
		int count = replies.size();
		for (Post post : replies) {
			count += countReplies(post.replies);
		}
		return count;
	}

	/** The time of the topic's newest reply at any depth, or its own time. */
	private static String lastActivity(Topic topic) {
		String last = topic.pubTime;
		List<Post> todo = new ArrayList<Post>(topic.replies);
		while (!todo.isEmpty()) {
			Post post = todo.remove(todo.size() - 1);
			if (post.pubTime.compareTo(last) > 0) {
				last = post.pubTime;
			}
			todo.addAll(post.replies);
		}
		return last;
	}

	private String name(String userId) {
		User user = state.usersById.get(userId);
		return user == null ? "" : user.nickname;
	}

	private String head(String userId) {
		User user = state.usersById.get(userId);
		return user == null ? "" : user.headImgUrl;
	}

	private static <T> List<T> curPage(List<T> rows, Request request) {
		int number = Math.max(1, toInt(request.param("curPage"), 1));
		List<T> part = new ArrayList<T>();
		// With PAGE 10, page 2 takes indexes 10 to 19. A page past the end gives an empty list,
		// and a curPage that is missing or not a number counts as page 1.
		for (int i = (number - 1) * PAGE; i < rows.size() && i < number * PAGE; i++) {
			part.add(rows.get(i));
		}
		return part;
	}

	private static int toInt(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
