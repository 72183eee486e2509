/*
 * Drives UpdateCenter against a local UpdateServer on a free loopback port and records each
 * listener callback, in order, in calls. update() answers on another thread, so each test waits on
 * the ended latch, which onResult or onError counts down, before it checks calls.
 */
package cn.gardario.common.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.stub.UpdateServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCenterTest {

	private UpdateServer server;
	private UpdateCenter center = new UpdateCenter();
	private final List<String> calls = new ArrayList<String>();
	private final CountDownLatch ended = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		// Answers 2.0 as the latest version; port 0 picks a free one.
		server = new UpdateServer("2.0", 0);
		center.setListener(new IUpdateListener() {
			public void onUpdateStart() {
				calls.add("start");
			}

			public void onResult(String result) {
				calls.add(result);
				ended.countDown();
			}

			public void onError(ErrorUtil error) {
				calls.add("error " + error.getCode());
				ended.countDown();
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void updateReturnsTheServerAnswer() throws Exception {
		center.setDomain(server.getDomain());
		center.setVersion("1.0");

		center.update();

		assertTrue(ended.await(10, TimeUnit.SECONDS));
		// Version 1.0 differs from 2.0, so the server answers update true.
		assertEquals(Arrays.asList("start", "{\"version\":\"2.0\",\"update\":true}"), calls);
	}

	@Test
	public void missingAddressGivesNoAddressError() throws Exception {
		center.setDomain("   ");

		center.update();

		assertTrue(ended.await(10, TimeUnit.SECONDS));
		// A blank domain is expected to fail before the start callback.
		assertEquals(Arrays.asList("error -110001"), calls);
	}

	@Test
	public void unreachableServerGivesTimeoutError() throws Exception {
		// Opening and then closing a socket gives a port where nothing listens, so the connection
		// fails.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		center.setDomain("http://127.0.0.1:" + socket.getLocalPort() + "/update");

		center.update();

		// The longer wait leaves room for the connect timeout.
		assertTrue(ended.await(20, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("start", "error -110002"), calls);
	}

	@Test
	public void cancelAfterStartEndsWithoutResult() throws Exception {
		center.setDomain(server.getDomain());
		// Cancelling inside onUpdateStart must stop both result and error; with no latch here, the
		// test just waits a second.
		center.setListener(new IUpdateListener() {
			public void onUpdateStart() {
				center.cancel();
				calls.add("start");
			}

			public void onResult(String result) {
				calls.add(result);
			}

			public void onError(ErrorUtil error) {
				calls.add("error");
			}
		});

		center.update();

		Thread.sleep(1000);
		assertEquals(Arrays.asList("start"), calls);
	}
}
