// Lays a chapter's text out in pages that fit the screen at the font size and draws the current page; positions are byte offsets of text.getBytes().
package com.dalvatra.meiliwenhua.textreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Pages are laid out lazily: showbook, setFontSize and setBeginPos only reset state, and onDraw
 * builds mLines the next time it finds them empty. prePage and nextPage lay out the neighbouring
 * page at once.
 */
public class BookPageFactory {

	public static String articleid = "";
	public static String zjid = "";

	private int mWidth;
	private int mHeight;
	private int marginWidth;
	private int marginHeight;
	/**
	 * Text size of the bottom info line (progress and file name). Two of these heights are kept
	 * out of mVisibleHeight.
	 */
	private int mInfoSize;
	private float mVisibleWidth;
	private float mVisibleHeight;
	/**
	 * This starting size is applied by the constructor through setFontSize, which also derives
	 * mLineSpace and mLineCount from it.
	 */
	private int mFontSize = 26;
	private int mLineSpace;
	private int mLineCount;

	private Paint mPaint;
	private Paint mInfoPaint;
	private Bitmap mBgBitmap;
	private int mBackColor = 0xfff5ecd7;
	private String mFileName = "";

	private String mText = "";
	// byte offset in text.getBytes() of each char index (length + 1 entries)
	private int[] mByteAt = { 0 };
	// current page = chars [mBegin, mEnd)
	private int mBegin = 0;
	private int mEnd = 0;
	/**
	 * Lines of the current page. An empty vector with non-empty text makes onDraw lay the page out
	 * again.
	 */
	private Vector<String> mLines = new Vector<String>();
	private boolean mIsfirstPage = true;
	private boolean mIslastPage = false;

	public BookPageFactory(int w, int h) {
		mWidth = w;
		mHeight = h;
		// Example: w = 720 gives marginWidth = max(10, 24) = 24 and mInfoSize = 24.
		marginWidth = Math.max(10, w / 30);
		marginHeight = Math.max(10, h / 40);
		mInfoSize = Math.max(12, w / 30);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setColor(0xff2b2b2b);
		mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mInfoPaint.setTextSize(mInfoSize);
		mInfoPaint.setColor(0xff7a6a58);
		mVisibleWidth = mWidth - marginWidth * 2;
		// Example: h = 1280 with marginHeight 32 and mInfoSize 24 gives 1280 - 64 - 48 = 1168
		// pixels for text lines.
		mVisibleHeight = mHeight - marginHeight * 2 - mInfoSize * 2;
		// Must run after mVisibleHeight is set, because mLineCount is derived from it.
		setFontSize(mFontSize);
	}

	public void setBgBitmap(Bitmap bg) {
		mBgBitmap = bg;
	}

	public void changBackGround(int color) {
		mBgBitmap = null;
		mBackColor = color;
	}

	public void setFileName(String fileName) {
		mFileName = fileName == null ? "" : fileName;
	}

	public void showbook(String text) {
		mText = text == null ? "" : text;
		int n = mText.length();
		mByteAt = new int[n + 1];
		int bytes = 0;
		int i = 0;
		while (i < n) {
			// A surrogate pair is measured as one code point. In UTF-8, "a中" gives mByteAt {0, 1,
			// 4}.
			int len = Character.charCount(mText.codePointAt(i));
			if (i + len > n) {
				len = n - i;
			}
			int b = mText.substring(i, i + len).getBytes().length;
			mByteAt[i] = bytes;
			// The low surrogate gets the offset after the pair, so charAt never maps a byte offset
			// to the middle of a pair.
			for (int k = 1; k < len; k++) {
				mByteAt[i + k] = bytes + b;
			}
			bytes += b;
			i += len;
		}
		// Total byte length of the text; getCurProgress divides by it.
		mByteAt[n] = bytes;
		mBegin = 0;
		mEnd = 0;
		mLines.clear();
		mIsfirstPage = true;
		mIslastPage = false;
	}

	public void setFontSize(int size) {
		if (size <= 0) {
			return;
		}
		mFontSize = size;
		mPaint.setTextSize(size);
		// Example: size 26 gives line space 8 and mLineCount = (int) (1168 / 34) = 34.
		mLineSpace = Math.max(2, size / 3);
		mLineCount = Math.max(1, (int) (mVisibleHeight / (mFontSize + mLineSpace)));
		mLines.clear();
	}

	public int getFontSize() {
		return mFontSize;
	}

	public void setBeginPos(int pos) {
		// pos is a byte offset, such as one returned by getCurPostionBeg, and is turned into a
		// char index.
		mBegin = charAt(pos);
		mEnd = mBegin;
		mLines.clear();
	}

	public int getCurPostionBeg() {
		return mByteAt[mBegin];
	}

	public int getCurPostion() {
		return mByteAt[mEnd];
	}

	public float getCurProgress() {
		int total = mByteAt[mText.length()];
		if (total == 0) {
			return 0;
		}
		// Progress is measured at the page end. mEnd at byte 500 of 2000 gives 25.0.
		return mByteAt[mEnd] * 100f / total;
	}

	public boolean isfirstPage() {
		return mIsfirstPage;
	}

	public boolean islastPage() {
		return mIslastPage;
	}

	public void prePage() throws IOException {
		// On the first page only the flag is set; the page stays as it is.
		if (mBegin <= 0) {
			mBegin = 0;
			mIsfirstPage = true;
			return;
		}
		mIsfirstPage = false;
		mIslastPage = false;
		mEnd = mBegin;
		// The previous page is the one that ends where this page began.
		mLines = pageUp();
	}

