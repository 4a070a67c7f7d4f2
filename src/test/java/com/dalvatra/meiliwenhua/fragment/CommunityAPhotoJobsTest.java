/*
 * Runs family A's albums and photos under Robolectric: listing and creating albums, uploading to
 * 漫画迷's album 旅行, choosing local pictures, and using photos. Pictures stands in for the media
 * store, serving the files a test puts in FILES to the image chooser once the test registers it.
 * sdCard reports external storage as mounted before each test. travelAlbum reads the id of user
 * "2"'s first album, and travelPhotos logs in as 漫画迷 and opens her photo viewer on that album.
 * Tests compare screens with the server's albumsOf and photosIn rows, and with the local FinalDb.
 */
package com.dalvatra.meiliwenhua.fragment;

import static com.dalvatra.meiliwenhua.Screens.nextIntent;
import static com.dalvatra.meiliwenhua.Screens.picture;
import static com.dalvatra.meiliwenhua.Screens.tapAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.FenXiangActivity;
import com.dalvatra.meiliwenhua.activity.LogIn;
import com.dalvatra.meiliwenhua.activity.PhotoCommentActivity;
import com.dalvatra.meiliwenhua.activity.PhotosDetailActivity;
import com.dalvatra.meiliwenhua.activity.SheQuHomeActivity;
import com.dalvatra.meiliwenhua.activity.SheQuWDXCXinJianXiangCe;
import com.dalvatra.meiliwenhua.activity.SheQuWoDeZhaoPianInfo;
import com.dalvatra.meiliwenhua.activity.WDZPShangChuanTuPian;
import com.dalvatra.meiliwenhua.entity.AlbumInfo;
import com.dalvatra.meiliwenhua.entity.PhotoInfo;
import com.dalvatra.meiliwenhua.imagechoose.ImageChooser;
import com.dalvatra.meiliwenhua.imagechoose.ImageItem;
import com.dalvatra.meiliwenhua.imagechoose.ImagePreview;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.widget.ViewFlow;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.ServerRule;

