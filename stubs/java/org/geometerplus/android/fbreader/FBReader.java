// Replaces FBReader's org.geometerplus.android.fbreader.FBReader: a minimal EPUB reader that shows a chapter's text
// (container.xml -> OPF -> spine, tags stripped) with previous/next chapter buttons.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.geometerplus.android.fbreader.meiliwenhua.libraryChapterListDTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FBReader extends Activity {

	private static final String EXTRA_PATH = "epubPath";
	private static final String EXTRA_MODE = "mode";
	private static final String EXTRA_BOOK_ID = "bookId";
	private static final String EXTRA_BOOK_NAME = "bookName";
	private static final String EXTRA_USER_ID = "userId";
	private static final String EXTRA_CHAPTERS = "chapters";
	private static final String EXTRA_POSITION = "position";

	private String bookName;
	private ArrayList<libraryChapterListDTO> chapters;
	private int position;
	private File bookDir;

	private TextView titleView;
	private TextView textView;
	private ScrollView scrollView;
	private Button prevButton;
	private Button nextButton;
	private boolean loading;

	/** Starts the reader on the EPUB at epubPath; chapters and position drive previous/next. mode is kept, unused. */
	public static void openBook(Context context, String epubPath, int mode, String bookId, String bookName,
			String userId, List<libraryChapterListDTO> chapters, int position) {
		Intent intent = new Intent(context, FBReader.class);
		intent.putExtra(EXTRA_PATH, epubPath);
		intent.putExtra(EXTRA_MODE, mode);
		intent.putExtra(EXTRA_BOOK_ID, bookId);
		intent.putExtra(EXTRA_BOOK_NAME, bookName);
		intent.putExtra(EXTRA_USER_ID, userId);
		intent.putExtra(EXTRA_CHAPTERS, chapters == null ? new ArrayList<libraryChapterListDTO>()
				: new ArrayList<libraryChapterListDTO>(chapters));
		intent.putExtra(EXTRA_POSITION, position);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String path = intent.getStringExtra(EXTRA_PATH);
		bookName = intent.getStringExtra(EXTRA_BOOK_NAME);
		chapters = (ArrayList<libraryChapterListDTO>) intent.getSerializableExtra(EXTRA_CHAPTERS);
		if (chapters == null) {
			chapters = new ArrayList<libraryChapterListDTO>();
		}
		position = intent.getIntExtra(EXTRA_POSITION, 0);
		bookDir = path == null ? null : new File(path).getParentFile();

		float dp = getResources().getDisplayMetrics().density;
		int pad = (int) (12 * dp);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		titleView = new TextView(this);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(18);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setPadding(pad, pad, pad, pad);
		root.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		scrollView = new ScrollView(this);
		textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(16);
		textView.setLineSpacing(0, 1.3f);
		textView.setPadding(pad, 0, pad, pad);
		scrollView.addView(textView);
		root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		if (chapters.size() > 1) {
			LinearLayout bar = new LinearLayout(this);
			bar.setOrientation(LinearLayout.HORIZONTAL);
			prevButton = new Button(this);
			prevButton.setText("上一章");
			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goTo(position - 1);
				}
			});
			nextButton = new Button(this);
			nextButton.setText("下一章");
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goTo(position + 1);
				}
			});
			bar.addView(prevButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			bar.addView(nextButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		setContentView(root);
		show(path);
	}

	/** Shows the EPUB at path as the chapter at position. */
	private void show(String path) {
		String title = bookName == null ? "" : bookName;
		if (position >= 0 && position < chapters.size() && chapters.get(position).getName() != null) {
			title = title.length() > 0 ? title + "  " + chapters.get(position).getName() : chapters.get(position).getName();
		}
		titleView.setText(title);
		try {
			textView.setText(readEpub(new File(path)));
		} catch (Exception e) {
			e.printStackTrace();
			textView.setText("无法打开本章节");
		}
		scrollView.scrollTo(0, 0);
		updateButtons();
	}

	private void updateButtons() {
		if (prevButton != null) {
			prevButton.setEnabled(!loading && position > 0);
			nextButton.setEnabled(!loading && position < chapters.size() - 1);
		}
	}

	/** Opens chapter pos: its file if it is here, else downloads it; chapters not uploaded or not bought only get a message. */
	private void goTo(final int pos) {
		if (loading || pos < 0 || pos >= chapters.size() || bookDir == null) {
			return;
		}
		final libraryChapterListDTO chapter = chapters.get(pos);
		final File file = new File(bookDir, chapter.getSort() + ".epub");
		if (file.exists()) {
			position = pos;
			show(file.getPath());
			return;
		}
		if ("1".equals(chapter.getState())) {
			Toast.makeText(this, "抱歉书籍暂未上传,请等待", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("1".equals(chapter.getFeeState())) {
			Toast.makeText(this, "当前章节需要扣费" + chapter.getNeedScore() + "魅豆，请在章节列表中购买", Toast.LENGTH_SHORT).show();
			return;
		}
		loading = true;
		updateButtons();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = download(chapter.getContentEpubFile(), file, chapter.getSort());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading = false;
						if (isFinishing()) {
							return;
						}
						if (ok) {
							position = pos;
							show(file.getPath());
						} else {
							updateButtons();
							Toast.makeText(FBReader.this, "网络不给力", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	/** Fetches url into file (through a temporary file) and notes sort in sort.txt, as the chapter screens do. */
	private static boolean download(String url, File file, String sort) {
		File part = new File(file.getPath() + ".part");
		try {
			file.getParentFile().mkdirs();
			InputStream in = new URL(url).openConnection().getInputStream();
			try {
				OutputStream out = new FileOutputStream(part);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (!part.renameTo(file)) {
				return false;
			}
			OutputStream sortOut = new FileOutputStream(new File(file.getParentFile(), "sort.txt"));
			try {
				sortOut.write(String.valueOf(sort).getBytes("UTF-8"));
			} finally {
				sortOut.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			part.delete();
			return false;
		}
	}

	/** The text of every spine document of the EPUB, in spine order. */
	private static String readEpub(File epub) throws IOException {
		ZipFile zip = new ZipFile(epub);
		try {
			String container = readEntry(zip, "META-INF/container.xml");
			String opfPath = attr(firstTag(container, "rootfile"), "full-path");
			if (opfPath == null) {
				throw new IOException("no rootfile in container.xml");
			}
			String opf = readEntry(zip, opfPath);
			String base = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
			HashMap<String, String> hrefs = new HashMap<String, String>();
			Matcher items = Pattern.compile("<(?:\\w+:)?item\\b[^>]*>").matcher(opf);
			while (items.find()) {
				String id = attr(items.group(), "id");
				String href = attr(items.group(), "href");
				if (id != null && href != null) {
					hrefs.put(id, href);
				}
			}
			StringBuilder text = new StringBuilder();
			Matcher refs = Pattern.compile("<(?:\\w+:)?itemref\\b[^>]*>").matcher(opf);
			while (refs.find()) {
				String href = hrefs.get(attr(refs.group(), "idref"));
				if (href == null) {
					continue;
				}
				String xhtml = readEntry(zip, resolve(base, href));
				if (text.length() > 0) {
					text.append("\n\n");
				}
				text.append(htmlToText(xhtml));
			}
			return text.toString().trim();
		} finally {
			zip.close();
		}
	}

	private static String readEntry(ZipFile zip, String name) throws IOException {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			throw new IOException("missing " + name);
		}
		InputStream in = zip.getInputStream(entry);
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			copy(in, buf);
			return new String(buf.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static String firstTag(String xml, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "\\b[^>]*>").matcher(xml);
		return m.find() ? m.group() : "";
	}

	private static String attr(String tag, String name) {
		Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(tag);
		if (!m.find()) {
			return null;
		}
		return decodeEntities(m.group(2) != null ? m.group(2) : m.group(3));
	}

	/** href (relative to the OPF's folder, maybe %-encoded, maybe with #fragment) as a zip entry name. */
	private static String resolve(String base, String href) throws IOException {
		int hash = href.indexOf('#');
		if (hash >= 0) {
			href = href.substring(0, hash);
		}
		href = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
		List<String> parts = new ArrayList<String>();
		for (String part : (base + href).split("/")) {
			if (part.equals("..")) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else if (part.length() > 0 && !part.equals(".")) {
				parts.add(part);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(part);
		}
		return sb.toString();
	}

	/** The body text of an XHTML document: blocks become lines, tags dropped, entities decoded. */
	private static String htmlToText(String html) {
		String s = html.replaceAll("(?is)<head\\b.*?</head>", "").replaceAll("(?is)<(script|style)\\b.*?</\\1>", "")
				.replaceAll("(?s)<!--.*?-->", "");
		s = s.replaceAll("\\s+", " ");
		s = s.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</?(p|div|h[1-6]|li|tr|blockquote)\\b[^>]*>", "\n");
		// Image tags are removed along with every other tag, so a chapter's pictures and styling
		// never appear and the whole chapter scrolls as one plain text block, unlike FBReader,
		// which draws images and styled text on turned pages.
		s = decodeEntities(s.replaceAll("<[^>]*>", ""));
		StringBuilder out = new StringBuilder();
		for (String line : s.split("\n")) {
			line = line.trim();
			if (line.length() > 0) {
				if (out.length() > 0) {
					out.append("\n\n");
				}
				out.append(line);
			}
		}
		return out.toString();
	}

	private static String decodeEntities(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		Matcher m = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#")) {
				try {
					boolean hex = e.startsWith("#x") || e.startsWith("#X");
					r = new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10)));
				} catch (IllegalArgumentException ex) {
					r = m.group();
				}
			} else if (e.equals("amp")) {
				r = "&";
			} else if (e.equals("lt")) {
				r = "<";
			} else if (e.equals("gt")) {
				r = ">";
			} else if (e.equals("quot")) {
				r = "\"";
			} else if (e.equals("apos")) {
				r = "'";
			} else if (e.equals("nbsp")) {
				r = " ";
			} else {
				r = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