	public void nextPage() throws IOException {
		if (mEnd >= mText.length()) {
			mIslastPage = true;
			return;
		}
		mIslastPage = false;
		mIsfirstPage = false;
		mBegin = mEnd;
		mLines = pageDown();
	}

	public void onDraw(Canvas c) {
		if (mLines.size() == 0 && mText.length() > 0) {
			// A begin at or past the end of the text, for example from setBeginPos with a large
			// offset, shows the last full page laid out backwards from the end.
			if (mBegin >= mText.length()) {
				mEnd = mText.length();
				mBegin = mEnd;
				mLines = pageUp();
			} else {
				mLines = pageDown();
			}
		}
		if (mBgBitmap != null) {
			c.drawBitmap(mBgBitmap, null, new Rect(0, 0, mWidth, mHeight), null);
		} else {
			c.drawColor(mBackColor);
		}
		int y = marginHeight;
		for (String line : mLines) {
			// drawText takes a baseline, so y moves down by the font size before each line and by
			// the line space after it.
			y += mFontSize;
			c.drawText(line, marginWidth, y, mPaint);
			y += mLineSpace;
		}
		int infoY = mHeight - marginHeight;
		String percent = new DecimalFormat("#0.0").format(getCurProgress()) + "%";
		float percentWidth = mInfoPaint.measureText(percent);
		c.drawText(percent, mWidth - marginWidth - percentWidth, infoY, mInfoPaint);
		if (mFileName.length() > 0) {
			// The file name is cut to the width left after the percentage and a gap of one info
			// size.
			int count = mInfoPaint.breakText(mFileName, true, mVisibleWidth - percentWidth - mInfoSize, null);
			c.drawText(mFileName.substring(0, count), marginWidth, infoY, mInfoPaint);
		}
	}

	// char index of a byte offset (the char that holds it)
	private int charAt(int bytePos) {
		int n = mText.length();
		if (bytePos <= 0) {
			return 0;
		}
		if (bytePos >= mByteAt[n]) {
			return n;
		}
		int lo = 0, hi = n;
		while (lo < hi) {
			// Rounding mid up lets lo = mid always move, so the loop ends. It finds the last index
			// with mByteAt <= bytePos. In "a中", byte 2 maps to index 1.
			int mid = (lo + hi + 1) / 2;
			if (mByteAt[mid] <= bytePos) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		return lo;
	}

	// end of the line that starts at start within the paragraph part [start, paraEnd)
	private int lineEnd(int start, int paraEnd) {
		int count = mPaint.breakText(mText, start, paraEnd, true, mVisibleWidth, null);
		// At least one char goes on each line, even when one glyph is wider than the line, so
		// layout always advances.
		if (count <= 0) {
			count = 1;
		}
		int end = Math.min(paraEnd, start + count);
		// A surrogate pair split by breakText is kept whole on this line.
		if (end < paraEnd && Character.isHighSurrogate(mText.charAt(end - 1))) {
			end++;
		}
		return end;
	}

	private String line(int start, int end) {
		// Drops the '\r' of "\r\n" line ends.
		return mText.substring(start, end).replace("\r", "");
	}

	// lines of the page starting at mBegin; sets mEnd
	private Vector<String> pageDown() {
		Vector<String> lines = new Vector<String>();
		int n = mText.length();
		int pos = mBegin;
		while (lines.size() < mLineCount && pos < n) {
			int paraEnd = mText.indexOf('\n', pos);
			if (paraEnd < 0) {
				paraEnd = n;
			}
			if (pos == paraEnd) {
				// An empty paragraph takes one blank line.
				lines.add("");
			} else {
				while (lines.size() < mLineCount && pos < paraEnd) {
					int end = lineEnd(pos, paraEnd);
					lines.add(line(pos, end));
					pos = end;
				}
				if (pos < paraEnd) {
					// The page filled up in the middle of a paragraph, so mEnd stays inside it and
					// the next page continues it.
					break;
				}
			}
			pos = paraEnd < n ? paraEnd + 1 : n;
		}
		mEnd = pos;
		return lines;
	}

	// lines of the page ending at mEnd; sets mBegin
	private Vector<String> pageUp() {
		Vector<String> lines = new Vector<String>();
		int pos = mEnd;
		while (lines.size() < mLineCount && pos > 0) {
			// A '\n' just before pos ends the previous paragraph. Otherwise pos lies inside a
			// paragraph cut at a page end.
			int paraEnd = mText.charAt(pos - 1) == '\n' ? pos - 1 : pos;
			int paraStart = paraEnd > 0 ? mText.lastIndexOf('\n', paraEnd - 1) + 1 : 0;
			Vector<Integer> starts = new Vector<Integer>();
			Vector<String> paraLines = new Vector<String>();
			if (paraStart == paraEnd) {
				starts.add(paraStart);
				paraLines.add("");
			} else {
				// The whole paragraph is laid out from its start, so its line breaks match what
				// pageDown produced.
				int p = paraStart;
				while (p < paraEnd) {
					int end = lineEnd(p, paraEnd);
					starts.add(p);
					paraLines.add(line(p, end));
					p = end;
				}
			}
			// Lines are taken from the paragraph's end backwards until the page is full. mBegin
			// becomes the start of the last one taken.
			for (int i = paraLines.size() - 1; i >= 0 && lines.size() < mLineCount; i--) {
				lines.add(0, paraLines.get(i));
				pos = starts.get(i);
			}
		}
		mBegin = pos;
		return lines;
	}
}
