/*
 * Gathers app settings from manifest meta-data and device facts (model, OS release, locale, IMEI
 * or a stored random id, screen metrics) into one singleton, then joins them into a query string
 * that later requests reuse. The private constructor is reached only through the static getters.
 * It loads the metadata, falls back from userId to deviceId, builds requestParams and starts an
 * InitTask. ShowAdsOffers adds a fresh timestamp and a hash verifier, then opens AdsOffersWebView.
 * The static handle*Response methods parse server XML and notify the static listener fields that
 * GetAmount, AddAmount and SpendAmount set just before they start their tasks, so a newer call
 * replaces the listener an earlier response would reach.
 */
package com.sydedor.AdPublisher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

import org.w3c.dom.Document;

/**
 * 广告发布者SDK主连接类（单例）。
 */
public class AdPublisherConnect {

	/** SDK内部使用：唯一实例 */
	private static AdPublisherConnect instance = null;
	/** SDK内部使用：应用的上下文 */
	private Context context = null;
	
	/** 用户标识符，如不提供，则使用设备标识符作为默认值 */
	String userId = "";

	/** 设备标识符，可由元数据DEVICE_ID指定，否则取自系统（IMEI） */
	String deviceId = "";
	/** 设备名称 */
	private String deviceName = "";
	/** 设备类型，固定为android */
	private String deviceType = "";
	/** 设备系统版本 */
	private String osVersion = "";
	/** 设备所在国家代码 */
	private String countryCode = "";
	/** 设备所用语言代码 */
	private String languageCode = "";
	/** 应用ID，取自元数据DTN_APP_ID */
	String appId = "";
	/** 密钥，取自元数据DTN_SECRET_KEY */
	String secretKey = "";
	/** 打开广告页时的时间戳（毫秒数） */
	String timestamp = "";
	/** 屏幕密度（每英寸点数 dpi） */
	private String screenDensity = "";
	/** 屏幕宽度（像素） */
	private String screenWidth = "";
	/** 屏幕高度（像素） */
	private String screenHeight = "";
	/** 版本号，标注发布者SDK的版本 */
	private String sdkVersion = "3";
	/** 拼接好的请求参数串，供WebView组成访问地址 */
	String requestParams = "";

	/**
	 * Query-string parameter names; udid carries deviceId and userID carries the URI-encoded
	 * userId.
	 */
	final String udidKey = "udid";
	final String deviceNameKey = "device_name";
	final String deviceTypeKey = "device_type";
	final String osVersionKey = "os_version";
	final String countryCodeKey = "country_code";
	final String languageCodeKey = "language_code";
	final String appIdKey = "app_id";
	final String screenDensityKey = "screen_density";
	final String screenWidthKey = "screen_width";
	final String screenHeightKey = "screen_height";
	final String sdkVersionKey = "sdk_version";
	final String userIdKey = "userID";
	final String timestampKey = "timestamp";
	final String verifierKey = "verifier";

	/** 初始化应用信息：异步任务类 */
	private InitTask initTask = null;
	/**
	 * Each GetAmount, SpendAmount or AddAmount call replaces the matching field with a newly
	 * created task rather than reusing one.
	 */
	private GetAmountTask getAmountTask = null; 
	private SpendAmountTask spendTask = null; 
	private AddAmountTask addTask = null; 

	/** 消费金额 */
	String spendAmount = "";
	/** 增加金额 */
	String addAmount = "";
	/** HTTP辅助类实例 */
	static HttpHelper httpHelper = null;

	/** 消费回调接口 */
	static SpendNotifier spendListener;
	/** 增加金额回调接口 */
	static AddNotifier addListener;
	/** 取得积分回调接口 */
	static GetAmountNotifier amountListener;

	/**
	 * 对象回收时清除单例引用。
	 */
	@Override
	public void finalize() {
		// Clearing the static reference makes the next getAdAppConnectInstance build a new
		// instance and reload all metadata.
		instance = null;
		DebugLog.debug("AdPublisherConnect", "Cleaning resources.");
	}

