/*
 * Static bridge between the Unity game and a web API for an invite-code feature, plus native
 * Android dialogs that the Unity side uses for invites, ranking names and a loading spinner. init
 * must run first, because it stores the activity and endpoint that the dialog, preference and
 * request methods read. Invite operations build form parameters around the encrypted key from
 * getUniqueId, POST them through RequestBase, parse the JSON with Gson into the small inner
 * classes, save results in the default SharedPreferences, then report back by dialog or
 * UnitySendMessage. Requests block, so dialogs are posted with runOnUiThread, and the invite
 * submit button hands its request to a new thread.
 */
package jp.valdefen.enzbowl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.widget.EditText;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.valdefen.util.Crypto;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * クマWebApiのゾンビボウル用ヘルパークラス
 */
public class KumaApiHelper
{
	/** ログタグ */
	public static final String TAG = "KumaApiHelper";

	/** アプリID */
	public static final String APP_ID = "6";

	/** アプリのAPI URL */
	private static String mEndpointURL;

	/** ActivityLoader Activity */
	static ZbowlActivity activity;

	/** UnityGameObject */
	public static final String UNITY_GAME_OBJECT = "ItemShop";
	/** Unity invite呼び出しメソッド */
	public static final String UNITY_METHOD_INVITATION = "GetInvitationCode";

	/** SettingsキーInviteコード */
	public static final String SETTING_KEY_INVITE_CODE = "KUMA_API_INVITE_CODE";
	/** SettingsキーInvite限度 */
	public static final String SETTING_KEY_INVITE_LIMIT = "KUMA_API_INVITE_LIMIT";
	/** SettingsキーInvite数 */
	public static final String SETTING_KEY_INVITE_COUNT = "KUMA_API_INVITE_COUNT";
	/** SettingsキーInvite消費済 */
	public static final String SETTING_KEY_INVITE_USED = "KUMA_API_INVITE_USED";
	/** SettingsキーInvite済か */
	public static final String SETTING_KEY_INVITE_ALREADY = "KUMA_API_INVITED_ALREADY";

	/** InviteUrlメイン */
	public static final String URL_MAIN = "http://game-api.example/";

	/** 進行中のProgressDialog */
	private static ProgressDialog mProgressDialog;
	/** ランキング用*/
	public static final String UNITY_GAME_OBJECT_RANKING = "RankingController";

	/**
	 * KumaApiHelper初期化
	 * @param ac 初期化の際使用するActivity
	 */
	static public void init(ZbowlActivity ac)
	{
		// アプリのデバッグ/リリースチェック
		int debug_flg = ac.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
		// FLAG_DEBUGGABLE is set for debuggable builds, so a nonzero masked value picks the first
		// branch; the system property read afterwards overrides either choice.
		if( debug_flg != 0 )
		{
			mEndpointURL = "http://game-api.example/";
		}
		else
		{
			mEndpointURL = "http://game-api.example/";
		}
		// 設定 kuma.api.url があればそのAPIを使う
		mEndpointURL = System.getProperty("kuma.api.url", mEndpointURL);

		// Every dialog helper, preference lookup and getUniqueId dereferences this field, so none
		// of them may run before init.
		activity = ac;
	}

