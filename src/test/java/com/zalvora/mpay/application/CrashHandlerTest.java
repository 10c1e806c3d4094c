package com.zalvora.mpay.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zalvora.mpay.common.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import standin.Hosts;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Before
	public void startHosts() {
		Hosts.start();
	}

	@Test
	public void uncaughtExceptionIsLoggedWithDeviceInfoAndToasted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MainApplication installed the handler when the app started
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		// the handler ends the process with System.exit after its toast: keep the test JVM alive
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("reader gone");
			});
			worker.start();
			worker.join(10000);
		} finally {
			System.setSecurityManager(previous);
		}
		File[] logs = new File(StoragePaths.logPath).listFiles((d, n) -> n.startsWith("crash-") && n.endsWith(".log"));
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(log.contains("versionName=1.0\n"));
		assertTrue(log.contains("MODEL=robolectric\n"));
		assertTrue(log.contains("IllegalStateException: reader gone"));
		assertEquals("很抱歉,程序出错，请返回重试", ShadowToast.getTextOfLatestToast());
	}
}
