// The app's emoji set: "[名称]" typed in text, "#ddd#" sent to the server, one drawable each; kept in FinalDb for DynamicUtils.
package com.dalvatra.meiliwenhua.faceutils;

import com.wangli.FinalDb;
import com.dalvatra.meiliwenhua.R;

import java.util.ArrayList;
import java.util.List;

public class FaceConversionUtil {

	private static final String[] NAMES = { "[微笑]", "[大笑]", "[害羞]", "[得意]", "[流泪]", "[生气]", "[惊讶]", "[调皮]",
			"[可爱]", "[睡觉]", "[疑问]", "[再见]", "[鼓掌]", "[握手]", "[胜利]", "[爱心]", "[心碎]", "[玫瑰]", "[太阳]", "[月亮]" };

	private static final int[] FACES = { R.drawable.face_001, R.drawable.face_002, R.drawable.face_003,
			R.drawable.face_004, R.drawable.face_005, R.drawable.face_006, R.drawable.face_007, R.drawable.face_008,
			R.drawable.face_009, R.drawable.face_010, R.drawable.face_011, R.drawable.face_012, R.drawable.face_013,
			R.drawable.face_014, R.drawable.face_015, R.drawable.face_016, R.drawable.face_017, R.drawable.face_018,
			R.drawable.face_019, R.drawable.face_020 };

	private List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();

	/** Writes the set into the ChatEmoji table afresh: drawable ids change from one build to the next. */
	public FaceConversionUtil(FinalDb finalDb) {
		finalDb.deleteAll(ChatEmoji.class);
		for (int i = 0; i < NAMES.length; i++) {
			ChatEmoji emoji = new ChatEmoji();
			emoji.setCharacter(NAMES[i]);
			emoji.setFaceNote(String.format("#%03d#", i + 1));
			emoji.setFaceId(FACES[i]);
			finalDb.save(emoji);
			emojis.add(emoji);
		}
	}

	public List<ChatEmoji> getEmojis() {
		return emojis;
	}
}
