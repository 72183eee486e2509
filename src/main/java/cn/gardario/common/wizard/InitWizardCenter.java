/*
 * Runs queued initialization tasks one at a time on a single maximum-priority worker thread,
 * highest priority first, through one shared instance. addOperate queues a task and starts the
 * worker if none is running. The worker sorts the queue again before each task, so tasks added
 * during a run still take their place by priority. The queue and isRunning are guarded by the
 * instance lock, and the worker clears isRunning under it when the queue is empty, so a later add
 * starts a fresh thread.
 */
package cn.gardario.common.wizard;

import android.content.Context;

import cn.gardario.common.util.LogUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class InitWizardCenter {

	public static final String TAG = "InitWizardCenter";

	private LinkedList<InitWizardOperate> mOperates = new LinkedList<InitWizardCenter.InitWizardOperate>();
	private boolean isRunning = false;

	private Thread mInitThread = null;

	private static InitWizardCenter mInitWizardCenter = null;

	private InitWizardCenter(Context context) {
	}

	/**
	 * The context goes to a constructor that keeps nothing from it.
	 */
	public static InitWizardCenter getInitWizardCenter(Context context) {
		if (mInitWizardCenter == null) {
			mInitWizardCenter = new InitWizardCenter(context);
		}
		return mInitWizardCenter;
	}

	public synchronized void addOperate(String tag, int priority, IInitWizardOperate l) {
		mOperates.add(new InitWizardOperate(tag, priority, l));
		if (!isRunning) {
			isRunning = true;
			mInitThread = new Thread(new SyncRunnable());
			mInitThread.setPriority(Thread.MAX_PRIORITY);
			mInitThread.setName(TAG);
			mInitThread.start();
		}
	}

	private class InitWizardOperate {
		public String tag = "";
		public int priority = 0;
		public IInitWizardOperate operate = null;

		public InitWizardOperate(String t, int p, IInitWizardOperate o) {
			tag = t;
			operate = o;
			priority = p;
		}
	}

	private class SyncRunnable implements Runnable {

		@Override
		public void run() {
			// 1. 按优先级顺序执行后跳出
			while (true) {
				InitWizardOperate l;
				synchronized (InitWizardCenter.this) {
					if (mOperates.size() == 0) {
						isRunning = false;
						return;
					}

					// 2. 按优先级排序
					Collections.sort(mOperates,
							new InitWizardOperateComparator());

					// 3. 取最高优先级任务执行
					l = mOperates.getFirst();

					// 4. 剔除本次执行的任务
					mOperates.removeFirst();
				}

				if (l != null && l.operate != null) {
					LogUtil.d(TAG, "init start: tag:" + l.tag
							+ "; priority:" + l.priority);
					// Runs outside the lock so other threads can add tasks meanwhile.
					l.operate.initialization();
					LogUtil.d(TAG, "init end");
				}
			}
		}

	}

	private class InitWizardOperateComparator implements
			Comparator<InitWizardOperate> {

		@Override
		public int compare(InitWizardOperate lhs, InitWizardOperate rhs) {
			if (lhs == null) {
				return 1;
			} else if (rhs == null) {
				return -1;
			}
			// Sorts in descending order of priority: lhs 5 against rhs 2 gives -3, so lhs comes
			// first. Null entries sort last, and equal priorities keep insertion order because the
			// sort is stable.
			return rhs.priority - lhs.priority;
		}

	}

}
