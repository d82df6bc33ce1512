/*
 * Decides whether the current launch earns a one-time interstitial reward and stores whether it
 * has been received. init stores the activity. checkInterstitialReward then inspects the launching
 * intent and sets the in-memory flag, getInterstitialRewardEnable combines that flag with the
 * stored value, and setInterstitialRewardEnable updates both. The preference holds 0 until a
 * reward is marked received (1), after which checks no longer enable it.
 */
package jp.valdefen.enzbowl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

public class RewardHelper
{
	/** 広告報酬用インテントパス */
	static private final String KTBAPP_PATH_IDENTIFIER = "/ktbapp";
	/** SharedPreference広告報酬キー */
	static private final String PREFS_KEY_INTER_REWARD_RECV = "InterstitialRewardReceived";
	/** 広告報酬Flag */
	static public boolean isInterstitialRewardEnable = false;

	/**
	 * RewardHelper初期化
	 * @param ac 初期化の際使用するActivity
	 * @param conf 初期化の際使用するConfig
	 */
	static public void init(Activity ac, Config conf)
	{
		// activity must be set before any reward method runs, since each one reads its intent or
		// application context.
		activity = ac;
		config = conf;
	}

	//---------------------------------------------------------
	
	/**
	 * 報酬判定
	 */
	static public void checkInterstitialReward()
	{
		// デフォルト：報酬未支払い
		isInterstitialRewardEnable = false;

		// 既に受け取っている 支払い済みの場合は無視
		if( getInterstitialRewardReceived() == 1 ) return;

		// アプリ起動条件をチェック
		// ⇒URLスキームを使って、アプリ起動の情報を取得する
		Intent intent = activity.getIntent();
		if( intent != null )
		{
			String action = intent.getAction();
			// Only ACTION_VIEW launches with data can enable the reward; a normal launcher start
			// leaves the flag false.
			if( Intent.ACTION_VIEW.equals( action ) )
			{
				Uri uri = intent.getData();

				if( uri != null )
				{
					String host = uri.getHost();
					String path = uri.getPath();
					Log.i( "RewardHelper", "URL Scheme" + host + path );
					// Example: a URI whose host equals this app's package name and whose path is
					// /ktbapp/open enables the reward; the same host with path /home, or any other
					// host, leaves it false.
					if( host != null && host != "" && path != null && path != "" )
					{
						// 自分のアプリのURLから起動された場合
						if( host.equals( activity.getPackageName() ) )
						{
							// パスが/ktbappで始まる場合のみ報酬を有効にする
							if (path.startsWith(KTBAPP_PATH_IDENTIFIER))
							{
								Log.i("RewardHelper", "Reward is enable");

								isInterstitialRewardEnable = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 報酬取得状態
	 */
	static public boolean getInterstitialRewardEnable()
	{
		// True only if this launch enabled the reward and the stored value is still 0, so it turns
		// false once setInterstitialRewardEnable(false) records receipt.
		return isInterstitialRewardEnable && getInterstitialRewardReceived() == 0;
	}

	/**
	 * 報酬受け取り状態
	 */
	static public void setInterstitialRewardEnable( boolean flag )
	{
		isInterstitialRewardEnable = flag;
		// The mapping is inverted: false marks the reward received (1) and blocks later launches,
		// while true resets it to 0.
		setInterstitialRewardReceived( flag ? 0 : 1 );
	}

	/**
	 * 報酬受け取りSharedPreference
	 */
	static private int getInterstitialRewardReceived()
	{
		Context context = activity.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		// Defaults to 0 when never written, meaning not yet received.
		return prefs.getInt( PREFS_KEY_INTER_REWARD_RECV, 0 );
	}
	static private void setInterstitialRewardReceived( int value )
	{
		Context context = activity.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		prefs.edit().putInt(PREFS_KEY_INTER_REWARD_RECV, value).commit();
	}

	// ----------------------------------------------------------

	static private Activity activity;
	static private Config config;

}
