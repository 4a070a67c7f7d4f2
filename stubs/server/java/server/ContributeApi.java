package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Family B's original works and writing contests (b-contribute.json): a user's works and their
 * chapters (create, edit, submit for review, delete, mark the work finished), contests open and
 * closed, one entry per user and contest (draft or submitted; a submitted entry is locked) with its
 * cover upload, ratings 1–10, comments, replies and likes, and each entry's EPUB built from its text.
 */
public class ContributeApi extends ProductApi {
	/** Where covers, uploads and EPUBs are served (any host reaches this server). */
	static final String HOST = "http://write.example:8080/";

	static class Work {
		String id, userId, title, summary, headImgUrl, endState;
		final List<Chapter> chapters = new ArrayList<Chapter>();
	}

	static class Chapter {
		String id, name, content, okState, failCause, addTime;
	}

	static class Contest {
		String id, name, content, state, img, tag;
	}

	static class Entry {
		String id, catId, userId, name, depict, content, headImgUrl, state, grade, pay, addTime;
		/** userId → mark 1–10. */
		final Map<String, Integer> marks = new LinkedHashMap<String, Integer>();
	}

	private final Routes routes;
	private final Map<String, Work> works = new LinkedHashMap<String, Work>();
	private final Map<String, Contest> contests = new LinkedHashMap<String, Contest>();
	private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
	private final Comments comments = new Comments();
	private int lastId = 9000;
	private int uploads;

	public ContributeApi(State state, Routes routes) throws IOException {
		super(state);
		this.routes = routes;
		JSONObject data = JSON.parseObject(State.readData("b-contribute.json"));
		for (Object o : data.getJSONArray("works")) {
			JSONObject item = (JSONObject) o;
			Work work = new Work();
			work.id = item.getString("id");
			work.userId = item.getString("userId");
			work.title = item.getString("title");
			work.summary = item.getString("summary");
			work.headImgUrl = HOST + item.getString("headImgUrl");
			work.endState = item.getString("endState");
			for (Object c : item.getJSONArray("chapters")) {
				JSONObject ci = (JSONObject) c;
				Chapter chapter = new Chapter();
				chapter.id = ci.getString("id");
				chapter.name = ci.getString("name");
				chapter.content = ci.getString("content");
				chapter.okState = ci.getString("okState");
				chapter.failCause = ci.getString("failCause");
				chapter.addTime = ci.getString("addTime");
				work.chapters.add(chapter);
			}
			works.put(work.id, work);
		}
		for (Object o : data.getJSONArray("contests")) {
			JSONObject item = (JSONObject) o;
			Contest contest = new Contest();
			contest.id = item.getString("id");
			contest.name = item.getString("name");
			contest.content = item.getString("content");
			contest.state = item.getString("state");
			contest.img = HOST + item.getString("img");
			contest.tag = item.getString("tag");
			contests.put(contest.id, contest);
		}
		for (Object o : data.getJSONArray("entries")) {
			JSONObject item = (JSONObject) o;
			Entry entry = new Entry();
			entry.id = item.getString("id");
			entry.catId = item.getString("catId");
			entry.userId = item.getString("userId");
			entry.name = item.getString("name");
			entry.depict = item.getString("depict");
			entry.content = item.getString("content");
			entry.headImgUrl = HOST + item.getString("headImgUrl");
			entry.state = item.getString("state");
			entry.grade = item.getString("grade");
			entry.pay = item.getString("pay");
			entry.addTime = item.getString("addTime");
			JSONObject marks = item.getJSONObject("marks");
			for (String userId : marks.keySet()) {
				entry.marks.put(userId, marks.getIntValue(userId));
			}
			addEntry(entry);
		}
		comments.seed(data.getJSONArray("comments"));
	}

