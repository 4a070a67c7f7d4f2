/*
 * Converts emoji markup in text both ways by looking up ChatEmoji rows in the shared FinalDb:
 * replaceFace turns bracketed text into its face note, and replaceContent turns three-digit #NNN#
 * notes into img tags carrying the face id. Each method first collects every match, then queries
 * once per match and rewrites the string, leaving text with no matching row unchanged.
 */
package com.dalvatra.meiliwenhua.util;

import android.content.Context;

import com.wangli.FinalDb;
import com.dalvatra.meiliwenhua.faceutils.ChatEmoji;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicUtils{

	private Context context;
	private FinalDb finalDb;

	public  DynamicUtils(Context context) {
		this.context = context;
		finalDb = AppApplication.instance.getFinalDb();
	}
	
	/** 将#001#格式的表情编号改成对应的表情图片标签*/
	public String replaceContent(String content){
		// Only exactly three digits between # signs match, so "#12#" and "#1234#" are left alone.
		String pattern1 = "\\#(\\d\\d\\d)\\#";
		ArrayList<String> strList = new ArrayList<String>();
		Pattern p = Pattern.compile(pattern1);
		Matcher m = p.matcher(content);
		while (m.find()) {
			
			strList.add("#"+m.group(1)+"#");
		}
		for(int i = 0;i < strList.size();i++){
			List<ChatEmoji> emojis = finalDb.findAllByWhere(ChatEmoji.class, "faceNote='"+strList.get(i)+"'");
			// 没有对应表情的编号保持原样
			if(emojis == null || emojis.isEmpty()){
				continue;
			}
			ChatEmoji emoji = emojis.get(0);
			// replaceAll swaps every occurrence, so a note repeated twice is fully replaced on its
			// first pass.
			content = content.replaceAll(strList.get(i), "<img src=\""+emoji.getFaceId()+"\" />");
		}
		return content;
	}
	
	/** 将[表情]文字改成对应的表情编号*/
	public String replaceFace(String content){
		String pattern1 = "\\[[^\\]]+\\]";
		ArrayList<String> strList = new ArrayList<String>();
		Pattern p = Pattern.compile(pattern1);
		Matcher m = p.matcher(content);
		while (m.find()) {
			strList.add(m.group());
		}
		for(int i = 0;i < strList.size();i++){
			// 转义单引号，避免拼接的查询条件被破坏
			List<ChatEmoji> emojis = finalDb.findAllByWhere(ChatEmoji.class, "character='"+strList.get(i).replace("'", "''")+"'");
			// 不是表情的方括号文字保持原样
			if(emojis == null || emojis.isEmpty()){
				continue;
			}
			ChatEmoji emoji = emojis.get(0);
			content = content.replace(strList.get(i), emoji.getFaceNote());
		}
		return content;
	}
}
