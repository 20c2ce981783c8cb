/*
 * Checks the trust-list screen reached from settings and its effect on background cleaning. Trust
 * entries are seeded through TaskMgrActivityTest.trust. backgroundCleanKills runs TaskBkgClean
 * over a fixed set of running processes and reports which apps it killed, which shows which
 * trusted apps it now spares. One test removes a trusted app and sees it killed; the other adds
 * one through the add dialog and sees it spared.
 */
package com.lorvono.optimize.task;

import static com.lorvono.optimize.task.TaskMgrActivityTest.GAME;
import static com.lorvono.optimize.task.TaskMgrActivityTest.MAIL;
import static com.lorvono.optimize.task.TaskMgrActivityTest.idleUntil;
import static com.lorvono.optimize.task.TaskMgrActivityTest.install;
import static com.lorvono.optimize.task.TaskMgrActivityTest.running;
import static com.lorvono.optimize.task.TaskMgrActivityTest.trust;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvono.optimize.accelerate.TaskBkgClean;
import com.lorvono.optimize.set.SetActivity;
import com.lorvono.optimize_oem9.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRunningApps.class)
public class TaskTrustActivityTest {
	Context ctx = RuntimeEnvironment.getApplication();
	ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

	@Before
	public void device() {
		// Only Mail and Game are installed, so any other trusted package has no installed app
		// behind it.
		install(ctx, MAIL, "Mail");
		install(ctx, GAME, "Game");
	}

	/**
	 * Opens the trust list the way a user does, from the settings row. It checks that the started
	 * intent targets TaskTrustActivity and waits until the loading spinner is gone.
	 */
	TaskTrustActivity openFromSettings() throws InterruptedException {
		SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		set.findViewById(R.id.set_process).performClick();
		Intent next = shadowOf(set).getNextStartedActivity();
		assertEquals(TaskTrustActivity.class.getName(), next.getComponent().getClassName());
		TaskTrustActivity act = Robolectric.buildActivity(TaskTrustActivity.class, next).setup().get();
		idleUntil(() -> act.findViewById(R.id.tasktrust_pb_loading).getVisibility() == View.GONE);
		return act;
	}

	static List<String> labels(ListView lv, int nameId) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			rows.add(((TextView) lv.getChildAt(i).findViewById(nameId)).getText().toString());
		}
		return rows;
	}

	/** What a background clean (accelerate/TaskBkgClean) kills now. */
	List<String> backgroundCleanKills() throws InterruptedException {
		// Starts from both candidates and keeps only those no longer running after the clean, in
		// the order Mail, Game.
		List<String> before = new ArrayList<>(Arrays.asList(MAIL, GAME));
		// Resets the running list on every call, so Mail (cached) and Game (service) are both
		// killable again whatever earlier calls killed.
		shadowOf(am).setProcesses(Arrays.asList(
				ShadowRunningApps.process("com.lorvono.optimize_oem9", 100, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 20000),
				ShadowRunningApps.process(MAIL, 101, RunningAppProcessInfo.IMPORTANCE_CACHED, 30000),
				ShadowRunningApps.process(GAME, 102, RunningAppProcessInfo.IMPORTANCE_SERVICE, 50000)));
		// -1 means the completion callback hasn't run yet; the callback overwrites it with the
		// number of apps killed.
		int[] count = { -1 };
		TaskBkgClean clean = new TaskBkgClean(ctx);
		clean.setCleanComplete(n -> count[0] = n);
		clean.start(true);
		idleUntil(() -> count[0] >= 0);
		before.removeIf(pkg -> running(am, pkg));
		// The callback's count must match the number of packages that actually stopped.
		assertEquals(before.size(), count[0]);
		return before;
	}

	/**
	 * Trusted Mail is spared while Game is killed, and the uninstalled trusted package isn't
	 * listed. Removing Mail empties the list and shows the tip, and the next clean kills both
	 * apps.
	 */
	@Test
	public void settingsRowOpensTrustListWhoseRemovalLetsTheAppBeKilled() throws Exception {
		trust(ctx, MAIL);
		trust(ctx, "com.example.uninstalled");
		assertEquals(Arrays.asList(GAME), backgroundCleanKills());

		TaskTrustActivity act = openFromSettings();
		ListView lv = act.findViewById(R.id.tasktrust_lv_result);
		assertEquals(Arrays.asList("Mail"), labels(lv, R.id.taskmgr_trust_trusteditem_name));
		lv.getChildAt(0).findViewById(R.id.taskmgr_trust_trusteditem_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, lv.getChildCount());
		assertEquals(View.VISIBLE, act.findViewById(R.id.tasktrust_tv_tip).getVisibility());
		assertEquals(Arrays.asList(MAIL, GAME), backgroundCleanKills());
	}

	/**
	 * The add dialog offers only installed apps that aren't trusted yet, so Game is missing from
	 * it. After Mail is checked and added, both are listed with Game first, and the clean kills
	 * neither.
	 */
	@Test
	public void addDialogOffersUntrustedInstalledAppsAndTrustsTheCheckedOnes() throws Exception {
		trust(ctx, GAME);
		TaskTrustActivity act = openFromSettings();
		act.findViewById(R.id.tasktrust_btn_op_add).performClick();
		TaskTrustDialog dlg = (TaskTrustDialog) ShadowDialog.getLatestDialog();
		idleUntil(() -> dlg.findViewById(R.id.tasktrust_dlg_pb_loading).getVisibility() == View.GONE);
		ListView offered = dlg.findViewById(R.id.tasktrust_dlg_lv_result);
		List<String> names = labels(offered, R.id.listitem_trustapp_name);
		assertTrue(names.contains("Mail"));
		assertFalse(names.contains("Game"));
		((CheckBox) offered.getChildAt(names.indexOf("Mail")).findViewById(R.id.listitem_trustapp_check)).performClick();
		dlg.findViewById(R.id.tasktrust_dlg_btn_op_add).performClick();
		ListView lv = act.findViewById(R.id.tasktrust_lv_result);
		// Waits for the dialog to close and the list to show both rows.
		idleUntil(() -> !dlg.isShowing() && lv.getChildCount() == 2);
		assertEquals(Arrays.asList("Game", "Mail"), labels(lv, R.id.taskmgr_trust_trusteditem_name));
		assertEquals(Arrays.asList(), backgroundCleanKills());
	}
}