/** Family A's albums and photos: list and create albums, upload to one, pick local pictures, browse and use photos. */
@RunWith(RobolectricTestRunner.class)
public class CommunityAPhotoJobsTest extends CommunityA {
	/**
	 * One server for the whole class, shared by all its tests.
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/** The phone's picture library as the media store serves it: one folder of real files. */
	public static class Pictures extends ContentProvider {
		/**
		 * A static list, so the test can fill it before Robolectric creates the provider and
		 * queries it.
		 */
		static final List<File> FILES = new ArrayList<File>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Columns follow the caller's projection, so any projection works.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Thumbnail queries always get an empty cursor.
			if (uri.getPath().contains("thumbnails")) {
				return cursor;
			}
			for (int i = 0; i < FILES.size(); i++) {
				Object[] row = new Object[projection.length];
				for (int c = 0; c < projection.length; c++) {
					String column = projection[c];
					// _ID is the 1-based position, and every file is in bucket "7" named "Camera".
					// Any other column gets the file's absolute path. With three files, the second
					// row has _ID "2".
					row[c] = MediaStore.Images.Media._ID.equals(column) ? String.valueOf(i + 1)
							: MediaStore.Images.Media.BUCKET_ID.equals(column) ? "7"
							: MediaStore.Images.Media.BUCKET_DISPLAY_NAME.equals(column) ? "Camera"
							: FILES.get(i).getAbsolutePath();
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The provider is read-only: getType and insert return null, and delete and update
			// change nothing and return 0.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static String travelAlbum() throws Exception {
		// User "2"'s first album, which other tests read as 旅行.
		return albumsOf("2").getJSONObject(0).getString("albumid");
	}

	/** My albums tab, once its grid shows `count` albums. */
	private static GridView myAlbums(SheQuHomeActivity home) {
		tap(home, R.id.wodexiangce);
		GridView grid = (GridView) home.findViewById(R.id.lv_wodexiangce);
		// The adapter is null until the first load, so that is checked before counting.
		Await.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		return grid;
	}

	/** 漫画迷's photo viewer on the album 旅行. */
	private SheQuWoDeZhaoPianInfo travelPhotos(int count) throws Exception {
		LogIn.as("13800000002", "abc12345");
		SheQuHomeActivity home = openCommunity();
		row(myAlbums(home), 0).performClick();
		SheQuWoDeZhaoPianInfo viewer = next(home, SheQuWoDeZhaoPianInfo.class);
		Await.answered(); // the screen loads its photos twice (initViews and onResume)
		// The viewer opens on photo 1 of `count`.
		assertEquals("旅行（1/" + count + "）", text(viewer, R.id.xcxp_num));
		return viewer;
	}

	@Test
	public void listMyAlbumsFromMyPage() throws Exception {
		LogIn.as("13800000002", "abc12345");
		SheQuHomeActivity home = openCommunity();
		tap(home, R.id.gerenzhuye);
		// The personal page counts 漫画迷's one album before the grid is opened.
		Await.until(() -> "(1)".equals(text(home, R.id.xiangceNum)));
		tap(home, R.id.wdxc);
		GridView grid = (GridView) home.findViewById(R.id.lv_wodexiangce);
		Await.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		View album = row(grid, 0);
		assertEquals("旅行", text(album, R.id.name));
		// The album tile's count is the server's photo count for that album.
		assertEquals("(" + photosIn("2", travelAlbum()).size() + ")", text(album, R.id.num));
		// The albums are also kept in the local FinalDb.
		List<AlbumInfo> kept = AppApplication.instance.getFinalDb().findAll(AlbumInfo.class);
		assertEquals("旅行", kept.get(0).getAlbumname());
	}

	@Test
	public void createAnAlbumButNotANamelessOrATwinOne() throws Exception {
		ReflectionHelpers.setStaticField(SheQuWoDeXiangCe.class, "instance", null); // a fresh app start: no albums shown yet
		LogIn.as("13800000001", "123456");
		SheQuHomeActivity home = openCommunity();
		tap(home, R.id.wodexiangce);
		tap(home, R.id.title_paizhao);
		WDZPShangChuanTuPian upload = next(home, WDZPShangChuanTuPian.class);
		tap(upload, R.id.rl_shangchuantouxiang);
		ListView albums = (ListView) latestDialog().findViewById(R.id.lv_gallary);
		// The create entry is always the last row of the album dialog.
		int last = albums.getAdapter().getCount() - 1;
		assertEquals("相册新建", text(row(albums, last), R.id.tv_name));
		albums.performItemClick(row(albums, last), last, last);
		Intent create = nextIntent(upload, SheQuWDXCXinJianXiangCe.class);

		// nextIntent only captures the intent, so the naming screen is started from it here.
		SheQuWDXCXinJianXiangCe naming = start(SheQuWDXCXinJianXiangCe.class, create);
		// An empty name is refused with "相册名称不能为空".
		tapAndWaitForToast(naming, R.id.title_ok, "相册名称不能为空");
		// A name with an inner space is accepted and stored as typed.
		type(naming, R.id.xiangcemingzi, "毕业 照");
		tapAndWaitForToast(naming, R.id.title_ok, "添加成功");
		assertTrue(naming.isFinishing());
		// The naming screen finishes with result code 100. Passing its result intent back makes
		// the upload screen select the new album.
		assertEquals(100, shadowOf(naming).getResultCode());
		shadowOf(upload).receiveResult(create, 100, shadowOf(naming).getResultIntent());
		assertEquals("毕业 照", text(upload, R.id.tv_gallaryName));
		tap(upload, R.id.rl_shangchuantouxiang);
		// Two rows: the new album plus the create entry.
		assertEquals(2, ((ListView) latestDialog().findViewById(R.id.lv_gallary)).getAdapter().getCount());
		JSONObject album = albumsOf("1").getJSONObject(0);
		assertEquals("毕业 照", album.getString("albumname"));
		// A new album starts with picnum "0".
		assertEquals("0", album.getString("picnum"));

		SheQuWDXCXinJianXiangCe twin = start(SheQuWDXCXinJianXiangCe.class, create);
		type(twin, R.id.xiangcemingzi, "毕业 照");
		// Reusing the same name is refused with "相册已存在", and the server still has one album.
		tapAndWaitForToast(twin, R.id.title_ok, "相册已存在");
		assertEquals(1, albumsOf("1").size());
	}

	@Test
	public void uploadTwoPhotosToAnAlbum() throws Exception {
		// Counts photos before the upload, so the check works whatever the album already holds.
		int before = photosIn("2", travelAlbum()).size();
		LogIn.as("13800000002", "abc12345");
		SheQuHomeActivity home = openCommunity();
		myAlbums(home);
		tap(home, R.id.title_paizhao);
		WDZPShangChuanTuPian upload = next(home, WDZPShangChuanTuPian.class);
		assertEquals("旅行", text(upload, R.id.tv_gallaryName));
		// Uploading with no pictures chosen gives "你没有选择图片!".
		tapAndWaitForToast(upload, R.id.tv_upload, "你没有选择图片!");

		tap(upload, R.id.btn_touxiang);
		Intent pick = nextIntent(upload, ImageChooser.class);
		choose(picture("hill.png", 0x448822), picture("sea.png", 0x2244aa));
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, null);
		LinearLayout thumbs = (LinearLayout) upload.findViewById(R.id.chuantupiananniu);
		assertEquals(2, thumbs.getChildCount());
		// After "上传成功" the thumbnails and the local ImageItem rows are cleared, and the server
		// gains two photos and updates picnum.
		tapAndWaitForToast(upload, R.id.tv_upload, "上传成功");

		assertEquals(0, thumbs.getChildCount());
		assertTrue(AppApplication.instance.getFinalDb().findAll(ImageItem.class).isEmpty());
		assertEquals(before + 2, photosIn("2", travelAlbum()).size());
		assertEquals(String.valueOf(before + 2), albumsOf("2").getJSONObject(0).getString("picnum"));
	}

