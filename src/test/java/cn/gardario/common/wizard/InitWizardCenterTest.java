/*
 * Checks that InitWizardCenter runs each added operate once, in falling priority, apart from the
 * one it picks first. The first operate to run blocks on the added latch until all five are
 * queued, so the other four must come out in order from 5 down to 1.
 */
package cn.gardario.common.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitWizardCenterTest {

	@Test
	public void operatesRunOnceEachHighestPriorityFirst() throws Exception {
		// The same center object is reused in all ten rounds.
		InitWizardCenter center = InitWizardCenter.getInitWizardCenter(RuntimeEnvironment.getApplication());
		// each round starts a new worker, where a second worker could slip in
		for (int round = 0; round < 10; round++) {
			final List<Integer> ran = Collections.synchronizedList(new ArrayList<Integer>());
			final CountDownLatch added = new CountDownLatch(1);
			final CountDownLatch done = new CountDownLatch(5);
			// five added in a row; the first one run holds the worker until all are queued
			for (int p = 1; p <= 5; p++) {
				final int priority = p;
				center.addOperate("op" + p, p, new IInitWizardOperate() {
					public void initialization() {
						ran.add(priority);
						await(added);
						done.countDown();
					}
				});
			}
			added.countDown();

			assertTrue(done.await(5, TimeUnit.SECONDS));
			// Gives a stray second run time to show up in ran before the check.
			Thread.sleep(50);
			List<Integer> rest = new ArrayList<Integer>(Arrays.asList(5, 4, 3, 2, 1));
			rest.remove(ran.get(0));
			assertEquals(rest, ran.subList(1, ran.size()));
		}
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
