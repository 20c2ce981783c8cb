package com.lorvono.optimize.task;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Robolectric's ActivityManager shadow with the two answers a device gives that it lacks: the
 * memory (PSS) of a running process, and killBackgroundProcesses taking a package's background
 * processes (importance SERVICE or lower) off the running list.
 */
@Implements(ActivityManager.class)
public class ShadowRunningApps extends ShadowActivityManager {
	private static final Map<Integer, Integer> pssKb = new HashMap<>();

	/** The process runs with this PSS, as /proc reports it (kB). */
	public static RunningAppProcessInfo process(String name, int pid, int importance, int pss) {
		RunningAppProcessInfo p = new RunningAppProcessInfo(name, pid, new String[] { name });
		p.importance = importance;
		pssKb.put(pid, pss);
		return p;
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			Integer pss = pssKb.get(pids[i]);
			infos[i].otherPss = pss == null ? 0 : pss;
		}
		return infos;
	}

	@Implementation
	@Override
	protected void killBackgroundProcesses(String packageName) {
		super.killBackgroundProcesses(packageName);
		List<RunningAppProcessInfo> left = new ArrayList<>();
		List<RunningAppProcessInfo> running = getRunningAppProcesses();
		for (RunningAppProcessInfo p : running == null ? left : running) {
			boolean ofPackage = Arrays.asList(p.pkgList).contains(packageName);
			if (!ofPackage || p.importance < RunningAppProcessInfo.IMPORTANCE_SERVICE) {
				left.add(p);
			}
		}
		setProcesses(left);
	}

	@Resetter
	public static void reset() {
		ShadowActivityManager.reset();
		pssKb.clear();
	}
}