	@Test
	public void pickPreviewAndRemoveLocalPictures() throws Exception {
		Pictures.FILES.clear();
		Pictures.FILES.add(picture("p1.png", 0xaa2222));
		Pictures.FILES.add(picture("p2.png", 0x22aa22));
		Pictures.FILES.add(picture("p3.png", 0x2222aa));
		// Registering under MediaStore.AUTHORITY sends the chooser's media queries to Pictures.
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
		LogIn.as("13800000001", "123456");
		SheQuHomeActivity home = openCommunity();
		tap(home, R.id.fabudongtai);
		tap(home, R.id.btn_touxiang);
		Intent pick = nextIntent(home, ImageChooser.class);
		ImageChooser chooser = start(ImageChooser.class, pick);
		GridView grid = (GridView) chooser.findViewById(R.id.imageGrid);
		assertEquals(4, grid.getAdapter().getCount()); // the camera tile and three pictures
		for (int i = 1; i <= 2; i++) {
			// Positions 1 and 2 are the first two pictures; position 0 is the camera tile.
			grid.performItemClick(row(grid, i), i, i);
		}
		// Resets the toast record, so the check below sees only the toast from the third click.
		ShadowToast.reset();
		grid.performItemClick(row(grid, 3), 3, 3);
		// A third pick is refused, and the count stays at 2.
		assertEquals("选择图片最多不超过2张", ShadowToast.getTextOfLatestToast());
		assertEquals("预览(2)", text(chooser, R.id.previewTxt));

		tap(chooser, R.id.previewTxt);
		ImagePreview preview = next(chooser, ImagePreview.class);
		assertEquals(2, ((ViewFlow) preview.findViewById(R.id.viewFlow)).getAdapter().getCount());
		tap(chooser, R.id.tv_complete);
		assertTrue(chooser.isFinishing());
		// The chooser's own result code goes back to the home screen, which shows one thumbnail
		// per chosen picture.
		shadowOf(home).receiveResult(pick, shadowOf(chooser).getResultCode(), null);
		LinearLayout thumbs = (LinearLayout) home.findViewById(R.id.chuantupiananniu);
		assertEquals(2, thumbs.getChildCount());

		thumbs.getChildAt(0).performClick();
		Intent look = nextIntent(home, PhotosDetailActivity.class);
		PhotosDetailActivity detail = start(PhotosDetailActivity.class, look);
		LinearLayout dots = (LinearLayout) detail.findViewById(R.id.ll_head_circle);
		assertEquals(2, dots.getChildCount());
		tap(detail, R.id.title_paizhao);
		// Confirming a delete removes one dot and one local ImageItem row.
		latestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals(1, dots.getChildCount());
		assertEquals(1, AppApplication.instance.getFinalDb().findAll(ImageItem.class).size());
		tap(detail, R.id.title_paizhao);
		latestDialog().findViewById(R.id.btn_ok).performClick();
		// Deleting the last picture closes the screen and empties the local rows.
		assertTrue(detail.isFinishing()); // nothing left to look at
		assertTrue(AppApplication.instance.getFinalDb().findAll(ImageItem.class).isEmpty());
		shadowOf(home).receiveResult(look, shadowOf(detail).getResultCode(), null);
		// Given the detail screen's result, the home screen drops every thumbnail.
		assertEquals(0, thumbs.getChildCount());
	}

	@Test
	public void browseLikeCommentAndDeleteMyPhotos() throws Exception {
		// Uploads lake.png, which becomes the last photo of 旅行, at index count - 1.
		upload("2", travelAlbum(), picture("lake.png", 0x2288cc));
		int count = photosIn("2", travelAlbum()).size();
		SheQuWoDeZhaoPianInfo viewer = travelPhotos(count);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.flipper);
		// Pages to the last photo, so the title reads count/count.
		pager.setCurrentItem(count - 1);
		Await.idleFor(100);
		assertEquals("旅行（" + count + "/" + count + "）", text(viewer, R.id.xcxp_num));
		assertEquals("0", text(viewer, R.id.ding_num));