	/**
	 * 从AndroidManifest.xml元数据及系统读取应用与设备信息
	 */
	private void loadMetadata() {
		// 从AndroidManifest.xml获取应用ID及Key等信息
		PackageManager packageManager = context.getPackageManager();
		// An early return below leaves the remaining fields at "". For example, a missing
		// DTN_SECRET_KEY leaves deviceId "", so the constructor also sets userId to "" and sends
		// an empty udid.
		try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			if (appInfo == null || appInfo.metaData == null) {
				DebugLog.error("AdPublisherConnect",
						"Add APP_ID to AndroidManifest.xml file. "
								+ "For more detail integration document.");
				return;
			}

			// 应用ID
			String id = appInfo.metaData.getString("DTN_APP_ID");
			// The app id is checked before the secret, so when both are missing only DTN_APP_ID is
			// reported.
			if (id == null || id.equals("")) {
				DebugLog.error("AdPublisherConnect", "缺少配置值DTN_APP_ID");
				return;
			}
			appId = id.trim();

			// 校验密钥
			String secret = appInfo.metaData.getString("DTN_SECRET_KEY");
			if (secret == null || secret.equals("")) {
				DebugLog.error("AdPublisherConnect", "缺少配置值DTN_SECRET_KEY");
				return;
			}
			secretKey = secret.trim();

			// 保存虚拟设备deviceId的偏好设置
			SharedPreferences settings = context
					.getSharedPreferences("sydedor_preference",
							Context.MODE_PRIVATE);

			// 设备信息：类型、型号、版本号、国及语言代码(采用ISO 3166 国家代码表 ISO 639语言代码表)、IMEI。
			deviceType = "android";
			deviceName = Build.MODEL;

			osVersion = Build.VERSION.RELEASE;
			countryCode = Locale.getDefault().getCountry();
			languageCode = Locale.getDefault().getLanguage();
			// A DEVICE_ID meta-data value takes priority over the telephony lookup and is used as
			// given, without lowercasing.
			try {
				String metaDeviceId = appInfo.metaData.getString("DEVICE_ID");
				if (metaDeviceId == null || metaDeviceId.equals("")) {

					TelephonyManager telephonyManager = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					// The flag starts true, so a null TelephonyManager leaves deviceId at "" and
					// falls into the virtual-id branch.
					boolean non_device_id = true;
					if (telephonyManager != null) {
						try {
							deviceId = telephonyManager.getDeviceId();
						} catch (SecurityException e) { // 无读取手机状态的权限时，使用虚拟的deviceId
							deviceId = null;
						}
						// The IMEI, or null, is logged at error level whether or not it was read.
						DebugLog.error("AdPublisherConnect", "deviceID:" + deviceId);
					}

					if (deviceId == null) {
						non_device_id = true;
						DebugLog.error("AdPublisherConnect", "Device id is null.");
					} else if (deviceId.length() == 0
							|| deviceId.equals("000000000000000")
							|| deviceId.equals("0")) {
						non_device_id = true; // some emulator set deviceId to
												// 000000000000000 or 0
						DebugLog.error("AdPublisherConnect",
								"Device id is empty or an emulator.");
					} else {
						deviceId = deviceId.toLowerCase(); // always make sure an android id
														// is lowercase
						non_device_id = false;
					}

					// 在无法得到IMEI的情况下，使用一个虚拟的deviceId
					if (non_device_id) {
						// A generated id is "EMULATOR" plus 32 table characters, lowercased at the
						// end: 40 characters starting with "emulator".
						StringBuffer deviceHex = new StringBuffer();
						deviceHex.append("EMULATOR");
						// Reusing the stored id keeps the same virtual deviceId across launches
						// for as long as the preferences survive.
						String previousId = settings.getString(
								"emulatorDeviceId", null);

						// Retrieve the previous accessed emulator device ID,
						// and use it instead of creating a new one.
						if (previousId != null && !previousId.equals("")) {

							deviceId = previousId;

						} else {
							// 使用随机数创建一个新的虚拟deviceId，若整个应用卸载则该标识将变化
							char[] hex = "1234567890abcdefghijklmnopqrstuvw"
									.toCharArray();
							// Math.random()*100 truncates to 0–99, and %30 gives 0–29, so only the
							// first 30 of the 33 table characters can appear; e.g. 0.4567 → 45 →
							// 15 → 'f'.
							for (int i = 0; i < 32; i++) {
								double rand = Math.random();
								rand = rand * 100;
								int num = (int) rand % 30;
								deviceHex.append(hex[num]);
							}
							deviceId = deviceHex.toString().toLowerCase();

							// 保存已使用的deviceId
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("emulatorDeviceId", deviceId);
							// commit writes the preference synchronously before the id is used
							// further.
							editor.commit();
						}
					}
				} else {
					deviceId = metaDeviceId;
				}
			} catch (Exception e) {
				// After any failure here deviceId is null, which the constructor concatenates as
				// the text "null" in the udid parameter.
				deviceId = null;
				DebugLog.error("AdPublisherConnect",
						"Error getting deviceID. e: " + e.toString());
			}

			
			// 获取屏幕分辨率
			try {
				// If this block fails, density, width and height stay "" and are sent empty.
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager windowMgr = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				windowMgr.getDefaultDisplay().getMetrics(dm);
				screenDensity = dm.densityDpi + "";
				screenWidth = dm.widthPixels + "";
				screenHeight = dm.heightPixels + "";
			} catch (Exception e) {
				DebugLog.error("AdPublisherConnect",
						"Error getting screen densityDpi/widthPixels/heightPixels: "
								+ e.toString());
			}

			DebugLog.debug("AdPublisherConnect", "Metadata successfully loaded");
			DebugLog.debug("AdPublisherConnect", "APP_ID = [" + appId + "]");
			DebugLog.debug("AdPublisherConnect", "userID = [" + userId + "]");
			DebugLog.debug("AdPublisherConnect", "deviceID: [" + deviceId + "]");
			DebugLog.debug("AdPublisherConnect", "deviceName: [" + deviceName + "]");
			DebugLog.debug("AdPublisherConnect", "deviceType: [" + deviceType + "]");
			DebugLog.debug("AdPublisherConnect", "deviceOSVersion: [" + osVersion + "]");
			DebugLog.debug("AdPublisherConnect", "COUNTRY_CODE: [" + countryCode + "]");
			DebugLog.debug("AdPublisherConnect", "LANGUAGE_CODE: [" + languageCode + "]");
			DebugLog.debug("AdPublisherConnect", "density: [" + screenDensity + "]");
			DebugLog.debug("AdPublisherConnect", "screen_Width: [" + screenWidth + "]");
			DebugLog.debug("AdPublisherConnect", "screen_Height: [" + screenHeight + "]");
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.error("AdPublisherConnect",
					"Add APP_ID to AndroidManifest.xml file. "
							+ "For more detail integration document.");
		}
	}

	/**
	 * 获取可使用的ad app connect服务的单例实例。
	 * 
	 * @param context
	 *            应用的上下文。此类的初始化
	 * 			  需要从context中得到一些信息如 applicationID。
	 */
	public static AdPublisherConnect getAdAppConnectInstance(Context context) {
		// Passing "" makes the constructor use deviceId as the user id.
		return getAdAppConnectInstance(context, "");
	}

	/**
	 * 获取可使用的ad app connect服务的单例实例。
	 * 
	 * @param context
	 *            应用的上下文。此类的初始化需要从context中得到一些信息如 applicationID。
	 * @param userIdParam
	 *            标识用户身份的唯一id。
	 *            <p>
	 *            如果应用没有帐号系统，请将userIdParam保留为""空，此时使用设备ID。
	 */
	public static AdPublisherConnect getAdAppConnectInstance(Context context,
			String userIdParam) {

		// The shared HttpHelper is created before the instance, so it exists by the time the init
		// task runs.
		if (httpHelper == null) {
			httpHelper = new HttpHelper();
		}
		// userIdParam only matters on the first call. Later calls return the existing instance and
		// ignore a different id.
		if (instance == null) {
			instance = new AdPublisherConnect(context, userIdParam);
		}
		return instance;
	}

	/**
	 * 创建一个可使用ad app connect服务的实例。
	 * 
	 * @param context
	 *            应用的上下文。此类的初始化
	 *            需要从context中得到一些信息如 applicationID。
	 * @param userIdParam
	 *            标识用户身份的唯一id。
	 *            <p>
	 *            如果应用没有帐号系统，请将userIdParam保留为""空，此时使用设备ID。
	 * 			</p>
	 */
	private AdPublisherConnect(Context context, String userIdParam) {
		this.context = context;
		this.userId = userIdParam;
		
		// This must run before the fallback and the concatenation, because both read deviceId.
		loadMetadata();
		
		if (userId.length() <= 0) {     //如果没有设置用户ID，就用设备ID替代
			userId = deviceId;
		}
		
		//拼接所有请求序列
		requestParams += udidKey + "=" + deviceId + "&";
		requestParams += deviceNameKey + "=" + Uri.encode(deviceName) + "&";
		requestParams += deviceTypeKey + "=" + deviceType + "&";
		requestParams += osVersionKey + "=" + osVersion + "&";
		requestParams += countryCodeKey + "=" + countryCode + "&";
		requestParams += languageCodeKey + "=" + languageCode + "&";
		requestParams += appIdKey + "=" + appId + "&";
		requestParams += screenDensityKey + "=" + screenDensity + "&";
		requestParams += screenWidthKey + "=" + screenWidth + "&";
		requestParams += screenHeightKey + "=" + screenHeight + "&";
		requestParams += sdkVersionKey + "=" + sdkVersion + "&";
		requestParams += userIdKey + "=" + Uri.encode(userId) + "&";
		
		// The init task starts last, after requestParams is complete.
		initTask = new InitTask(this);
		initTask.execute();
	}

	/**
	 * 处理初始化请求的服务器返回，Success为true时返回true
	 */
	static boolean handleConnectResponse(String response) {
		// Returns true only when the Success text is exactly "true"; this comparison is
		// case-sensitive, unlike in the other handlers.
		Document document = XmlUtils.parseDocument(response);
		DebugLog.debug("AdPublisherConnect", "Server response:" + response);
		if (document != null) {
			String success = XmlUtils.getTextValue(document.getElementsByTagName("Success"));
			if (success != null && success.equals("true")) {
				return true;
			}
			DebugLog.error("AdPublisherConnect", "Server response error.");
		}
		return false;
	}

	/**
	 * 处理取得积分的服务器返回，并通知取得积分回调
	 */
	static boolean handleGetAmountResponse(String response) {
		Document document = XmlUtils.parseDocument(response);
		if (document != null) {
			String success = XmlUtils.getTextValue(document.getElementsByTagName("Success"));
			// Lowercasing accepts "True" or "TRUE". A non-numeric Amount makes Float.parseFloat
			// throw NumberFormatException out of this method.
			if (success != null && success.toLowerCase().equals("true")) {
				String amount = XmlUtils.getTextValue(document.getElementsByTagName("Amount"));
				String currencyName = XmlUtils.getTextValue(document.getElementsByTagName("CurrencyName"));
				if (amount != null && currencyName != null) {
					amountListener.GetAmountResponse(currencyName, Float.parseFloat(amount));
					return true;
				}
				DebugLog.error("AdPublisherConnect", "Invalid XML: Missing tags.");
			} else {
				DebugLog.error("AdPublisherConnect", "Invalid XML: Missing <Success> tag.");
			}
		}
		return false;
	}

	/**
	 * 处理消费金额的服务器返回，并通知消费回调
	 */
	static boolean handleSpendResponse(String response) {
		Document document = XmlUtils.parseDocument(response);
		if (document != null) {
			String success = XmlUtils.getTextValue(document.getElementsByTagName("Success"));
			if (success != null && success.toLowerCase().equals("true")) {
				String amount = XmlUtils.getTextValue(document.getElementsByTagName("Amount"));
				String currencyName = XmlUtils.getTextValue(document.getElementsByTagName("CurrencyName"));
				if (amount != null && currencyName != null) {
					spendListener.GetSpendResponse(currencyName, Float.parseFloat(amount));
					return true;
				}
				DebugLog.error("AdPublisherConnect", "Invalid XML: Missing tags.");
			} else {
				// A Success text ending in "false" is still a handled response. The failure
				// callback fires and true is returned; false means the XML was unusable.
				if (success != null && success.endsWith("false")) {
					String errorMsg = XmlUtils.getTextValue(document.getElementsByTagName("ErrorMsg"));
					DebugLog.debug("AdPublisherConnect", errorMsg);
					spendListener.GetSpendResponseFailed(errorMsg);
					return true;
				}
				DebugLog.error("AdPublisherConnect", "Invalid XML: Missing <Success> tag.");
			}
		}
		return false;
	}

	/**
	 * 处理增加金额的服务器返回，并通知增加金额回调
	 */
	static boolean handleAddResponse(String response) {
		Document document = XmlUtils.parseDocument(response);
		if (document != null) {
			String success = XmlUtils.getTextValue(document.getElementsByTagName("Success"));
			if (success != null && success.toLowerCase().equals("true")) {
				String amount = XmlUtils.getTextValue(document.getElementsByTagName("Amount"));
				String currencyName = XmlUtils.getTextValue(document.getElementsByTagName("CurrencyName"));
				if (amount != null && currencyName != null) {
					addListener.GetAddResponse(currencyName, Float.parseFloat(amount));
					return true;
				}
				DebugLog.error("AdPublisherConnect", "Invalid XML: Missing tags.");
			} else {
				// Same rule as the spend handler: a trailing "false" calls GetAddResponseFailed
				// with the ErrorMsg text and returns true.
				if (success != null && success.endsWith("false")) {
					String errorMsg = XmlUtils.getTextValue(document.getElementsByTagName("ErrorMsg"));
					DebugLog.debug("AdPublisherConnect", errorMsg);
					addListener.GetAddResponseFailed(errorMsg);
					return true;
				}
				DebugLog.error("AdPublisherConnect", "Invalid XML: Missing <Success> tag.");
			}
		}
		return false;
	}

    /**
	 * 显示广告
	 */
    public void ShowAdsOffers(Context context) {

        try{
        	Intent intent = new Intent(context, AdsOffersWebView.class);
            // Working on a copy keeps requestParams unchanged, so each display gets only its own
            // timestamp and verifier.
            String params = requestParams;
            
            //生成请求时间戳
            timestamp = String.valueOf(System.currentTimeMillis());
            //生成标识符
            params += timestampKey + "=" +  timestamp + "&";
            // The secret itself is never sent, only a hash of appId, secretKey, timestamp,
            // deviceId and userId joined in that order. Changing the order or any part changes the
            // verifier.
            String verifier = XmlUtils.hash(this.appId + this.secretKey + timestamp + this.deviceId + this.userId);
            params += verifierKey + "=" + verifier + "&";
            // The full parameter string goes to the WebView activity under the extra name
            // URL_PARAMS.
            intent.putExtra("URL_PARAMS", params);
            // Any exception from building or starting the intent is logged and not rethrown, so
            // the caller gets no error signal.
            context.startActivity(intent);
            return;
        }
        catch (Exception e){
        	DebugLog.error("AdPublisherConnect", "无法显示广告信息，错误：" + e.getMessage());
        }
    }

	/**
	 * 异步取得当前总积分，结果通过回调返回
	 */
	public void GetAmount(GetAmountNotifier GetAmountListenerParam) {
		// The static instance is used rather than this. If it has been cleared, nothing starts and
		// the listener is never called.
		if (instance != null) {
			amountListener = GetAmountListenerParam;
			
			instance.getAmountTask = new GetAmountTask(instance);
			instance.getAmountTask.execute();
		}			
	}

	/**
	 * 增加金额
	 * 
	 * @param Amount
	 *            非负的金额
	 */
	public void AddAmount(float Amount, AddNotifier AddListenerParam) {
		// Zero is allowed. A negative amount is logged and dropped, and no callback fires.
		if (Amount < 0) {
			DebugLog.error("AdPublisherConnect",
					"AddAmount error: Amount must be a positive number");
			return;
		}
		// The amount is stored as text before the task starts, e.g. 5f becomes "5.0".
		addAmount = Amount + "";
		if (instance != null) {
			addListener = AddListenerParam;
			
			instance.addTask = new AddAmountTask(instance);
			instance.addTask.execute();
		}
	}

	/**
	 * 消费金额
	 * 
	 * @param Amount
	 *            非负的金额
	 */
	public void SpendAmount(float Amount, SpendNotifier SpendListenerParam) {
		if (Amount < 0) {
			DebugLog.error("AdPublisherConnect",
					"SpendAmount error: Amount must be a positive number");
			return;
		}
		// As in AddAmount, the text form such as "2.5" must be set before the task is created.
		spendAmount = Amount + "";
		if (instance != null) {
			spendListener = SpendListenerParam;
			
			instance.spendTask = new SpendAmountTask(instance);
			instance.spendTask.execute();
		}
	}
}
