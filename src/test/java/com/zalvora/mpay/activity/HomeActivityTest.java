/*
 * Checks the launcher home screen and its update path. With no newer version, HomeActivity is the
 * launcher entry and shows login. Update info served by FileServer yields an optional or a forced
 * update dialog; accepting it makes UpdateActivity download the APK and hand it to the package
 * installer. A refused download or unreadable update info installs nothing and offers nothing.
 * Every test that puts content on FileServer resets it in a finally block, so later tests see the
 * server as before.
 */
package com.zalvora.mpay.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.ndlanmpay.tencrwin.R;
import com.zalvora.mpay.common.StoragePaths;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.FileServer;
import standin.Hosts;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void startHosts() {
		Hosts.start();
	}

	@Test
	public void launcherShowsLoginAndSignUpWhenUpToDate() {
		// The launcher intent is limited to the app's package, so only this app's entry activity
		// can match.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.ndlanmpay.tencrwin");
		assertEquals(HomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0).activityInfo.name);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, main).setup().get();
		// No dialog means no update was offered.
		assertNull(ShadowDialog.getLatestDialog());
		TextView login = home.findViewById(R.id.tologin);
		assertEquals("登录", login.getText().toString());
		login.performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void newerVersionOffersUpdateThenDownloadsApkForInstaller() throws Exception {
		String json = "/app/json/ts_Android_update.json";
		// The forceUpdate value is left open so each case can append "true" or "false" and the
		// closing brace.
		String update = "{\"verCode\":\"2\",\"name\":\"mpay-2.0.apk\",\"downloadUrl\":\"http://127.0.0.1/app/mpay-2.apk\","
				+ "\"log\":\"2.0 修复问题\",\"forceUpdate\":";
		// 300,000 bytes from a seeded Random give the same content on every run, and the download
		// is compared against them byte for byte.
		byte[] apk = new byte[300_000];
		new Random(2).nextBytes(apk);
		FileServer.put("/app/mpay-2.apk", apk);
		try {
			FileServer.put(json, update + "\"false\"}");
			Robolectric.buildActivity(HomeActivity.class).setup();
			AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
			// With forceUpdate false the dialog lets the user put the update off.
			assertEquals("以后再说", optional.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

			FileServer.put(json, update + "\"true\"}");
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("2.0 修复问题", shadowOf(forced).getMessage().toString());
			// With forceUpdate true the negative button exits instead, and the message is the
			// JSON's log field.
			assertEquals("退出", forced.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			UpdateActivity download = AccountSteps.next(home, UpdateActivity.class);
			AccountSteps.await(() -> shadowOf(download).peekNextStartedActivity() != null);
			Intent install = shadowOf(download).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The file is saved under appUpdatePath with the JSON's name field, mpay-2.0.apk, not
			// with the URL's last segment, mpay-2.apk.
			assertEquals(new File(StoragePaths.appUpdatePath, "mpay-2.0.apk").getPath(), install.getData().getPath());
			assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
			// Progress reaches 100 once the whole file has been written.
			assertEquals(100, download.progressBar.getProgress());
		} finally {
			// Both paths are reset with null even after a failed assertion, so this update is not
			// offered in later tests.
			FileServer.put(json, (String) null);
			FileServer.put("/app/mpay-2.apk", (byte[]) null);
		}
	}

	@Test
	public void failedUpdateCheckOrDownloadInstallsNothing() throws Exception {
		// the server refuses the APK: an old file under the same name must not reach the installer
		File old = new File(StoragePaths.appUpdatePath, "mpay-1.0.apk");
		// A stale file is planted so that the test can show a failed download does not fall back
		// to an old APK.
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), new byte[] {1, 2, 3});
		// UpdateActivity takes the download URL as the intent's action string.
		UpdateActivity download = Robolectric.buildActivity(UpdateActivity.class,
				new Intent("http://127.0.0.1/app/mpay.apk")).setup().get();
		// Waits for either outcome, a toast or a started activity, so that an install would be
		// caught instead of timing out.
		AccountSteps.await(() -> ShadowToast.getTextOfLatestToast() != null
				|| shadowOf(download).peekNextStartedActivity() != null);
		assertNull(shadowOf(download).getNextStartedActivity());
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());

		// unreadable update info: the home screen opens with no update offered
		FileServer.put("/app/json/ts_Android_update.json", "");
		try {
			// An empty update file must neither close the home screen nor show a dialog.
			assertFalse(Robolectric.buildActivity(HomeActivity.class).setup().get().isFinishing());
			assertNull(ShadowDialog.getLatestDialog());
		} finally {
			FileServer.put("/app/json/ts_Android_update.json", (String) null);
		}
	}
}
