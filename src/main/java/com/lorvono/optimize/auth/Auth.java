/*
 * Checks a license serial against a remote activation service and keeps the accepted serial in the
 * private "PreferencesFile" preferences. onAuthSN runs onlineauth on a new thread. onlineauth
 * posts an XML form built from the hardware id (derived in the constructor), the serial and the
 * app build, and xmlParser turns the reply into a status code. The code goes to messageHandle,
 * which saves the serial on status 1, shows a toast otherwise and calls the registered listener.
 * The same preferences hold a daily success date and a has-authenticated flag. auth_error is
 * shared state that xmlParser may overwrite and onlineauth returns on failure.
 */
package com.lorvono.optimize.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/***
 * 认证SN接口类：
 * 
 * @注意：SN号是保存在一个PreferencesFile.xml文件中，认证成功后，会将有效的SN保存在该文件中
 * @see 1：提供一个方法{@link #getAuthSn(Context ctx)};获取当前有效的SN。没有返回“NO_SERIAL”。
 *      2：提供认证接口{@link #onAuthSN(String)};调用该接口的过程中，将根据各种情况调用{@link IAuthSuccessListener}
 *      里面的认证成功/认证失败;
 * 
 */
public class Auth {
	/** 保存认证序列号到SharePreferences中的key */
	public static final String KEY_AUTH_SERIAL = "auth_serial";
	/** 认证是否已经付款成功 */
	public static final String KEY_AUTH_IS_BUY_SUCCESS = "auth_is_buy_success";
	/** 没有序列号时的默认值 */
	public static String STR_NO_SERIAL = "NO_SERIAL";

	private Context ctx;
	private Intent intent;

	/**
	 * HWID is computed here, so the device id lookups run on the constructing thread.
	 * messageHandle is created with the no-argument Handler constructor during field
	 * initialisation, so it is bound to that same thread's looper.
	 */
	public Auth(Context ctx, Intent intent) {
		this.ctx = ctx;
		this.intent = intent;
		getHWID();
	}

	public Auth(Context ctx) {
		this(ctx, null);
	}

	/** 返回当前可以的SN 没有返回NO_SERIAL */
	public static String getAuthSn(Context ctx) {
		// Holds a serial only after a status-1 result wrote it through saveSn; otherwise this
		// returns the NO_SERIAL default.
		SharedPreferences settings = ctx.getSharedPreferences("PreferencesFile",
				Context.MODE_PRIVATE);
		return settings.getString(KEY_AUTH_SERIAL, STR_NO_SERIAL);
	}

	/** 保存认证成功的SN到系统空间的SharePreferences中 */
	private void saveSn(String sn) {
		SharedPreferences settings = ctx.getSharedPreferences("PreferencesFile",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_AUTH_SERIAL, sn);
		// commit writes synchronously, so getAuthSn sees the new serial as soon as saveSn returns.
		editor.commit();
	}

	/**
	 * 校验当前认证的SN是否有效
	 */
	public void checkSn() {
		// With no stored serial the listener fails at once on the caller's thread. Otherwise the
		// stored serial is rechecked through the same asynchronous path as a newly entered one.
		String sn = getAuthSn(ctx);
		if (sn.equals(STR_NO_SERIAL)) {
			if (listener != null)
				listener.onAuthFailed();
		} else {
			onAuthSN(sn);
		}
	}

	private String HWID;
	private String SN;
	private String urlhost = "http://auth.example/Activation/requestActivation";
	private String mailurl = "http://mail.example/sendmail.php";
	/**
	 * Reloaded from preferences on every onlineauth call and read by the response handler to
	 * decide how a non-200 reply counts.
	 */
	private boolean hasAuthed = false;
	/**
	 * Status returned on failure paths. It starts at 20, which messageHandle shows as its default
	 * network-failure message. xmlParser overwrites it with the server's detail code, and that
	 * value stays for later calls on this instance.
	 */
	private int auth_error = 20;

