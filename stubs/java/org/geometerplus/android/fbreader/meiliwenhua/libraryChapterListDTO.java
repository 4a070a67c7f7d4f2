// Replaces the app maker's org.geometerplus.android.fbreader.meiliwenhua.libraryChapterListDTO: one chapter of a
// book's chapter list, filled by Gson from the chapter-list answer (field names = JSON keys).
package org.geometerplus.android.fbreader.meiliwenhua;

import java.io.Serializable;

public class libraryChapterListDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String sort;
	private String contentEpubFile;
	private String state;
	private String feeState;
	private String needScore;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSort() {
		return sort;
	}

	public String getContentEpubFile() {
		return contentEpubFile;
	}

	public String getState() {
		return state;
	}

	public String getFeeState() {
		return feeState;
	}

	public String getNeedScore() {
		return needScore;
	}

	public void setNeedScore(String needScore) {
		this.needScore = needScore;
	}
}
