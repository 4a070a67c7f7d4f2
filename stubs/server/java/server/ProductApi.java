package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What family B's product endpoints share (MallApi's books, HomeApi's news and videos, ContributeApi's
 * contest entries): the user lookups, paging by curPage, likes, and the comments with their replies.
 */
abstract class ProductApi {
	static final int PAGE = 10;

	final State state;

	ProductApi(State state) {
		this.state = state;
	}

	static class Comment {
		String id, prodId, userId, pid, content, addTime;
	}

	// ---- users, numbers, pages ----

	static int toInt(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	User user(Request request) {
		return state.usersById.get(request.param("userId"));
	}

	/** The user's nickname, else the user name; "" for no such user. */
	String nameOf(String userId) {
		User user = state.usersById.get(userId);
		if (user == null) {
			return "";
		}
		return user.nickname.isEmpty() ? user.userName : user.nickname;
	}

	/** Page curPage (from 1) of 10 rows. */
	static List<Object> curPage(List<?> rows, Request request) {
		return slice(rows, Math.max(1, toInt(request.param("curPage"), 1)));
	}

	/** Page number (from 1) of 10 rows. */
	private static List<Object> slice(List<?> rows, int number) {
		List<Object> part = new ArrayList<Object>();
		for (int i = (number - 1) * PAGE; i < rows.size() && i < number * PAGE; i++) {
			part.add(rows.get(i));
		}
		return part;
	}

	/** data.list = page curPage of the rows. */
	static Reply feed(List<?> rows, Request request) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("list", curPage(rows, request));
		return Reply.ok(result);
	}

	// ---- likes: "userId/id" ----

	static int likeCount(Set<String> likes, String id) {
		int count = 0;
		for (String like : likes) {
			if (like.endsWith("/" + id)) {
				count++;
			}
		}
		return count;
	}

	static String liked(Set<String> likes, User viewer, String id) {
		return viewer != null && likes.contains(viewer.id + "/" + id) ? "1" : "0";
	}

	/** mark "1" like / "0" unlike: data.praiseCount. */
	static Reply praise(Set<String> likes, User user, String id, Request request) {
		String key = user.id + "/" + id;
		if ("1".equals(request.param("mark"))) {
			if (!likes.add(key)) {
				return Reply.fail("您已经赞过了");
			}
		} else if (!likes.remove(key)) {
			return Reply.fail("您还没有赞过");
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("praiseCount", likeCount(likes, id));
		return Reply.ok(result);
	}

	// ---- comments ----

	/** One product family's comments and replies (pid "0" or the comment answered) and their likes. */
	class Comments {
		final Map<String, Comment> byId = new LinkedHashMap<String, Comment>();
		private final Set<String> likes = new HashSet<String>();

		/** The seeded comments, with the users who liked each when given. */
		void seed(JSONArray items) {
			for (Object o : items) {
				JSONObject item = (JSONObject) o;
				Comment comment = add(item.getString("id"), item.getString("prodId"), item.getString("userId"),
						item.getString("pid"), item.getString("content"), item.getString("addTime"));
				JSONArray users = item.getJSONArray("likes");
				for (Object userId : users == null ? new JSONArray() : users) {
					likes.add(userId + "/" + comment.id);
				}
			}
		}

		Comment add(String id, String prodId, String userId, String pid, String content, String addTime) {
			Comment comment = new Comment();
			comment.id = id;
			comment.prodId = prodId;
			comment.userId = userId;
			comment.pid = pid;
			comment.content = content;
			comment.addTime = addTime;
			byId.put(comment.id, comment);
			return comment;
		}

		/** Comments on a product under pid, newest first. */
		List<Comment> children(String prodId, String pid) {
			List<Comment> list = new ArrayList<Comment>();
			for (Comment comment : byId.values()) {
				if (comment.prodId.equals(prodId) && comment.pid.equals(pid)) {
					list.add(comment);
				}
			}
			Collections.reverse(list);
			return list;
		}

		/** A product's comments and replies. */
		int count(String prodId) {
			int count = 0;
			for (Comment comment : byId.values()) {
				if (comment.prodId.equals(prodId)) {
					count++;
				}
			}
			return count;
		}

		/** The pid asked, "0" when none. */
		String pid(Request request) {
			return request.param("pid").isEmpty() ? "0" : request.param("pid");
		}

		/** True when pid is "0" or a comment on this product. */
		boolean canReply(String prodId, String pid) {
			Comment parent = byId.get(pid);
			return "0".equals(pid) || (parent != null && parent.prodId.equals(prodId));
		}

		private Map<String, Object> row(Comment comment, User viewer, boolean withReplies) {
			User author = state.usersById.get(comment.userId);
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", comment.id);
			row.put("userId", comment.userId);
			row.put("userName", nameOf(comment.userId));
			row.put("headImgUrl", author == null ? "" : author.headImgUrl);
			row.put("vipType", author == null ? "0" : author.vipType);
			row.put("content", comment.content);
			row.put("addTime", comment.addTime);
			row.put("goodNum", String.valueOf(likeCount(likes, comment.id)));
			List<Comment> replies = children(comment.prodId, comment.id);
			row.put("replayCount", String.valueOf(replies.size()));
			row.put("isZan", liked(likes, viewer, comment.id));
			row.put("prodId", comment.prodId);
			List<Object> replyRows = new ArrayList<Object>();
			if (withReplies) {
				for (Comment reply : replies) {
					replyRows.add(row(reply, viewer, false));
				}
			}
			row.put("replyList", replyRows);
			return row;
		}

		/** Page (from 1) of 10 comments under pid, each with its replies. */
		List<Object> rows(String prodId, String pid, User viewer, int page) {
			List<Object> rows = new ArrayList<Object>();
			for (Object comment : slice(children(prodId, pid), page)) {
				rows.add(row((Comment) comment, viewer, true));
			}
			return rows;
		}

		/** id (product), userId, curPage, pid: data.comment, 10 a page. */
		Reply list(Request request) {
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("comment", rows(request.param("id"), pid(request), user(request),
					Math.max(1, toInt(request.param("curPage"), 1))));
			return Reply.ok(result);
		}

		/** commentId, userId, mark "1" like / "0" unlike: data.praiseCount. */
		Reply praise(Request request) {
			User user = user(request);
			if (user == null) {
				return Reply.fail("请先登录");
			}
			Comment comment = byId.get(request.param("commentId"));
			if (comment == null) {
				return Reply.fail("评论不存在");
			}
			return ProductApi.praise(likes, user, comment.id, request);
		}
	}
}
