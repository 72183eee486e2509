/*
 * Checks UscLogPush by reading back what LogService writes to android.util.Log under the tag
 * "LogService", captured by Robolectric's ShadowLog. sent() collects those messages in order, and
 * cubeId takes the CubeId field out of an event's JSON. setUp deletes the user id file and clears
 * the log, so each test starts as a first run. tearDown turns log_push back on, because
 * PrivatePreference values are static and shared by every test in the process.
 */
package cn.gardario.common.logpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import cn.gardario.preference.PrivatePreference;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UscLogPushTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The user id file these tests expect UscLogPush to use; deleting it makes the next init a
	 * first run.
	 */
	private final File userIdFile = new File(Environment.getDataDirectory(), "user_id.txt");

	@Before
	public void setUp() {
		userIdFile.delete();
		ShadowLog.clear();
	}

	@After
	public void tearDown() {
		PrivatePreference.setValue("log_push", "ON");
	}

	@Test
	public void initSendsActivationWithDeviceFactsThenFiring() throws Exception {
		UscLogPush.init(context);
		List<String> first = sent();
		ShadowLog.clear();
		UscLogPush.init(context);
		List<String> second = sent();

		String userId = UscLogPush.getUserId();
		assertTrue(first.toString(), first.contains("event LogPushDeviceModel robolectric"));
		assertTrue(first.toString(), first.contains("event LogPushPackageName " + context.getPackageName()));
		assertTrue(second.toString(), second.contains("event LogPushPackageName " + context.getPackageName()));
		assertFalse(second.toString(), second.contains("event LogPushDeviceModel robolectric"));
		// The first init is expected to send activation and the second firing; both carry a CubeId
		// that starts with the saved user id, and only the first sends the device model.
		assertTrue(cubeId(first, "activation").startsWith(userId));
		assertTrue(cubeId(second, "firing").startsWith(userId));
	}

	@Test
	public void actionsAndEventsAreSent() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("k", "v");

		UscLogPush.setLogServiceActionBegin(context, "play");
		UscLogPush.setLogServiceActionEnd(context, "play");
		UscLogPush.setLogServiceActionEnd(context, "stop", map);
		UscLogPush.setLogServiceEvent(context, "song", "a");
		UscLogPush.setLogServiceEve(context, "song", "b");

		assertEquals(Arrays.asList("begin play", "end play", "event stop {k=v}", "event song a", "event song b"),
				sent());
	}

	@Test
	public void pushEventLogSendsOneNestedRecordOnce() throws Exception {
		UscLogPush.addEventLog("code", "wakeup");
		UscLogPush.addVoiceLog("text", "hello");
		UscLogPush.addSematicLog("intent", "music");
		UscLogPush.pushEventLog(context);
		// The second push is expected to send nothing, so exactly one message must be logged.
		UscLogPush.pushEventLog(context);

		List<String> sent = sent();
		assertEquals(1, sent.size());
		// Strips the prefix "event event " that LogService puts before an event named event, which
		// leaves the JSON record.
		JSONObject record = new JSONObject(sent.get(0).substring("event event ".length()));
		assertEquals("wakeup", record.getString("code"));
		assertEquals("hello", record.getJSONObject("voice").getString("text"));
		assertEquals("music", record.getJSONObject("semantic").getString("intent"));
	}

	@Test
	public void logPushOffSendsNothing() {
		PrivatePreference.setValue("log_push", "OFF");

		UscLogPush.init(context);
		UscLogPush.setLogServiceActionBegin(context, "play");
		UscLogPush.setLogServiceEvent(context, "song", "a");

		assertEquals(0, sent().size());
		assertFalse(userIdFile.exists());
	}

	@Test
	public void userIdIsWrittenOnceAndReadBack() {
		// Before any save the id reads as -1; a second save returns -2 and leaves the first id in
		// place.
		assertEquals("-1", UscLogPush.getUserId());

		String id = UscLogPush.saveUserId(context);

		assertFalse(id.isEmpty());
		assertEquals("-2", UscLogPush.saveUserId(context));
		assertEquals(id, UscLogPush.getUserId());
	}

	private static List<String> sent() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogService")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static String cubeId(List<String> sent, String action) throws Exception {
		for (String msg : sent) {
			if (msg.startsWith("event " + action + " ")) {
				// Skips "event ", the action and one space, which is 6 + length + 1; for
				// activation that is 17.
				return new JSONObject(msg.substring(action.length() + 7)).getString("CubeId");
			}
		}
		throw new AssertionError(action + " not sent: " + sent);
	}
}