		tap(viewer, R.id.ding);
		Await.until(() -> "1".equals(text(viewer, R.id.ding_num)));
		// The server row at index count - 1 is lake.png, now with one like.
		JSONObject lake = photosIn("2", travelAlbum()).getJSONObject(count - 1);
		assertEquals("1", lake.getString("zannum"));

		tap(viewer, R.id.pinglun);
		Dialog box = latestDialog();
		((EditText) box.findViewById(R.id.pinglun_content)).setText("湖水真蓝");
		tapAndWaitForToast(box.findViewById(R.id.fasong), "评论成功");
		// The comment count on the viewer becomes 1.
		Await.until(() -> "1".equals(text(viewer, R.id.pinglun_num)));

		tap(viewer, R.id.title_more);
		Dialog menu = latestDialog();
		// On one's own photo the menu hides jubao and offers shanchuzhaopian.
		assertEquals(View.GONE, menu.findViewById(R.id.jubao).getVisibility());
		tapAndWaitForToast(menu.findViewById(R.id.shanchuzhaopian), "删除成功");
		// After deleting, the title, the server's photo list and picnum all drop by one.
		Await.until(() -> ("旅行（" + (count - 1) + "/" + (count - 1) + "）").equals(text(viewer, R.id.xcxp_num)));
		assertEquals(count - 1, photosIn("2", travelAlbum()).size());
		assertEquals(String.valueOf(count - 1), albumsOf("2").getJSONObject(0).getString("picnum"));
	}

	@Test
	public void aPhotosCommentsWhereOneLikesCommentsAndShares() throws Exception {
		JSONObject first = photosIn("2", travelAlbum()).getJSONObject(0);
		// Seeds a comment by user "1" on the first photo, with idtype picid and icon ecs_home_pic.
		call("/profile/api/add_ecs_home_comment.php", "id", first.getString("picid"), "idtype", "picid", "icon", "ecs_home_pic",
				"message", "好看#001#", "user_id", "1");
		// Reads the photo again, so the counts below include the seeded comment.
		first = photosIn("2", travelAlbum()).getJSONObject(0);
		int comments = first.getJSONArray("pinglun").size();
		int likes = Integer.parseInt(first.getString("zannum"));
		SheQuWoDeZhaoPianInfo viewer = travelPhotos(photosIn("2", travelAlbum()).size());
		tap(viewer, R.id.title_more);
		latestDialog().findViewById(R.id.chakanpinglun).performClick();
		PhotoCommentActivity page = next(viewer, PhotoCommentActivity.class);
		assertEquals("漫画迷", text(page, R.id.name));
		assertEquals(comments + "条评论", text(page, R.id.pingluntiaoshu));
		ListView list = (ListView) page.findViewById(R.id.pinglunlist);
		assertEquals(comments, list.getAdapter().getCount());

		tap(page, R.id.dinglayou);
		// Liking from the comment page adds one to the "人赞过" count.
		Await.until(() -> ((likes + 1) + "人赞过").equals(text(page, R.id.zanrenshu)));
		tap(page, R.id.xinxi);
		Dialog box = latestDialog();
		((EditText) box.findViewById(R.id.pinglun_content)).setText("我也喜欢");
		tapAndWaitForToast(box.findViewById(R.id.fasong), "评论成功");
		// The count line and the server's pinglun array both grow by one.
		assertEquals((comments + 1) + "条评论", text(page, R.id.pingluntiaoshu));
		assertEquals(comments + 1, photosIn("2", travelAlbum()).getJSONObject(0).getJSONArray("pinglun").size());

		tap(page, R.id.fenxiang);
		Intent it = nextIntent(page, FenXiangActivity.class);
		// Sharing a photo passes catid 3 and the photo itself as photoInfo.
		assertEquals(3, it.getIntExtra("catid", 0));
		assertEquals(first.getString("picid"), ((PhotoInfo) it.getSerializableExtra("photoInfo")).getPicid());
		FenXiangActivity share = start(FenXiangActivity.class, it);
		type(share, R.id.fenxianginfo, "风景&人");
		tapAndWaitForToast(share, R.id.wancheng, "分享成功");
		JSONObject shared = feedOf("2").getJSONObject(0);
		// The feed entry points to the photo by idtype picid and its picid. It carries the typed
		// depict and an empty body_data.
		assertEquals("picid", shared.getString("idtype"));
		assertEquals(first.getString("picid"), shared.getString("id"));
		assertEquals("风景&人", shared.getString("depict"));
		assertEquals("", shared.getString("body_data"));
	}
}
