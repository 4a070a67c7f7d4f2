/*
 * One emoji: its drawable resource id, the code sent to the server and the text shown in the input
 * box. Android resource ids are fixed only for one build, so a stored faceId must not be carried
 * across builds.
 */
package com.dalvatra.meiliwenhua.faceutils;

// 一个表情，存入 FinalDb 供按编号或文字查找
public class ChatEmoji {

    private int id;
    private int faceId;                     //表情图片资源id
    private String faceNote;                //发给服务器的编号，如 #001#
    private String character;               //输入框中的文字，如 [微笑]

    public int getFaceId() {
        return faceId;
    }

    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    public String getFaceNote() {
        return faceNote;
    }

    public void setFaceNote(String faceNote) {
        this.faceNote = faceNote;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }
}
