/*
 * Robolectric tests for ZbowlActivity and the helpers it sets up, plus static helpers that
 * InviteTest and UnityHostExample import: launch builds the activity, unity reads back what
 * UnityPlayer logged under the tag Unity, dialog and click work the latest dialog, and link makes
 * a view intent. Each test launches the activity before calling the helpers.
 */
package jp.valdefen.enzbowl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZbowlActivityTest
{
	static ZbowlActivity launch(Intent intent)
	{
		// setup() runs the lifecycle through onCreate and on to resume, so the helpers are
		// initialised before this returns.
		return Robolectric.buildActivity(ZbowlActivity.class, intent).setup().get();
	}

	/** Messages that reached the Unity stand-in. */
	static List<String> unity()
	{
		List<String> out = new ArrayList<String>();
		// ShadowLog keeps every entry of the test in order, so the list holds all messages since
		// it began, as Object.method(arg).
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) out.add(item.msg);
		return out;
	}

	static AlertDialog dialog()
	{
		// Latest dialog shown in this test, or null if none.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog)
	{
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idle runs the tasks the tap posted, so its effects can be checked right after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startJoinsTheHelpers()
	{
		ZbowlActivity activity = launch(null);
		KumaApiHelper.ShowMessage("t", "m", "b");
		assertTrue(dialog().isShowing());
		KumaInstallChecker.launchKumaHomeMarket();
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		// Launched with no link, so the reward must stay off.
		assertFalse(RewardHelper.getInterstitialRewardEnable());
	}

	@Test
	public void rankingNameSendsOnlyLettersAndDigits()
	{
		launch(null);
		KumaApiHelper.ShowRankingInputDialog();
		AlertDialog dialog = dialog();
		EditText name = (EditText) shadowOf(dialog).getView();
		// A space and '!' make the name invalid, so nothing may reach Unity; Zombie42 has only
		// letters and digits and is sent.
		name.setText("ab c!");
		click(dialog);
		assertEquals(new ArrayList<String>(), unity());

		KumaApiHelper.ShowRankingInputDialog();
		dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText("Zombie42");
		click(dialog);
		assertEquals(List.of("RankingController.sendDataAndUserCreate(Zombie42)"), unity());
	}

	@Test
	public void rankingDialogSendsData()
	{
		ZbowlActivity activity = launch(null);
		KumaApiHelper.ShowRankingDialog();
		assertEquals(activity.getString(R.string.ranking_description), shadowOf(dialog()).getMessage().toString());
		click(dialog());
		assertEquals(List.of("RankingController.sendData()"), unity());
	}

	@Test
	public void loadingShowsAndStops() throws InterruptedException
	{
		ZbowlActivity activity = launch(null);
		KumaApiHelper.LoadingStart();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(activity.getString(R.string.ranking_loading_caption), shadowOf(progress).getMessage().toString());
		KumaApiHelper.LoadingStop();
		assertFalse(progress.isShowing());

		// The same calls from a thread other than the main one; after idle runs what they posted,
		// the latest dialog must be closed.
		Thread unityThread = new Thread(() -> { KumaApiHelper.LoadingStart(); KumaApiHelper.LoadingStop(); });
		unityThread.start();
		unityThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void messageShowsTitleMessageAndButton()
	{
		launch(null);
		KumaApiHelper.ShowMessage("Title", "Message", "Close");
		assertEquals("Title", shadowOf(dialog()).getTitle().toString());
		assertEquals("Message", shadowOf(dialog()).getMessage().toString());
		assertEquals("Close", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void uniqueIdIsStable()
	{
		launch(null);
		KumaApiHelper.getUniqueIdOnUnity();
		KumaApiHelper.getUniqueIdOnUnity();
		List<String> sent = unity();
		assertEquals(2, sent.size());
		// The ID between the parentheses must be at least one character, and equal on both calls.
		assertTrue(sent.get(0).matches("RankingController\\.getUniqueId\\(.+\\)"));
		assertEquals(sent.get(0), sent.get(1));
	}

	@Test
	public void companionAppIsCheckedLaunchedAndShownInMarket()
	{
		ZbowlActivity activity = launch(null);
		PackageInfo info = new PackageInfo();
		info.packageName = "jp.valdefen.ktbnews";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// Installed with FLAG_SYSTEM the package must count as absent; the same package without
		// flags counts as installed.
		info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(activity.getPackageManager()).installPackage(info);
		assertFalse(KumaInstallChecker.checkInstallKumaHome());
		info.applicationInfo.flags = 0;
		shadowOf(activity.getPackageManager()).installPackage(info);
		assertTrue(KumaInstallChecker.checkInstallKumaHome());

		KumaInstallChecker.launchKumaHomeApp();
		// Launching opens this activity class of the companion package.
		assertEquals("jp.valdefen.ktbnews.KtbNewsTabActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		KumaInstallChecker.launchKumaHomeMarket();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=jp.valdefen.ktbnews", market.getDataString());
	}

	static Intent link(String url)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	@Test
	public void rewardOnlyFromKtbappLinkAndOnce()
	{
		// Only a link to host jp.valdefen.enzbowl under /ktbapp turns the reward on: /other and
		// host example.org fail, /ktbapp/top passes.
		launch(link("enzbowl://jp.valdefen.enzbowl/other"));
		assertFalse(RewardHelper.getInterstitialRewardEnable());
		launch(link("enzbowl://example.org/ktbapp"));
		assertFalse(RewardHelper.getInterstitialRewardEnable());
		launch(link("enzbowl://jp.valdefen.enzbowl/ktbapp/top"));
		assertTrue(RewardHelper.getInterstitialRewardEnable());

		// Once cleared, the same link no longer turns it on, so the reward is given once.
		RewardHelper.setInterstitialRewardEnable(false);
		launch(link("enzbowl://jp.valdefen.enzbowl/ktbapp/top"));
		assertFalse(RewardHelper.getInterstitialRewardEnable());
	}
}
