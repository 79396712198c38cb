package com.u8.sdk.analytics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.u8.sdk.example.ExampleActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GameUpdateTest {

	/**
	 * Written into the temporary APK and compared with the downloaded copy, so the test proves the
	 * served bytes arrived intact.
	 */
	private static final byte[] PACKAGE = "served package bytes".getBytes();
	private Process server;
	private File apk;

	// Starts the stand-in with the settings' channel and key, then the example game
	private ExampleActivity startGame(String version) throws Exception {
		// The file's name is both the path the server serves it under and the name the download is
		// expected to have in external storage.
		apk = File.createTempFile("game", ".apk");
		Files.write(apk.toPath(), PACKAGE);
		// Arguments are port, channel ID, app key, version and APK path; the child runs with this
		// JVM's java from the working directory, which must hold stubs/.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
				"8080", "10", "u8appkey", version, apk.getPath()).redirectErrorStream(true).start();
		// Waits for the server's first output line, printed after it starts listening, so the
		// game's request finds the port open; with stderr merged, a startup error also unblocks
		// this.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// Makes AsyncTasks run inline on the calling thread, so their work is done before the
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
		// Runs what was posted to the main looper, so any dialog is already shown when startGame
		// returns.
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	@After
	public void stopServer() throws Exception {
		server.destroy();
		// Waiting for the process to end frees port 8080 before the next test starts another
		// server.
		server.waitFor();
		apk.delete();
	}

	// Clicks the button and runs the looper; the click must end in System.exit
	private void clickToExit(AlertDialog dialog, int which) {
		// Every other permission check passes; checkExit throws, turning System.exit into a
		// SecurityException that the catch below swallows.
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
			dialog.getButton(which).performClick();
			shadowOf(getMainLooper()).idle();
			fail("no System.exit");
		} catch (SecurityException e) {
		} finally {
			// Removed again so later code can exit normally.
			System.setSecurityManager(null);
		}
	}

	private String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void newerVersionDownloadsAndInstalls() throws Exception {
		ExampleActivity activity = startGame("2");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现必须更新版本，是否立即更新？", message(dialog));
		// Here the negative button starts the update; the download and install intent must be done
		// before the exit.
		clickToExit(dialog, AlertDialog.BUTTON_NEGATIVE);
		// Expected at the root of external storage under the temporary file's name.
		File file = new File(Environment.getExternalStorageDirectory(), apk.getName());
		assertArrayEquals(PACKAGE, Files.readAllBytes(file.toPath()));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(file), intent.getData());
	}

	@Test
	public void refusingTheUpdateQuits() throws Exception {
		ExampleActivity activity = startGame("2");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt must survive a back press.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		// The positive button refuses the update, which must both exit and finish the activity.
		clickToExit(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sameVersionShowsNoDialog() throws Exception {
		startGame("1");
		// With the server reporting version 1, no prompt appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void packageNotServedShowsFailure() throws Exception {
		ExampleActivity activity = startGame("1");
		// The server answers 404 for this path.
		new DownloadAPK(activity, "http://127.0.0.1:8080/missing.apk").start();
		shadowOf(getMainLooper()).idle();
		assertEquals("创建下载失败，请卸载之后重新安装！", message(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
