package com.zalvora.mpay.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** What a user does on the screens: type, tap, wait for the server, follow to the next screen. */
final class AccountSteps {

	private AccountSteps() {
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Types id, text, id, text... */
	static void fill(Activity a, Object... fields) {
		for (int i = 0; i < fields.length; i += 2) {
			type(a, (Integer) fields[i], (String) fields[i + 1]);
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs the work the click posted to the main thread before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	static void choose(Activity a, int group, int index) {
		((RadioGroup) a.findViewById(group)).getChildAt(index).performClick();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		await(10, done);
	}

	/** Idles the main looper until done holds, for at most the given seconds. */
	static void await(int seconds, BooleanSupplier done) throws InterruptedException {
		// 20 polls of 50 ms per second: 10 seconds is 200 polls. Returns quietly on timeout, so
		// the caller's next assertion is what fails.
		for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Taps id and returns the toast that follows (the server's answer, for a request). */
	static String toastOf(Activity a, int id) throws InterruptedException {
		// Clears old toasts so one from an earlier tap is not returned; if none comes within 10 s,
		// this returns null.
		ShadowToast.reset();
		tap(a, id);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The screen that a started, of the given class, created and shown. */
	static <T extends Activity> T next(Activity a, Class<T> type) {
		// This takes the started intent off the queue, so every call needs its own start; it is
		// null when nothing started.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void pickDate(Activity a, int id, int year, int month, int day) {
		tap(a, id);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** A JPEG as a camera or gallery leaves it. */
	static File photo(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Taps the photo view and answers from the camera (writes EXTRA_OUTPUT) or the gallery (a media Uri). */
	static void takePhoto(Activity a, int id, boolean camera) throws Exception {
		// Storage is reported as mounted each time before the app saves a photo.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app's media queries and calls reach Media through this authority.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		tap(a, id);
		// Item 1 is the camera and item 0 the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 1 : 0);
		IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_GET_CONTENT, request.intent.getAction());
		Intent picked = null;
		if (camera) {
			// The camera answers by writing the file at the app's EXTRA_OUTPUT path, and returns
			// no data intent.
			photo(new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		} else {
			File file = photo(new File(a.getCacheDir(), "gallery" + id + ".jpg"));
			// The cache path is absolute and goes straight after /external/images/file, so
			// Media.query gets it back: file/data/.../gallery5.jpg becomes /data/.../gallery5.jpg.
			picked = new Intent().setData(Uri.parse("content://media/external/images/file" + file.getPath()));
		}
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, picked);
	}

	/** The media store's part: a scanned file keeps its Uri; a picked image's DATA column is its path. */
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			// Whatever Uri is asked for, the one row's DATA is the path after the prefix that
			// takePhoto builds.
			cursor.addRow(new Object[] {uri.getPath().substring("/external/images/file".length())});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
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
}
