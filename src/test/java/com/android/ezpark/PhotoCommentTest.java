/*
 * Robolectric tests of the photo upload, photo gallery and comment screens, run against the
 * in-process ParkServer. PhoneGallery is registered as a content provider so that a gallery pick
 * leads to a real file whose path the test sets. uploadFromGallery and confirmed walk through the
 * upload choice, the confirmation dialog and the toast that ends it. Outages are made with
 * ParkServer.stop() and undone with start() in a finally block, so a failing assertion does not
 * leave later tests without a server. Server data persists across tests, since ParkServer keeps
 * the state of its first start for the whole JVM.
 */
package com.android.ezpark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ParkServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoCommentTest extends AppTestBase {

	/** The phone's gallery: one picture, its file path in the data column. */
	public static class PhoneGallery extends ContentProvider {
		/**
		 * Read on every query. It is static because setupContentProvider is given the class and
		 * builds the provider itself, so static state is the only way to steer it. Changing it
		 * between uploads changes which file the next gallery pick yields.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Whatever the uri, projection or selection, the same single row comes back, so any lookup
		 * of the picked content uri leads to the file at path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_display_name", "_data"});
			cursor.addRow(new Object[] {1, "park.png", path});
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Resetting the toasts first lets confirmed wait for this upload's toast, not one left from an
	 * earlier upload. Item 1 of the choice is the gallery; item 0 is the camera, as the main test
	 * checks. The returned uri's authority, gallery.test, is the one PhoneGallery is registered
	 * under, so the app's lookup reaches PhoneGallery.query.
	 */
	private static String uploadFromGallery(ParkDetail detail) {
		ShadowToast.reset();
		detail.findViewById(R.id.uploadpic).performClick();
		shadowOf(dialog()).clickOnItem(1);
		Intent pick = next(detail);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(detail).receiveResult(pick, ParkDetail.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
		return confirmed();
	}

	/**
	 * Shared tail of both upload routes: checks the question, accepts it and waits for a toast,
	 * whose text tells success ("上传成功") from failure ("上传失败").
	 */
	private static String confirmed() {
		assertEquals("现在就上传？", shadowOf(dialog()).getMessage().toString());
		ok(dialog());
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void galleryPhotoIsUploadedAndThenListed() throws Exception {
		File photo = File.createTempFile("park", ".png");
		// createTempFile has already made the target, so the copy needs REPLACE_EXISTING or it
		// throws FileAlreadyExistsException.
		Files.copy(new File("stubs/server/photo2.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		PhoneGallery.path = photo.getPath();
		Robolectric.setupContentProvider(PhoneGallery.class, "gallery.test");
		login("1");
		ParkDetail detail = ParkTest.detail("3");

		// The camera writes its photo to the file that it is handed and returns no data.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowToast.reset();
		detail.findViewById(R.id.uploadpic).performClick();
		shadowOf(dialog()).clickOnItem(0);
		Intent camera = next(detail);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test plays the camera by writing the photo to the path of the EXTRA_OUTPUT uri the
		// app handed out, creating the parent folders first. This copy has no REPLACE_EXISTING, so
		// it throws if a file already exists there.
		File shot = new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
		shot.getParentFile().mkdirs();
		Files.copy(photo.toPath(), shot.toPath());
		// A null result, as from a camera that wrote to EXTRA_OUTPUT, so the app must read the
		// file from the path it chose.
		shadowOf(detail).receiveResult(camera, ParkDetail.RESULT_OK, null);
		assertEquals("上传成功", confirmed());

		// With the listener stopped the request gets no answer and must end in the failure toast;
		// finally restarts the server even if the assertion fails.
		ParkServer.stop();
		try {
			assertEquals("上传失败", uploadFromGallery(detail));
		} finally {
			ParkServer.start();
		}
		// The server refuses an empty picture.
		PhoneGallery.path = File.createTempFile("empty", ".png").getPath();
		// ParkServer's uploadphoto answers NO to a multipart file of zero bytes, which must show
		// as failure.
		assertEquals("上传失败", uploadFromGallery(detail));
		PhoneGallery.path = photo.getPath();
		assertEquals("上传成功", uploadFromGallery(detail));
		String pics = get("http://www.1zpark.com/android/parkpics.php?userid=1&parkid=3");
		// (?s) lets .* span line breaks, and the greedy .* before lsrc captures the last lsrc in
		// the reply. ParkServer lists a park's photos in the order they were added, so that is the
		// gallery upload just made.
		String url = pics.replaceAll("(?s).*lsrc=\"([^\"]*)\".*", "$1");
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
		}
	}

	private static AllPic photos(String id) {
		ParkDetail detail = ParkTest.detail(id);
		detail.findViewById(R.id.showpic).performClick();
		Intent intent = next(detail);
		assertEquals(id, intent.getStringExtra("KEY_PARKID"));
		return start(AllPic.class, intent);
	}

	/** The large image that the switcher was last handed (Robolectric's switcher shadow keeps its own current child). */
	private static Drawable large(AllPic pics, Drawable other) {
		ImageSwitcher switcher = (ImageSwitcher) pics.findViewById(R.id.imageswitcher);
		// Drawables are compared by identity, so large(pics, first) becomes non-null only once a
		// different drawable object sits in one of the switcher's views; with other null, any
		// image counts.
		for (int i = 0; i < switcher.getChildCount(); i++) {
			Drawable d = ((ImageView) switcher.getChildAt(i)).getDrawable();
			if (d != null && d != other) return d;
		}
		return null;
	}

	@Test
	public void photosShowThumbnailsAndTheSelectedLargeImage() {
		AllPic pics = photos("1");
		assertEquals("人民广场地下停车场", pics.getTitle().toString());
		Gallery gallery = (Gallery) pics.findViewById(R.id.gallery);
		// Waits for both the thumbnail adapter and a first large image, so first below is not
		// null.
		waitFor(() -> gallery.getAdapter() != null && large(pics, null) != null);
		assertEquals(2, gallery.getAdapter().getCount());
		Drawable first = large(pics, null);
		gallery.setSelection(1);
		waitFor(() -> large(pics, first) != null);

		AllPic none = photos("4");
		waitFor(() -> shown(none, R.id.notips));
		assertEquals("此停车场还没有上传图片", ParkTest.text(none, R.id.notips));
	}

	@Test
	public void failedPhotoListLoadOffersRetry() throws Exception {
		AllPic pics;
		ParkServer.stop();
		try {
			// The list is first asked for while nothing listens, so the error view must show;
			// after the restart, the retry button alone must load park 1's two photos.
			pics = start(AllPic.class, new Intent(context(), AllPic.class).putExtra("KEY_PARKID", "1").putExtra("KEY_PARKNAME", ""));
			waitFor(() -> shown(pics, R.id.loaderror));
		} finally {
			ParkServer.start();
		}
		pics.findViewById(R.id.btnretry).performClick();
		Gallery gallery = (Gallery) pics.findViewById(R.id.gallery);
		waitFor(() -> gallery.getAdapter() != null);
		assertEquals(2, gallery.getAdapter().getCount());
	}

	private static ParkComment comments(String id) {
		return start(ParkComment.class, tab(ParkTest.thisPark(id, "", null), "comment"));
	}

	/**
	 * Builds the row afresh with getView and a null convertView, so it works whether or not the
	 * list has been laid out.
	 */
	private static String cell(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void commentsListNewestFirstWithRatingsOrTheTip() {
		ParkComment park = comments("1");
		ListView list = (ListView) park.findViewById(R.id.parkcomments_list);
		// ParkServer's getcomments inserts each match at index 0, reversing the stored order, so
		// row 0 is the newest. Row 1 has score 4 and must show the good4 drawable.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("游客", cell(list, 0, R.id.commentuser));
		assertEquals("周末也能停到。", cell(list, 0, R.id.commentcontent));
		assertEquals("2012-05-01 10:20", cell(list, 1, R.id.commentdate));
		ImageView good = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.commentgood);
		assertEquals(R.drawable.good4, ParkTest.rating(good));

		ParkComment none = comments("12");
		waitFor(() -> shown(none, R.id.nocmtstips));

		// Reaching the footer of a full page loads the next page, each comment once.
		ListView more = (ListView) comments("15").findViewById(R.id.parkcomments_list);
		// A full page is ten rows. After the footer is reached exactly twelve must show, so page 2
		// adds only the two remaining comments. Row 11 is the oldest comment, since the list runs
		// newest first.
		waitFor(() -> rowsAboveFooter(more) == 10);
		scrollToFooter(more);
		waitFor(() -> rowsAboveFooter(more) == 12);
		assertEquals("第1次来，车位充足。", cell(more, 11, R.id.commentcontent));
	}

	@Test
	public void commentIsCheckedPostedAndAppendedOrOfferedAgain() throws Exception {
		login("1");
		ParkComment park = comments("5");
		ListView list = (ListView) park.findViewById(R.id.parkcomments_list);
		waitFor(() -> shown(park, R.id.nocmtstips));

		park.findViewById(R.id.parkcomments_btn).performClick();
		AlertDialog empty = dialog();
		// Confirming empty text must give the toast, trailing spaces included, and show the
		// comment dialog again as a new AlertDialog object.
		ok(empty);
		assertEquals("请输入您的评论内容  ", ShadowToast.getTextOfLatestToast());
		assertNotSame(empty, dialog());

		type(dialog(), R.id.commentcontent, "出口有点窄。");
		// The post fails while the server is down, so the error view shows; the retry after the
		// restart must resend the typed text.
		ParkServer.stop();
		try {
			ok(dialog());
			waitFor(() -> shown(park, R.id.submiterr));
		} finally {
			ParkServer.start();
		}
		park.findViewById(R.id.btnretry).performClick();
		// The new comment heads the list with local placeholders ("本人", "刚刚"), and both the error
		// view and the empty tip are hidden.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("本人", cell(list, 0, R.id.commentuser));
		assertEquals("出口有点窄。", cell(list, 0, R.id.commentcontent));
		assertEquals("刚刚", cell(list, 0, R.id.commentdate));
		assertTrue(!shown(park, R.id.submiterr) && !shown(park, R.id.nocmtstips));
		// This URL uses a different host from the photo URL, but ParkServer routes by path alone.
		// The stored comment carries user 1's nickname, taken through nickOf, and score 3.
		String held = get("http://www.carlot.example/android/getcomments.php?parkid=5&userid=1");
		assertTrue(held, held.contains("<username>老司机</username><content>出口有点窄。</content><voluation>3</voluation>"));
	}
}