	/**
	 * Invite招待コード発行リクエスト
	 */
	static public String RequestInviteCreate()
	{
		// Settingsから招待コードを取得
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// The same key is written after a successful create request below and read by
		// RequestInviteInput and getUniqueId, whose choice of identifier depends on it.
		String aCurrentInviteCode = prefs.getString(SETTING_KEY_INVITE_CODE, "");

		if (aCurrentInviteCode != "")
		{
			// 既に招待コードが存在する場合、すぐにダイアログを表示する
			mInviteCode = aCurrentInviteCode;
			// mInviteCode is set first because the dialog's mail button formats that field, not
			// its argument, when clicked.
			ShowInviteCodeCreateDialog(mInviteCode);
			return aCurrentInviteCode;
		}
		else
		{
			// まだ招待コードが存在しない場合、APIにリクエスト
			List<NameValuePair> post_params = new ArrayList<NameValuePair>();
			post_params.add( new BasicNameValuePair( "app_id", APP_ID ) );
			// This branch runs only when no code is stored, so getUniqueId also takes its no-code
			// branch and derives the key from the stored random UUID.
			post_params.add( new BasicNameValuePair( "user_key", getUniqueId() ) );

			// リクエスト
			try
			{
				// Blocks on the network. A non-200 reply throws out of RequestBase into the catch
				// below, while an I/O failure yields null, which Gson parses to a null object and
				// so to a null return.
				String json = RequestBase( "Invite", "create", post_params );

				// キーリワードの取得に成功したらダイアログを表示する
				Gson gson = new Gson();
				InviteCode reward_key = gson.fromJson( json, InviteCode.class );
				// status is a Boolean, so a reply without it throws on unboxing; the catch logs
				// that and the method returns null as for any other failure.
				if( reward_key != null && reward_key.status == true )
				{
					// キーワードはSettingsに保存
					prefs.edit().putString(SETTING_KEY_INVITE_CODE, reward_key.reward_key).commit();
					mInviteCode = reward_key.reward_key;
					
					// ダイアログ表示
					ShowInviteCodeCreateDialog(mInviteCode);
					return mInviteCode;
				}
			}
			catch( Exception e )
			{
				Log.d( TAG, e.toString() );
			}
		}
		// null means no code was obtained: request failure, status false, or an exception.
		return null;
	}

	/**
	 * Only opens the input dialog; the request itself runs later from the dialog's submit button
	 * on a worker thread.
	 */
	static public void StartInviteInput()
	{
		ShowInviteCodeInputDialog();
	}

	/**
	 * Invite招待コード入力リクエスト
	 */
	static public boolean RequestInviteInput( String inviteCode )
	{
		// Settingsから招待済かを取得
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// After a successful input sets this flag, every later call stops here with the
		// already-invited message and returns false.
		boolean aIsAlready = prefs.getBoolean(SETTING_KEY_INVITE_ALREADY,false);

		if (aIsAlready)
		{
			ShowMessageDialog(activity.getString(R.string.invite_input_error_already), "OK");
		}
		else
		{
			// 招待リンク作成 リクエスト

			// Settingsから招待コードを取得
			String aCurrentInviteCode = prefs.getString(SETTING_KEY_INVITE_CODE, "");
			// The user's own code is ensured first. The input request still goes ahead if the
			// create call below returns status false; only an exception stops it.
			if (aCurrentInviteCode != "")
			{
				// 既に招待コードが発行済なのでキーワードを本体に保存
				mInviteCode = aCurrentInviteCode;
			}
			else
			{
				// まだ招待コードが存在しない場合、APIにリクエスト
				// リクエストパラメータを設定
				List<NameValuePair> post_params = new ArrayList<NameValuePair>();
				post_params.add( new BasicNameValuePair( "app_id", APP_ID ) );
				post_params.add( new BasicNameValuePair( "user_key", getUniqueId() ) );

				// リクエスト
				try
				{
					String json = RequestBase( "Invite", "create", post_params );

					// キーリワードの取得に成功したら保存する
					Gson gson = new Gson();
					InviteCode reward_key = gson.fromJson( json, InviteCode.class );
					if( reward_key != null && reward_key.status == true )
					{
						// Settingsにキーワードを保存
						prefs.edit().putString(SETTING_KEY_INVITE_CODE, reward_key.reward_key).commit();
						mInviteCode = reward_key.reward_key;
					}
				}
				catch( Exception e )
				{
					Log.d(TAG, e.toString());
					// Failure to create the code aborts before the input request, and no dialog is
					// shown on this path.
					return false;
				}

			}


			// 招待キー入力 リクエスト

			// リクエストパラメータを設定
			List<NameValuePair> post_params = new ArrayList<NameValuePair>();
			post_params.add( new BasicNameValuePair( "app_id", APP_ID ) );
			post_params.add( new BasicNameValuePair( "user_key", getUniqueId() ) );
			// The code the user typed is sent as reward_key, the same field name under which the
			// server returns a created code.
			post_params.add( new BasicNameValuePair( "reward_key", inviteCode ) );

			// リクエスト
			try
			{
				String json = RequestBase( "Invite", "input", post_params );

				Gson gson = new Gson();
				Reward reward = gson.fromJson( json, Reward.class );
				// Any parsed response returns true whether or not status is true; only the dialog
				// differs. A null body falls through to the final false.
				if( reward != null )
				{
					// On success the already-invited flag is committed before the dialog and the
					// Unity message, so a repeat submit is rejected by the check at the top.
					if( reward.status == true )
					{
						// 入力完了ダイアログを表示し、Unityにメッセージ送信
						prefs.edit().putBoolean(SETTING_KEY_INVITE_ALREADY, true).commit();
						ShowMessageDialog(activity.getString(R.string.invite_complete), "OK");
						// Goes through the wrapper, so it reaches the InvitationSucceed method on
						// the ItemShop object.
						UnitySendMessage("InvitationSucceed", "OK");
					}
					else
					{
						ShowMessageDialog(activity.getString(R.string.invite_input_error), "OK");
					}
					return true;
				}
			}
			catch (Exception ex)
			{
				// Catches non-200 replies thrown from RequestBase and parse errors, and shows the
				// same message as a status-false reply.
				ShowMessageDialog(activity.getString(R.string.invite_input_error), "OK");
				Log.d(TAG, ex.toString());
				return false;
			}
		}
		return false;
	}

