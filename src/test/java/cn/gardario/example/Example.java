/*
 * Runs each part of the library once, in a row, and prints the results to standard output;
 * ShadowLog.stream sends android.util.Log output there too, so LogService's messages show as well.
 * It works under target/example: file copy and merge, reading UTF-8 and GBK text with the encoding
 * detected, an update check against a local UpdateServer, two init operates, and log push. Each
 * asynchronous step waits on a CountDownLatch before the next begins.
 */
package cn.gardario.example;

import android.content.Context;

import cn.gardario.common.FileTool;
import cn.gardario.common.logpush.UscLogPush;
import cn.gardario.common.update.IUpdateListener;
import cn.gardario.common.update.UpdateCenter;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.InputStreamReader;
import cn.gardario.common.wizard.IInitWizardOperate;
import cn.gardario.common.wizard.InitWizardCenter;
import cn.gardario.stub.UpdateServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The library's start: calls it as an app would and prints what came back.
 * Run with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		File dir = new File("target/example");
		// Called on a file path so that the missing parts folder and its parents are made; the
		// file itself isn't created.
		FileTool.isPathValid(new File(dir, "parts/x").getAbsolutePath());

		// files: copy one to a new file, then merge a folder
		write(new File(dir, "parts/1.txt"), "Hello, ".getBytes("UTF-8"));
		write(new File(dir, "parts/2.txt"), "world.".getBytes("UTF-8"));
		// The copy folder doesn't exist yet; copyFile makes it and returns true.
		System.out.println("copy: " + FileTool.copyFile(dir + "/parts/1.txt", dir + "/copy/1.txt", false)
				+ " -> " + read(new File(dir, "copy/1.txt"), "UTF-8"));
		// The files join in the folder's listing order, so merged may also read world.Hello,
		// instead.
		FileTool.mergeFiles(dir + "/parts", dir + "/merged.txt");
		System.out.println("merged: " + read(new File(dir, "merged.txt"), "UTF-8"));

		// text of unknown encoding: UTF-8, then GBK through the shipped map
		InputStreamReader.initGBKMap(InputStreamReader.class.getResourceAsStream("/gb2uc.map"));
		write(new File(dir, "utf8.txt"), "中文 UTF-8".getBytes("UTF-8"));
		write(new File(dir, "gbk.txt"), "中文 GBK".getBytes("GBK"));
		// A null charset makes read use the detecting InputStreamReader instead of the java.io
		// one.
		System.out.println("utf8.txt: " + read(new File(dir, "utf8.txt"), null));
		System.out.println("gbk.txt: " + read(new File(dir, "gbk.txt"), null));

		// update check against the stand-in server
		UpdateServer server = new UpdateServer("2.0", 0);
		final CountDownLatch done = new CountDownLatch(1);
		UpdateCenter update = new UpdateCenter();
		update.setDomain(server.getDomain());
		update.setPackage(context.getPackageName());
		update.setVersion("1.0");
		update.setListener(new IUpdateListener() {
			public void onUpdateStart() {
				System.out.println("update: start");
			}

			public void onResult(String result) {
				System.out.println("update: result " + result);
				done.countDown();
			}

			public void onError(ErrorUtil error) {
				System.out.println("update: error " + error.getCode() + " " + error.getMessage());
				done.countDown();
			}
		});
		update.update();
		// Waits for onResult or onError before the server stops.
		done.await();
		server.stop();

		// init operations, highest priority first
		final CountDownLatch inited = new CountDownLatch(2);
		InitWizardCenter wizard = InitWizardCenter.getInitWizardCenter(context);
		// Added lowest first; the worker may already run 1 before 9 is queued, so either order can
		// print.
		for (final int priority : new int[] { 1, 9 }) {
			wizard.addOperate("op" + priority, priority, new IInitWizardOperate() {
				public void initialization() {
					System.out.println("init: priority " + priority);
					inited.countDown();
				}
			});
		}
		inited.await();

		// log push: start, one event and one pushed record (the stand-in prints them)
		UscLogPush.init(context);
		UscLogPush.setLogServiceEvent(context, "play", "song");
		UscLogPush.addEventLog("code", "wakeup");
		UscLogPush.addVoiceLog("text", "hello");
		UscLogPush.pushEventLog(context);
		// Shows the id that init saved.
		System.out.println("user id: " + UscLogPush.getUserId());
	}

	private static void write(File file, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	private static String read(File file, String charset) throws Exception {
		// Only the first line is read, which is enough for these one-line files.
		BufferedReader reader = new BufferedReader(charset == null
				? new InputStreamReader(new FileInputStream(file))
				: new java.io.InputStreamReader(new FileInputStream(file), charset));
		String line = reader.readLine();
		reader.close();
		return line;
	}
}