	public void register() {
		add("/mlwh-app/library/getMyOriginalList.do", this::getMyOriginalList);
		add("/mlwh-app/library/getMyOriginInfo.do", this::getMyOriginInfo);
		add("/mlwh-app/library/endOriginal.do", this::endOriginal);
		add("/mlwh-app/library/getChapterInfo.do", this::getChapterInfo);
		add("/mlwh-app/library/createOriginalChapter.do", this::createOriginalChapter);
		add("/mlwh-app/library/getOriginalChapterList.do", this::getOriginalChapterList);
		add("/mlwh-app/library/submitOriginalChapter.do", this::submitOriginalChapter);
		add("/mlwh-app/library/deleteOriginalChapter.do", this::deleteOriginalChapter);
		add("/mlwh-app/library/fileUpload.do", this::fileUpload);
		add("/html/service.html", this::servicePage);
		add("/mlwh-app/write/sentenceCatList.do", this::sentenceCatList);
		add("/mlwh-app/write/sentenceProdList.do", this::sentenceProdList);
		add("/mlwh-app/write/getSentenceProd.do", this::getSentenceProd);
		add("/mlwh-app/write/submitSentenceProd.do", this::submitSentenceProd);
		add("/mlwh-app/write/getSentenceProdDetail.do", this::getSentenceProdDetail);
		add("/mlwh-app/write/commentList.do", this::commentList);
		add("/mlwh-app/write/sentenprodComment.do", this::sentenprodComment);
		add("/mlwh-app/write/praiseToComment.do", comments::praise);
		add("/mlwh-app/write/prodMark.do", this::prodMark);
	}

	private void add(String path, Endpoint endpoint) {
		routes.add(path, request -> {
			synchronized (this) {
				return endpoint.handle(request);
			}
		});
	}

	/** Keeps the entry and serves its EPUB, built from the entry's text when asked. */
	private void addEntry(Entry entry) {
		entries.put(entry.id, entry);
		add("/" + epubPath(entry), r -> Reply.file("application/epub+zip", epub(entry)));
	}

	// ---- helpers ----

	private String newId() {
		return String.valueOf(++lastId);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The terms page (common/ServerUrl.xieyi): the rules these endpoints keep, and the contests open now. */
	Reply servicePage(Request request) {
		StringBuilder open = new StringBuilder();
		for (Contest contest : contests.values()) {
			if ("1".equals(contest.state)) {
				open.append(open.length() == 0 ? "" : "、").append(contest.name);
			}
		}
		String html = "<html><head><meta charset=\"UTF-8\"></head><body><h3>用户服务使用条例</h3>"
				+ "<p>一、发表的作品须为本人原创，著作权归作者所有。</p>"
				+ "<p>二、章节提交后须经审核才发布；审核中的章节不能修改或删除，作品完结后不能再新增章节。</p>"
				+ "<p>三、每次征文每人限投一篇，提交后不能修改；作品评分为1到10分。</p>"
				+ "<p>正在进行的征文：" + (open.length() == 0 ? "暂无" : open) + "</p></body></html>";
		return Reply.file("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	// ---- original works ----

	/** The user's own work, or null. */
	private Work ownWork(User user, String id) {
		Work work = works.get(id);
		return work != null && user != null && work.userId.equals(user.id) ? work : null;
	}

	private static Chapter chapter(Work work, String id) {
		for (Chapter chapter : work.chapters) {
			if (chapter.id.equals(id)) {
				return chapter;
			}
		}
		return null;
	}

	private static int words(String text) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isWhitespace(text.charAt(i))) {
				count++;
			}
		}
		return count;
	}