	private void getHWID() {
		String ANDROID_ID = Settings.System.getString(
				ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = tm.getDeviceId();
		// The fixed fallback applies only when both ids are empty. If just one is null, string
		// concatenation inserts the text "null" in its place.
		if (TextUtils.isEmpty(ANDROID_ID) && TextUtils.isEmpty(deviceID)) {
			/***
			 * 适合于当手机信息获取不到的情况
			 */
			this.HWID = "123456789";
		} else {
			this.HWID = ANDROID_ID + deviceID;
		}
	}

	/***
	 * 在线认证接口
	 * 
	 * @param sn
	 *            输入的认证序列号
	 */
	public void onAuthSN(final String sn) {

		// Each call starts its own thread, with nothing preventing overlapping calls. The blocking
		// network work stays off the caller's thread, and the status comes back as message 100.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = onlineauth(ctx, HWID,
						"JP-KS-KSM-MASTER-1000", sn);
				Message msg = messageHandle.obtainMessage();
				msg.what = 100;
				msg.arg1 = status;
				msg.obj = sn;
				messageHandle.sendMessage(msg);
			}
		}).start();
	}

	Handler messageHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				int auth_result = msg.arg1;
				// Status 1 means accepted. Codes 2 to 8 show the matching server or input message,
				// with 6 and 7 sharing one. -1, 20 and any other value fall to the network-failure
				// message. For example, a server detail of 3 shows the serial-does-not-exist
				// toast.
				switch (auth_result) {
				// 认证成功
				case 1:
					// This is the only place the serial is persisted, so a failed check leaves any
					// previously saved serial in place.
					saveSn((String) msg.obj);
					if (listener != null)
						listener.onAuthSuccess("");

					break;
				// 入力いただいたシリアルで登録できるライセンス数を超えています。
				case 2:
					Toast.makeText(ctx, "入力いただいたシリアルで登録できるライセンス数を超えています。",
							Toast.LENGTH_LONG).show();
					break;
				// 入力いただいたシリアルは存在していません。
				case 3:
					Toast.makeText(ctx, "入力いただいたシリアルは存在していません。", Toast.LENGTH_LONG)
							.show();
					break;
				// 入力いただいたシリアルとセキュリティのバージョンが一致していません。
				case 4:
					Toast.makeText(ctx,
							"入力いただいたシリアルとセキュリティのバージョンが一致していません。",
							Toast.LENGTH_LONG).show();
					break;
				// 入力いただいたシリアルは有効期限が切れています。
				case 5:
					Toast.makeText(ctx, "入力いただいたシリアルは有効期限が切れています。",
							Toast.LENGTH_LONG).show();
					break;
				// 入力いただいたシリアルは無効化されています。
				case 6:
					Toast.makeText(ctx, "入力いただいたシリアルは無効化されています。",
							Toast.LENGTH_LONG).show();
					break;
				case 7:
					Toast.makeText(ctx, "入力いただいたシリアルは無効化されています。",
							Toast.LENGTH_LONG).show();
					break;
				// シリアル番号を入力してください。
				case 8:
					Toast.makeText(ctx, "シリアル番号を入力してください。", Toast.LENGTH_LONG)
							.show();
					break;
				case -1:
				default:
					Toast.makeText(ctx, "認証に失敗しました。ネットワーク接続状態をご確認ください。",
							Toast.LENGTH_LONG).show();
					break;
				}
				/***
				 * 认证返回的不是1(成功)的情况下，则认证失败
				 */
				if (auth_result != 1 && listener != null)
					listener.onAuthFailed();
			}
		}
	};

	/***
	 * 发起RPC请求所需要的HttpPost
	 */
	private HttpPost getHttpPost(String prodVersion, String serial)
			throws UnsupportedEncodingException, PackageManager.NameNotFoundException {
		HttpPost method = new HttpPost(urlhost);
		String packegeName = ctx.getPackageName();
		PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
				packegeName, PackageManager.GET_META_DATA);
		// Joins versionName and versionCode; for example "1.2" and 5 give "1.2--5".
		String buildId = packageInfo.versionName + "--"
				+ packageInfo.versionCode;

		// Only the serial is HTML-escaped; the hardware id, product version and build id are
		// inserted as they are. The whole document is sent as the single url-encoded form field
		// "xml".
		String para = "<data>" + "<hwId>" + HWID + "</hwId>" + "<sn>" + TextUtils.htmlEncode(serial)
				+ "</sn>" + "<productVersion>" + prodVersion + "</productVersion>"
				+ "<buildId>" + buildId + "</buildId>" + "</data>";
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
		pairs.add(new BasicNameValuePair("xml", para));
		method.setEntity(new UrlEncodedFormEntity(pairs));
		return method;
	}

	/***
	 * 在线检测激活信息，必须同步调用
	 */
	public int onlineauth(Context context, String ANDROID_ID,
			String prodVersion, String serial) {
		// NO_SERIAL and the empty string are rejected before any network work. An empty entry
		// yields 8, which messageHandle shows as the enter-a-serial prompt.
		if (serial.equals(STR_NO_SERIAL))
			return auth_error;

		if (serial.equals(""))
			return 8;
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String today = formatter.format(cal.getTime());

		SharedPreferences settings = context.getSharedPreferences(
				"PreferencesFile", Context.MODE_PRIVATE);
		String lasttime = settings.getString("today_is_ok", "1970-01-01");
		hasAuthed = settings.getBoolean("KMS_hasAuthed", false);
		// A success already recorded today (yyyy-MM-dd in the default time zone) returns 1 without
		// contacting the server.
		if (today.equals(lasttime)) {
			return 1;
		} else {
			try {
				String result = "";
				SharedPreferences.Editor editor = settings.edit();

				HttpPost method = getHttpPost(prodVersion, serial);

				HttpClient client = new DefaultHttpClient();
				// Connection timeout 3000 ms and socket timeout 5000 ms bound how long the worker
				// thread blocks.
				client.getParams().setParameter("http.connection.timeout",
						3000);
				client.getParams().setParameter("http.socket.timeout", 5000);
				try {
					try {
						result = client.execute(method,
								new ResponseHandler<String>() {
									@Override
									public String handleResponse(
											HttpResponse response)
											throws ClientProtocolException,
											IOException {
										String result = "";
										switch (response.getStatusLine()
												.getStatusCode()) {
										// For a 200 reply, xmlParser decides: 1 becomes real_succ
										// and -1 becomes real_failed. Any other HTTP status counts
										// as success only for a device that has already
										// authenticated.
										case 200:
											String reuslt = EntityUtils
													.toString(
															response.getEntity(),
															"UTF-8");
											result = xmlParser(reuslt) == 1 ? "real_succ"
													: "real_failed";
											break;
										default:
											result = hasAuthed ? "succ"
													: "failed";
											break;
										}
										return result;
									}
								});
						android.util.Log.d("result", result);
					} catch (ClientProtocolException e) {
						result = "failed";
						
						// The wrapped exception leaves this try. For a device not yet
						// authenticated it reaches the outer catch and becomes auth_error.
						throw new RuntimeException(e);
					} catch (IOException e) {
						result = "failed";
						
						throw new RuntimeException(e);
					}
				} finally {
					client.getConnectionManager().shutdown();
					// 已经认证过时，即使请求出错也在这里返回结果
					if (hasAuthed) {
						if (!TextUtils.isEmpty(result)
								&& result.equals("real_succ")) {
							editor.putString("today_is_ok", today);
							editor.commit();
						}
						return (result.equals("real_failed") || result
								.equals("failed")) ? auth_error : 1;
					}
				}

				// 没有认证过，如果请求网络失败，直接返回失败
				if (result.equals("real_succ")) {
					editor.putString("today_is_ok", today);
					editor.putBoolean("KMS_hasAuthed", true);
					editor.commit();
					return 1;
				} else {
					if (result.equals("real_failed")) {
						return auth_error;
					} else {
						// hasAuthed is false at this point, so this yields auth_error.
						return hasAuthed ? 1 : auth_error;
					}
				}
			}
			catch (Exception e){
				// Covers package lookup, encoding and the rethrown network exceptions; all of them
				// map to auth_error.
				android.util.Log.d("",e.getMessage());
				return auth_error;
			}
		}
	}

	/** 解析XML返回的错误码 */
	private int xmlParser(String result) {
		// Holds the text of the last resultCode element; the outcome depends only on whether it
		// ends in "0".
		String tagText_result = "";
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPull = factory.newPullParser();
			xmlPull.setInput(new StringReader(result));
			int eventType = xmlPull.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					String tagName = xmlPull.getName();
					if (tagName.equals("resultCode")) {
						// Advancing here means the loop's own next() then skips one further event.
						eventType = xmlPull.next();
						if (xmlPull.getEventType() == XmlPullParser.TEXT) {
							String tagText = xmlPull.getText();
							tagText_result = tagText;
						}
					}
					// detail is read only when a resultCode ending in 0 appeared earlier in the
					// document. For example, resultCode "100" followed by detail "3" sets
					// auth_error to 3 and the method returns -1.
					if (tagName.equals("detail")) {
						if (tagText_result.endsWith("0")) {
							eventType = xmlPull.next();
							if (xmlPull.getEventType() == XmlPullParser.TEXT) {
								String tagText = xmlPull.getText();
								auth_error = Integer.parseInt(tagText);
							}
						}
					}
					break;

				case XmlPullParser.END_TAG:
					break;
				default:
					break;

				}
				eventType = xmlPull.next();
			}

		} catch (Exception e) {
			// Any exception while parsing returns 1.
			return 1;
		}
		// No resultCode, or one not ending in 0, yields 1.
		if (tagText_result.endsWith("0"))
			return -1;
		else
			return 1;
	}

	/*** 注册认证成功的认证接口 */
	public void setOnAuthSuccessListener(IAuthSuccessListener list) {
		this.listener = list;
	}

	/**
	 * Read when messageHandle handles a result, not when onAuthSN is called, so it can be set up
	 * to that moment. If it is null, results only show toasts.
	 */
	IAuthSuccessListener listener;

	/**
	 * Callbacks run on the thread whose looper messageHandle uses. onAuthSuccess is passed an
	 * empty string.
	 */
	public interface IAuthSuccessListener {

		void onAuthSuccess(String sn);

		void onAuthFailed();
	}
}