	/**
	 * Builds the dialog on the UI thread. Its submit button starts a new thread because
	 * RequestInviteInput makes a blocking POST, and that method shows the outcome in its own
	 * dialogs.
	 */
	static public void ShowInviteCodeInputDialog()
	{
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				// ダイアログを作成する
				final EditText editText = new EditText( activity );

				// 招待コードの入力画面
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder( activity );
				alertBuilder.setTitle(R.string.invite_title);
				alertBuilder.setMessage(R.string.invite_input_description);
				alertBuilder.setView( editText );

				// キャンセルボタン
				alertBuilder.setNegativeButton(R.string.dialog_button_cancel, null);

				// OKボタン
				alertBuilder.setPositiveButton(R.string.invite_input_submit, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						// Empty input is ignored and the dialog simply closes.
						if (editText.getText().toString().length() > 0)
						{
							// 通信はUIスレッド外で行う
							final String inviteCode = editText.getText().toString();
							new Thread( new Runnable()
							{
								public void run()
								{
									// The boolean result is discarded; the user learns the outcome
									// only from the dialogs and the Unity message inside
									// RequestInviteInput.
									RequestInviteInput(inviteCode);
								}
							} ).start();
						}
					}
				} );

				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		} );
	}

	/**
	 * Invite招待コード報酬支払いステータスリクエスト
	 */
	static public void CheckInviteOwnerStatus()
	{
		// ユニークIDを取得
		String uniqueId = getUniqueId();
		if( uniqueId != null )
		{
			// Settingsを取得
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

			// リクエストパラメータを設定
			List<NameValuePair> post_params = new ArrayList<NameValuePair>();
			post_params.add( new BasicNameValuePair( "app_id", APP_ID ) );
			post_params.add( new BasicNameValuePair( "user_key", uniqueId ) );

			// リクエスト
			try
			{
				// Any exception, including the RuntimeException for a non-200 reply, is swallowed
				// by the empty catch below, leaving the stored count unchanged and showing
				// nothing.
				String json = RequestBase( "Invite", "status", post_params );

				Gson gson = new Gson();
				InviteOwnerStatus inviteOwner = gson.fromJson( json, InviteOwnerStatus.class );
				if( inviteOwner != null )
				{
					// Only an increase is reported. With 2 stored and 3 returned, 3 is committed
					// and "3" is sent to InvitationOwnerSucceed; a repeat call that returns 3
					// sends nothing, and a lower server count never reduces the stored value.
					if( inviteOwner.status == true )
					{
						// 取得したReward数が内部で保持しているReward数より多い場合、Unityに伝える
						if (inviteOwner.reward_count > prefs.getInt(SETTING_KEY_INVITE_COUNT, 0))
						{
							// 新しいReward数を保存する
							prefs.edit().putInt(SETTING_KEY_INVITE_COUNT, inviteOwner.reward_count).commit();
							UnitySendMessage("InvitationOwnerSucceed", "" + inviteOwner.reward_count);
						}
					}
				}
			}
			catch( Exception e )
			{
			}
		}
	}


	/**
	 * Holds the last code obtained or loaded by the two invite methods; the create dialog's mail
	 * button reads it when clicked.
	 */
	static String mInviteCode;

	/**
	 * Shows the code in a field made read-only by removing its key listener, with a button that
	 * opens a mail chooser carrying the code.
	 */
	static public void ShowInviteCodeCreateDialog(final String inviteCode)
	{
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				// ダイアログを作成する
				EditText editText = new EditText( activity );
				editText.setText( inviteCode );
				// 編集不可にする
				editText.setKeyListener(null);

				// 招待コードの表示画面
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder( activity );
				alertBuilder.setTitle(R.string.invite_title);
				alertBuilder.setMessage(R.string.invite_description);
				alertBuilder.setView( editText );

				// キャンセルボタン
				alertBuilder.setNegativeButton(R.string.dialog_button_cancel, null);

				// メールボタン
				alertBuilder.setPositiveButton(R.string.invite_mail_button, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						// メール機能呼び出し
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_mail_title));
						// The body string resource is used as a format pattern, with mInviteCode
						// as its argument.
						String mailBody = String.format(activity.getString(R.string.invite_mail_body), mInviteCode);
						emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody );
						// createChooser always shows the app picker instead of a remembered
						// default.
						activity.startActivity(Intent.createChooser(emailIntent, "Mail"));
					}
				} );

				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		} );
	}

	/**
	 * メッセージダイアログを表示する
	 */
	public static void ShowMessageDialog(final String Message, final String PositiveButtonCaption)
	{
		// Can be called from the request thread because the dialog is built inside runOnUiThread;
		// the title is always the invite title resource.
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				// 入力完了
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder( activity );
				alertBuilder.setTitle(R.string.invite_title);
				alertBuilder.setMessage(Message);
				alertBuilder.setPositiveButton(PositiveButtonCaption, null);

				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		} );
	}

	// ----------------------------------------------------------

	/**
	 * Unity UnitySendMessage をラップ
	 */
	public static void UnitySendMessage(String Method, String argv)
	{
		// Every message sent through this wrapper goes to the ItemShop object; the ranking methods
		// call UnityPlayer directly with RankingController instead.
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, Method, argv );
	}

	static public void ShowRankingInputDialog()
	{
		activity.runOnUiThread( new Runnable()
							  {
								  public void run()
								  {
									  // ダイアログを作成する
									  final EditText editText = new EditText( activity );

									  // 文字列の入力フィルタ：数字英字のみにする
									  InputFilter inputFilter = new InputFilter() {
										  public CharSequence filter(CharSequence source,
																	 int start, int end, Spanned dest, int dstart, int dend) {
											  // The filter sees only the inserted chunk. Typing
											  // "a" passes unchanged, while pasting "ab-c" inserts
											  // nothing because the whole chunk must match. A
											  // deletion arrives as an empty source, fails the
											  // pattern and returns "", which is the deletion
											  // itself, so erasing still works.
											  if (!source.toString().matches("^[0-9a-zA-Z]+$")) {
												  return "";
											  }
											  return source;
										  };
									  };
									  InputFilter[]filters =  {inputFilter};
									  editText.setFilters(filters);


									  // ランキング名の入力画面
									  AlertDialog.Builder alertBuilder = new AlertDialog.Builder( activity );
									  alertBuilder.setTitle(R.string.ranking_title);
									  alertBuilder.setMessage(R.string.ranking_input_description);
									  alertBuilder.setView( editText );

									  // キャンセルボタン
									  alertBuilder.setNegativeButton(R.string.dialog_button_cancel, null);

									  // OKボタン
									  alertBuilder.setPositiveButton(R.string.invite_input_submit, new DialogInterface.OnClickListener()
									  {
										  public void onClick( DialogInterface dialog, int which )
										  {
											  // A non-empty name is sent to sendDataAndUserCreate
											  // on RankingController; empty input closes the
											  // dialog without a message.
											  if (editText.getText().toString().length() > 0)
												  UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_RANKING,"sendDataAndUserCreate",editText.getText().toString());
										  }
									  } );


									  AlertDialog alertDialog = alertBuilder.create();
									  alertDialog.show();
								  }
							  });
	}


	static public void ShowRankingDialog()
	{
		activity.runOnUiThread( new Runnable()
								{
									public void run()
									{
										// ランキング画面
										AlertDialog.Builder alertBuilder = new AlertDialog.Builder( activity );
										alertBuilder.setTitle(R.string.ranking_title);
										alertBuilder.setMessage(R.string.ranking_description);

										// キャンセルボタン
										alertBuilder.setNegativeButton(R.string.dialog_button_cancel, null);

										// OKボタン
										alertBuilder.setPositiveButton(R.string.invite_input_submit, new DialogInterface.OnClickListener()
										{
											public void onClick( DialogInterface dialog, int which )
											{

												// Confirming sends sendData with an empty argument;
												// cancel sends nothing.
												UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_RANKING,"sendData","");
											}
										} );

										AlertDialog alertDialog = alertBuilder.create();
										alertDialog.show();
									}
								} );
	}

	/**
	 * Shows a spinner and keeps it in mProgressDialog so that LoadingStop can dismiss it.
	 */
	static public void LoadingStart()
	{
		activity.runOnUiThread( new Runnable()
							  {
								  public void run()
								  {

									  mProgressDialog = new ProgressDialog(activity);
									  mProgressDialog.setMessage(activity.getResources().getString(R.string.ranking_loading_caption));
									  // Not cancelable, so the back key and outside touches cannot
									  // close it; LoadingStop is the way this class closes it.
									  mProgressDialog.setCancelable(false);
									  mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									  mProgressDialog.show();
								  }
							  });
	}

	static public void LoadingStop()
	{
		// LoadingStartの表示より後に閉じる
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				// LoadingStart must have run first. Both methods queue their work on the UI
				// thread, so calls made in order from one thread run in that order.
				mProgressDialog.dismiss();
			}
		} );
	}

	/**
	 * Works like ShowMessageDialog, but the caller supplies the title.
	 */
	static public void ShowMessage(final String Title,  final  String Message, final String PositiveButtonCaption)
	{
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{

				// 入力完了
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
				alertBuilder.setTitle(Title);
				alertBuilder.setMessage(Message);
				alertBuilder.setPositiveButton(PositiveButtonCaption, null);

				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		} );
	}

    /**
     * Sends Unity's RankingController the same key that is sent as user_key in API requests.
     */
    static public void getUniqueIdOnUnity(){
        String id = getUniqueId();
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_RANKING, "getUniqueId", id);
    }

    /**
     * Picks a raw device identifier, then returns Crypto.encrypt of "6:" followed by the MD5
     * result of that identifier joined to a fixed signing suffix.
     */
    static public String getUniqueId(){
        // Settingsから招待コードを取得
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String aCurrentInviteCode = prefs.getString(SETTING_KEY_INVITE_CODE, "");
        String aCreatedDeviceIdByUUID = prefs.getString(SETTING_KEY_DEVICEID_UUID,"");
        String aid = "";
        if( aCurrentInviteCode != "" ) // 招待コードが発行済の場合
        {
            // Telephony identifiers are tried only when an invite code exists but no UUID has been
            // stored; in every other case the stored UUID is used, created first if absent.
            if( aCreatedDeviceIdByUUID == "" )  // UUIDのアイディを作っていない場合
            {
                // アプリIDの取得
                TelephonyManager aTelephonyManager = (TelephonyManager)activity.getSystemService( Context.TELEPHONY_SERVICE );
                // Returns the empty raw id directly, skipping the hashing and encryption below.
                if( aTelephonyManager == null ) return aid;

                // アプリID取得
                aid = aTelephonyManager.getDeviceId();
                // The fallbacks run in order: device ID, SIM serial, subscriber ID, line number,
                // then the stored UUID. Each step runs only when the one before returned null.
                if( aid == null )
                {
                    aid = aTelephonyManager.getSimSerialNumber();
                } // デバイスIDが無い場合

                if( aid == null )
                {
                    aid = aTelephonyManager.getSubscriberId();
                } // SIMIDが無い場合

                if( aid == null )
                {
                    aid = aTelephonyManager.getLine1Number();
                } // SubscriberIDが無い場合

                if( aid == null )
                {
                    aid = getDeviceIdFromUUID();
                }
            }
            else
            {
                aid = getDeviceIdFromUUID();
            }
        }
        else
        {
            aid = getDeviceIdFromUUID();
        }

        // {APP_ID}:{MD5(デバイスID:署名キー)} を暗号化した文字列を返す

        String user_key = "";
        try
        {
            // Example: raw id X becomes "X:" plus the suffix, its MD5 result M gives "6:M", and
            // that string is what Crypto.encrypt receives.
            user_key = aid + ":" + "SIG_KEY_PLACEHOLDER";
            String md5str = Crypto.encryptMD5(user_key);
            user_key = APP_ID + ":" + md5str;
            return Crypto.encrypt(user_key);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached only when a crypto call throws; the stack trace is printed and an empty key is
        // returned.
        return "";
    }

	// ----------------------------------------------------------
	/**
	 * デバイス識別のためのデバイスID
	 * UUIDから自前で構築し、Settingsに保存する
	 */
	private static String SETTING_KEY_DEVICEID_UUID = "KUMA_API_DEVICE_ID_UUID";
	/**
	 * Generates the identifier once: a random UUID string followed by Crypto.getGuestSeed(),
	 * committed so that later calls return the same value until the app data is cleared.
	 */
	private static String getDeviceIdFromUUID()
	{
		String result = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		result = prefs.getString(SETTING_KEY_DEVICEID_UUID, "");
		// A zero-length stored value is treated as absent and replaced.
		if( result.length() == 0 )
		{
			String guestseed = Crypto.getGuestSeed();
			result = UUID.randomUUID().toString() + guestseed;
			prefs.edit().putString(SETTING_KEY_DEVICEID_UUID, result).commit();
		}

		return result;
	}

	// ----------------------------------------------------------
	/**
	 * POSTリクエスト生成＆送信
	 */
	public static String
	RequestBase( String controller, String method, List<NameValuePair> requestParams )
	{
		// Returns the UTF-8 body only for HTTP 200. A 404 or any other status throws a
		// RuntimeException that passes through to the caller, while protocol and I/O errors are
		// swallowed and leave the result null.
		String response_str = null;
		HttpClient httpClient = new DefaultHttpClient();
		// The URL is the endpoint chosen in init followed by controller/method, for example
		// Invite/create, so mEndpointURL must already be set.
		HttpPost request = new HttpPost( mEndpointURL + controller + "/" + method );
		try
		{
			// The parameters are sent as an application/x-www-form-urlencoded body.
			request.setEntity(new UrlEncodedFormEntity(requestParams, "UTF-8"));
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}

		try
		{
			HttpResponse response = httpClient.execute( request );

			switch( response.getStatusLine().getStatusCode() )
			{
				case HttpStatus.SC_OK:
					response_str = EntityUtils.toString(response.getEntity(), "UTF-8");
					break;

				case HttpStatus.SC_NOT_FOUND:
					throw new RuntimeException("NoData");

				default:
					throw new RuntimeException("Error");
			}
		}
		catch( ClientProtocolException e )
		{
		}
		catch( IOException e )
		{
		}
		finally
		{
			// A new client is created for each request, and its connection manager is shut down on
			// every exit, including the thrown status cases.
			httpClient.getConnectionManager().shutdown();
		}

		return response_str;
	}

	// ----------------------------------------------------------
	class InviteCode
	{
		/**
		 * Gson target for Invite/create, whose field names must match the JSON keys. status is a
		 * Boolean, so a missing key leaves it null and the callers' status == true test throws,
		 * which their catch blocks absorb.
		 */
		Boolean status;
		String reward_key;
		String message;
	}

	class InviteOwnerStatus
	{
		/**
		 * Gson target for Invite/status; only status and reward_count are read, and reward_count
		 * is 0 when the key is absent.
		 */
		Boolean status;
		int reward_limit;
		int reward_count;
		String message;
	}

	class Reward
	{
		/**
		 * Gson target for Invite/input; callers read only status.
		 */
		Boolean status;
		String message;
	}
}