	private static Map<String, Object> chapterRow(Work work, Chapter chapter) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", chapter.id);
		row.put("name", chapter.name);
		row.put("content", chapter.content);
		row.put("depict", "");
		row.put("contentEpubFile", "");
		row.put("wordCount", String.valueOf(words(chapter.content)));
		row.put("sort", String.valueOf(work.chapters.indexOf(chapter) + 1));
		row.put("addTime", chapter.addTime);
		row.put("okState", chapter.okState);
		row.put("failCause", chapter.failCause);
		return row;
	}

	/** userId: data.list of the user's works. */
	Reply getMyOriginalList(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		List<Object> list = new ArrayList<Object>();
		for (Work work : works.values()) {
			if (work.userId.equals(user.id)) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", work.id);
				row.put("title", work.title);
				row.put("summary", work.summary);
				row.put("headImgUrl", work.headImgUrl);
				row.put("tip", "0".equals(work.endState) ? "连载中" : "已完结");
				row.put("endState", work.endState);
				list.add(row);
			}
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("list", list);
		return Reply.ok(result);
	}

	/** userId, id: the work's chapters and its chapter and word counts. */
	Reply getMyOriginInfo(Request request) {
		Work work = ownWork(user(request), request.param("id"));
		if (work == null) {
			return Reply.fail("作品不存在");
		}
		List<Object> rows = new ArrayList<Object>();
		int wordCount = 0;
		for (Chapter chapter : work.chapters) {
			rows.add(chapterRow(work, chapter));
			wordCount += words(chapter.content);
		}
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("chapterCount", work.chapters.size());
		info.put("wordCount", wordCount);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("chapterList", rows);
		result.put("prodInfo", info);
		return Reply.ok(result);
	}

	/** userId, id: marks the work finished. */
	Reply endOriginal(Request request) {
		Work work = ownWork(user(request), request.param("id"));
		if (work == null) {
			return Reply.fail("作品不存在");
		}
		if (!"0".equals(work.endState)) {
			return Reply.fail("作品已完结");
		}
		work.endState = "1";
		return Reply.ok();
	}

	/** prodId, id: data.chapterInfo {name, content}. */
	Reply getChapterInfo(Request request) {
		Work work = works.get(request.param("prodId"));
		Chapter chapter = work == null ? null : chapter(work, request.param("id"));
		if (chapter == null) {
			return Reply.fail("章节不存在");
		}
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("name", chapter.name);
		info.put("content", chapter.content);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("chapterInfo", info);
		return Reply.ok(result);
	}

	/** userId, authorName, prodId, name, content, okState "1" draft / "2" send for review, id ("0" new): data = the chapter id. */
	Reply createOriginalChapter(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		Work work = ownWork(user, request.param("prodId"));
		if (work == null) {
			return Reply.fail("作品不存在");
		}
		String name = request.param("name").trim();
		String content = request.param("content").trim();
		String okState = request.param("okState");
		if (name.isEmpty()) {
			return Reply.fail("请输入标题！");
		}
		if (content.isEmpty()) {
			return Reply.fail("请输入内容！");
		}
		if (!"1".equals(okState) && !"2".equals(okState)) {
			return Reply.fail("章节状态不正确");
		}
		String id = request.param("id");
		Chapter chapter;
		if (id.isEmpty() || "0".equals(id)) {
			if (!"0".equals(work.endState)) {
				return Reply.fail("作品已完结，不能新增章节");
			}
			chapter = new Chapter();
			chapter.id = newId();
			chapter.addTime = now();
			work.chapters.add(chapter);
		} else {
			chapter = chapter(work, id);
			if (chapter == null) {
				return Reply.fail("章节不存在");
			}
			if ("2".equals(chapter.okState)) {
				return Reply.fail("章节审核中，不能修改");
			}
		}
		chapter.name = name;
		chapter.content = content;
		chapter.okState = okState;
		chapter.failCause = "";
		return Reply.ok(chapter.id);
	}

	/** id (the work), userId or "0": data = the chapter rows; others than the author see the published ones. */
	Reply getOriginalChapterList(Request request) {
		Work work = works.get(request.param("id"));
		if (work == null) {
			return Reply.fail("作品不存在");
		}
		boolean author = work.userId.equals(request.param("userId"));
		List<Object> rows = new ArrayList<Object>();
		for (Chapter chapter : work.chapters) {
			if (author || "3".equals(chapter.okState)) {
				rows.add(chapterRow(work, chapter));
			}
		}
		return Reply.ok(rows);
	}

	/** userId, prodId, id: a draft or rejected chapter goes to review. */
	Reply submitOriginalChapter(Request request) {
		Work work = ownWork(user(request), request.param("prodId"));
		Chapter chapter = work == null ? null : chapter(work, request.param("id"));
		if (chapter == null) {
			return Reply.fail("章节不存在");
		}
		if ("2".equals(chapter.okState)) {
			return Reply.fail("章节已在审核中");
		}
		if ("3".equals(chapter.okState)) {
			return Reply.fail("章节已发布");
		}
		chapter.okState = "2";
		chapter.failCause = "";
		return Reply.ok();
	}

	/** userId, prodId, id. */
	Reply deleteOriginalChapter(Request request) {
		Work work = ownWork(user(request), request.param("prodId"));
		Chapter chapter = work == null ? null : chapter(work, request.param("id"));
		if (chapter == null) {
			return Reply.fail("章节不存在");
		}
		if ("2".equals(chapter.okState)) {
			return Reply.fail("章节审核中，不能删除");
		}
		work.chapters.remove(chapter);
		return Reply.ok();
	}

	/** Multipart: type, file: stores the picture and answers its URL. */
	Reply fileUpload(Request request) {
		Request.Upload file = request.files.get("file");
		if (file == null || file.data.length == 0) {
			return Reply.fail("请选择图片");
		}
		byte[] bytes = file.data;
		String type;
		if (bytes.length > 3 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8) {
			type = "image/jpeg";
		} else if (bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
			type = "image/png";
		} else {
			return Reply.fail("图片格式不正确");
		}
		String path = "contribute/upload/" + (++uploads) + ("image/png".equals(type) ? ".png" : ".jpg");
		routes.add("/" + path, r -> Reply.file(type, bytes));
		return Reply.ok(HOST + path);
	}

	// ---- contests and entries ----

	/** The contests and entries by id (WodeApi lists the contests a user entered). */
	Map<String, Contest> contests() {
		return contests;
	}

	Map<String, Entry> entries() {
		return entries;
	}

	/** A submitted entry, or the viewer's own draft; else null. */
	private Entry visible(String id, String viewerId) {
		Entry entry = entries.get(id);
		if (entry == null || !("1".equals(entry.state) || entry.userId.equals(viewerId))) {
			return null;
		}
		return entry;
	}

	private Entry entryOf(String userId, String catId) {
		for (Entry entry : entries.values()) {
			if (entry.userId.equals(userId) && entry.catId.equals(catId)) {
				return entry;
			}
		}
		return null;
	}

	/** The submitted entries of a contest, newest first. */
	private List<Entry> submitted(String catId) {
		List<Entry> list = new ArrayList<Entry>();
		for (Entry entry : entries.values()) {
			if (entry.catId.equals(catId) && "1".equals(entry.state)) {
				list.add(entry);
			}
		}
		Collections.sort(list, new Comparator<Entry>() {
			@Override
			public int compare(Entry a, Entry b) {
				return b.addTime.compareTo(a.addTime);
			}
		});
		return list;
	}

	/** The average mark, "0" when nobody rated, one decimal when not whole. */
	private static String avgMark(Entry entry) {
		if (entry.marks.isEmpty()) {
			return "0";
		}
		int sum = 0;
		for (int mark : entry.marks.values()) {
			sum += mark;
		}
		double avg = Math.round(sum * 10.0 / entry.marks.size()) / 10.0;
		return avg == Math.floor(avg) ? String.valueOf((int) avg) : String.valueOf(avg);
	}

	private static String epubPath(Entry entry) {
		return "contribute/epub/sentence" + entry.id + ".epub";
	}

	/** A small EPUB of the entry's text, one paragraph a line (MallApi builds the zip). */
	private byte[] epub(Entry entry) throws IOException {
		JSONObject book = new JSONObject();
		book.put("id", "sentence" + entry.id);
		book.put("name", entry.name);
		book.put("authorName", nameOf(entry.userId));
		JSONObject chapter = new JSONObject();
		chapter.put("id", entry.id);
		chapter.put("name", entry.name);
		JSONArray text = new JSONArray();
		for (String paragraph : entry.content.split("\n")) {
			if (!paragraph.trim().isEmpty()) {
				text.add(paragraph.trim());
			}
		}
		chapter.put("text", text);
		return MallApi.epub(book, chapter);
	}

	/** userId, curPage, state "1" open / "2" closed: every such contest on page 1. */
	Reply sentenceCatList(Request request) {
		String userId = request.param("userId");
		List<Object> list = new ArrayList<Object>();
		for (Contest contest : contests.values()) {
			if (contest.state.equals(request.param("state"))) {
				Entry own = entryOf(userId, contest.id);
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", contest.id);
				row.put("name", contest.name);
				row.put("content", contest.content);
				row.put("state", contest.state);
				row.put("img", contest.img);
				row.put("tag", contest.tag);
				row.put("sentenceCount", String.valueOf(submitted(contest.id).size()));
				row.put("userParticle", own != null && "1".equals(own.state) ? "1" : "0");
				list.add(row);
			}
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("list", toInt(request.param("curPage"), 1) > 1 ? new ArrayList<Object>() : list);
		return Reply.ok(result);
	}

	/** catId, userId, curPage: the contest's submitted entries, 10 a page. */
	Reply sentenceProdList(Request request) {
		if (!contests.containsKey(request.param("catId"))) {
			return Reply.fail("征文不存在");
		}
		List<Object> rows = new ArrayList<Object>();
		for (Entry entry : submitted(request.param("catId"))) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", entry.id);
			row.put("name", entry.name);
			row.put("depict", entry.depict);
			row.put("headImgUrl", entry.headImgUrl);
			row.put("userName", nameOf(entry.userId));
			row.put("avgMark", avgMark(entry));
			rows.add(row);
		}
		return feed(rows, request);
	}

	/** userId, name, catId: data.prodInfo = the user's entry in this contest. */
	Reply getSentenceProd(Request request) {
		Entry entry = entryOf(request.param("userId"), request.param("catId"));
		if (entry == null) {
			return Reply.fail("还没有投稿");
		}
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("id", entry.id);
		info.put("name", entry.name);
		info.put("content", entry.content);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("prodInfo", info);
		return Reply.ok(result);
	}

	/**
	 * userId, catId, name, content, state "0" draft / "1" submit, and from the full form depict and
	 * headImgUrl: creates or updates the user's entry in an open contest; a submitted entry is locked.
	 */
	Reply submitSentenceProd(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		Contest contest = contests.get(request.param("catId"));
		if (contest == null) {
			return Reply.fail("征文不存在");
		}
		if (!"1".equals(contest.state)) {
			return Reply.fail("征文已结束");
		}
		String submit = request.param("state");
		if (!"0".equals(submit) && !"1".equals(submit)) {
			return Reply.fail("投稿状态不正确");
		}
		Entry entry = entryOf(user.id, contest.id);
		if (entry != null && "1".equals(entry.state)) {
			return Reply.fail("作品已投稿，不能修改");
		}
		String name = request.param("name").trim();
		String content = request.param("content").trim();
		String depict = request.params.containsKey("depict") ? request.param("depict").trim()
				: entry == null ? "" : entry.depict;
		String headImgUrl = request.params.containsKey("headImgUrl") ? request.param("headImgUrl").trim()
				: entry == null ? "" : entry.headImgUrl;
		if (name.isEmpty()) {
			return Reply.fail("请输入标题！");
		}
		if (depict.isEmpty()) {
			return Reply.fail("请输入简介！");
		}
		if (content.isEmpty()) {
			return Reply.fail("请输入内容！");
		}
		if (headImgUrl.isEmpty()) {
			return Reply.fail("请上传图片！");
		}
		if (entry == null) {
			entry = new Entry();
			entry.id = newId();
			entry.catId = contest.id;
			entry.userId = user.id;
			entry.grade = "";
			entry.pay = "0";
			addEntry(entry);
		}
		entry.name = name;
		entry.depict = depict;
		entry.content = content;
		entry.headImgUrl = headImgUrl;
		entry.state = submit;
		entry.addTime = now();
		return Reply.ok(entry.id);
	}

	/** prodId, userId or "0": data.prodInfo and data.comment (the first page). */
	Reply getSentenceProdDetail(Request request) {
		User viewer = user(request);
		Entry entry = visible(request.param("prodId"), viewer == null ? "" : viewer.id);
		if (entry == null) {
			return Reply.fail("作品不存在");
		}
		Integer own = viewer == null ? null : entry.marks.get(viewer.id);
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("name", entry.name);
		info.put("content", entry.content);
		info.put("userMark", own == null ? "0" : String.valueOf(own));
		info.put("headImgUrl", entry.headImgUrl);
		info.put("state", entry.state);
		info.put("grade", entry.grade);
		info.put("pay", entry.pay);
		info.put("avgMark", avgMark(entry));
		info.put("commentCount", String.valueOf(entry.marks.size()));
		info.put("contentEpubFile", "1".equals(entry.state) ? HOST + epubPath(entry) : "");
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("prodInfo", info);
		result.put("comment", comments.rows(entry.id, "0", viewer, 1));
		return Reply.ok(result);
	}

	// ---- comments ----

	/** id (the entry), userId or "0", curPage, pid ("0" or a comment): data.comment, 10 a page. */
	Reply commentList(Request request) {
		User viewer = user(request);
		if (visible(request.param("id"), viewer == null ? "" : viewer.id) == null) {
			return Reply.fail("作品不存在");
		}
		return comments.list(request);
	}

	/** prodId, userId, pid ("0" or the comment answered), content: data = the new comment id. */
	Reply sentenprodComment(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		Entry entry = visible(request.param("prodId"), user.id);
		if (entry == null || !"1".equals(entry.state)) {
			return Reply.fail("作品不存在");
		}
		String pid = comments.pid(request);
		if (!comments.canReply(entry.id, pid)) {
			return Reply.fail("评论不存在");
		}
		String content = request.param("content").trim();
		if (content.isEmpty()) {
			return Reply.fail("请输入评论内容");
		}
		return Reply.ok(comments.add(newId(), entry.id, user.id, pid, content, now()).id);
	}

	/** prodId, userId, mark 1–10: the user's mark replaces an earlier one. */
	Reply prodMark(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		Entry entry = visible(request.param("prodId"), user.id);
		if (entry == null || !"1".equals(entry.state)) {
			return Reply.fail("作品不存在");
		}
		int mark = toInt(request.param("mark"), 0);
		if (mark < 1 || mark > 10) {
			return Reply.fail("评分应在1到10分之间");
		}
		entry.marks.put(user.id, mark);
		return Reply.ok();
	}
}
