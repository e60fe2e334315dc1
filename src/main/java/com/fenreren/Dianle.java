/*
 * Static entry point of the Dianle SDK. An init call stores the host context, the app id and the
 * channel id. The other public calls (showing the wall, reading, spending, giving or setting the
 * point total, online parameters, user id) reuse the stored appContext, so init must come first.
 * Point and parameter calls validate their input, then delegate to the ApiClient singleton and
 * report results through listener callbacks. An exception thrown while starting a request goes to
 * the listener's failure method. setTotalMoney reads the total and then gives or spends the
 * difference, and the activity and helper service classes can be replaced by name.
 */
package com.fenreren;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.net.URLEncoder;

public final class Dianle {

	private Dianle() {
	}

	// 点乐视图上下文
	static Context appContext;

	// 帮助服务类，默认为DianleOfferHelpService，可通过setCustomService更改
	// activity 类，默认为DianleOfferActivity
	static Class helpServiceClass = DianleOfferHelpService.class;
	static Class offerActivityClass = DianleOfferActivity.class;

	static String emptyValue = "";
	static String customClassHint = "请在AndroidMenifest.xml中声明自定义的activity和service";
	static long lastTotalMoney = -1;// 最近一次取得的积分，尚未取得时为-1
	static long counter = 0;

	/**
	 * 提供Activity上下文。<br>
	 * 使用点乐SDK的第三方需要在调用任何接口前先调用本方法进行于SDK的通信初始化配置
	 * 
	 * @param context  Activity上下文，请不要使用null值！
	 * @param appId  请填写开发者管理后台“游戏信息”页面下的app id，请填写正确值，不能为空！
	 * @param channelId  自有渠道ID
	 */
	public static void initDianleContext(Activity context, String appId,
			String channelId) {
		initContext(context, appId, channelId);

	}

	/**
	 * 提供Service上下文。<br>
	 * 在没有调用过initDianleContext()方法前，其他接口均不能使用
	 * 
	 * @param context  Service上下文，请不要使用null值！
	 * @param appId  请填写开发者管理后台“游戏信息”页面下的app id，请填写正确值，不能为空！
	 * @param channelId  自有渠道ID
	 */
	public static void initDianleContext(Service context, String appId,
			String channelId) {
		initContext(context, appId, channelId);
	}

	/**
	 * 提供Activity上下文。<br>
	 * 使用点乐SDK的第三方需要在调用任何接口前先调用本方法进行于SDK的通信初始化配置
	 * 
	 * @param context  Activity上下文，请不要使用null值！
	 * @param appId  请填写开发者管理后台“游戏信息”页面下的app id，请填写正确值，不能为空！
	 */
	public static void initDianleContext(Activity context, String appId) {

		// All four overloads funnel into initContext; the two-argument forms pass "default" as the
		// fallback channel id.
		initContext(context, appId, "default");

	}

	/**
	 * 提供 Service上下文。<br>
	 * 在没有调用过initDianleContext()方法前，其他接口均不能使用
	 * 
	 * @param context   Service上下文，请不要使用null值！
	 * @param appId   请填写开发者管理后台“游戏信息”页面下的app id，请填写正确值，不能为空！
	 */
	public static void initDianleContext(Service context, String appId) {

		initContext(context, appId, "default");
	}

	/**
	 * A null context or a null or blank app id throws IllegalArgumentException before any state is
	 * written, so a failed call keeps earlier settings.
	 */
	private static void initContext(Context context, String appId,
			String channelId) {
		if (context == null) {
			throw new IllegalArgumentException("请注意：未设置context，请参看文档");
		}
		if (appId == null || appId.trim().equals(emptyValue)) {
			throw new IllegalArgumentException("请注意：未设置app-id，请参看文档");
		}
		// Must be assigned before readChannelId, which reaches the package manager through
		// appContext.
		appContext = context;
		AppConfig.setAppId(context, appId);
		String setChannelID = readChannelId(channelId);
		// A blank result, e.g. no manifest key and a caller value of "  ", is stored as the empty
		// string.
		if (setChannelID == null || setChannelID.trim().equals(emptyValue)) {
			setChannelID = "";
		}
		AppConfig.setChannelId(context, setChannelID);
		// 初始化网络客户端
		ApiClient.getInstance(appContext);
		// 上报meta_data信息
		if (!SecurityUtil.readValue(appContext, "ism")
				.equals("true")) {

			// The report is skipped whenever the value stored under "ism" equals "true".
			ApiClient.getInstance(appContext).reportMetaData();
		}
	}

	// 优先读取清单文件meta-data中定义的渠道号，先查主键名，再查备用键名，
	// 都没有时使用传入的cID
	private static String readChannelId(String cID) {

		PackageManager packageManager = appContext.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(
					appContext.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo.metaData != null && applicationInfo != null) {
				String channelId = applicationInfo.metaData
						.getString(AppConfig.channelMetaKey);
				if (channelId == null || channelId.trim().equals(emptyValue)) {
					channelId = applicationInfo.metaData
							.getString(AppConfig.altChannelMetaKey);
				}
				// Example: a blank main key with the alternate key set to "abc" yields "abc"; if
				// both are missing or blank, the caller's cID is returned.
				if (channelId == null || channelId.trim().equals(emptyValue)) {
					return cID;
				}

				return channelId;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the host package cannot be found, the caller's value is used unchanged.
			return cID;
		}
		return cID;
	}

	/**
	 * 展示积分墙页面。<br>
	 * 展示积分墙，整个过程，用户不离开宿主应用进程
	 */
	public static void showOffers() {
		Intent startOfferActivity = new Intent(appContext, offerActivityClass);
		// 如果获取到的是service
		if (appContext instanceof Service) {
			// 栈类型
			startOfferActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Starting an activity from a Service context needs the new-task flag set above; Android
		// rejects the start without it.
		appContext.startActivity(startOfferActivity);
	}

	/**
	 * 查询当前用户积分数。<br>
	 * @param getTotalMoneyListener
	 *            查询积分的监听。<br>
	 */
	public static void getTotalMoney(
			final GetTotalMoneyListener getTotalMoneyListener) {

		// A null listener turns the call into a silent no-op, since there is nowhere to report a
		// result.
		if (getTotalMoneyListener == null) {
			return;
		}
		try {
			ApiClient.getInstance(appContext).getTotalMoney(
					getTotalMoneyListener);
		} catch (Exception e) {
			// Only exceptions thrown while issuing the request land here; any later outcome
			// depends on ApiClient calling the listener.
			getTotalMoneyListener.getTotalMoneyFailed(e.toString());
		}
	}

	/**
	 * 消耗用户在广告墙所赚的积分。<br>
	 * 
	 * @param number
	 *            消耗积分给数值,如5。<br>
	 * @param spendMoneyListener
	 *            消耗积分监听。<br>
	 */
	public static void spendMoney(int number,
			final SpendMoneyListener spendMoneyListener) {
		if (spendMoneyListener == null) {
			return;
		}
		// Zero or negative amounts fail through the listener without contacting ApiClient.
		if (number <= 0) {
			spendMoneyListener.spendMoneyFailed("the number can not <= 0");
			return;
		}
		try {
			ApiClient.getInstance(appContext).spendMoney(number,
					spendMoneyListener);
		} catch (Exception e) {
			spendMoneyListener.spendMoneyFailed(e.toString());
		}
	}

	/**
	 * 赠送用户积分。<br>
	 * 
	 * @param number
	 *            赠送积分给数值。<br>
	 * @param giveMoneyListener
	 *            赠送积分监听。<br>
	 */

	public static void giveMoney(int number,
			final GiveMoneyListener giveMoneyListener) {

		if (giveMoneyListener == null) {
			return;
		}
		// The same non-positive check as spendMoney applies here.
		if (number <= 0) {
			giveMoneyListener.giveMoneyFailed("the number can not <= 0");
			return;
		}
		try {
			ApiClient.getInstance(appContext).giveMoney(number,
					giveMoneyListener);
		} catch (Exception e) {
			giveMoneyListener.giveMoneyFailed(e.toString());
		}
	}

	/**
	 * 设置总的数目。<br>
	 * 
	 * @param number
	 *            设置总的积分给的数值。<br>
	 * @param setTotalMoneyListener
	 *            设置总的积分监听。<br>
	 */

	public static void setTotalMoney(final int number,
			final SetTotalMoneyListener setTotalMoneyListener) {

		if (setTotalMoneyListener == null) {
			return;
		}
		// A target of 0 is rejected like the other non-positive amounts, so this call cannot set
		// the total to zero.
		if (number <= 0) {
			setTotalMoneyListener.setTotalMoneyFailed("the number can not <= 0");
			return;
		}
		try {
			getTotalMoney(new GetTotalMoneyListener() {

				public void getTotalMoneySuccessed(final String json,
						final long totalMoney) {

					// Example: current 30 and target 50 take the give branch with 20; current 80
					// and target 50 spend 30; equal values succeed at once with the fetched total
					// and make no second request.
					int money = (int) totalMoney;
					// 目前数量大于设置数量，调用消费方法 目前数量小于设置数量，调用赠送方法
					if (number > money) {
						Dianle.giveMoney(number - money, new GiveMoneyListener() {

						
							public void giveMoneySuccess(long totalMoney) {

								// Success reports the json from the original query together with
								// the total returned by the give call.
								setTotalMoneyListener.setTotalMoneySuccessed(
										json, totalMoney);
							}

							public void giveMoneyFailed(String failedDescription) {
								setTotalMoneyListener
										.setTotalMoneyFailed(failedDescription);
							}
						});
					}
					if (money == number) {
						setTotalMoneyListener.setTotalMoneySuccessed(json,
								totalMoney);
					}
					if (money > number) {
						Dianle.spendMoney(money - number, new SpendMoneyListener() {

						
							public void spendMoneySuccess(long totalMoney) {
								setTotalMoneyListener.setTotalMoneySuccessed(
										json, totalMoney);
								}

							public void spendMoneyFailed(String failedDescription) {
								setTotalMoneyListener
										.setTotalMoneyFailed(failedDescription);
							}
						});
					}
				}

				public void getTotalMoneyFailed(String failedDescription) {

					setTotalMoneyListener.setTotalMoneyFailed(failedDescription);
				}
			});
		} catch (Exception e) {
			// Catches exceptions thrown while starting the initial total query.
			setTotalMoneyListener.setTotalMoneyFailed(e.toString());
		}
	}

	/**
	 * 获取服务器端的配置项。<br>
	 * 
	 * @param key
	 *            键值名。<br>
	 * @param getOnlineParamsListener
	 *            配置项返回监听。<br>
	 * @param devfaultValue
	 *            本地默认值。<br>
	 */
	public static void getOnlineParams(String key,
			GetOnlineParamsListener getOnlineParamsListener,
			String devfaultValue) {
		if (getOnlineParamsListener == null) {
			return;
		}
		// Unlike a null listener, which returns silently, a missing key throws.
		if (key == null || key.trim().equals(emptyValue)) {
			throw new IllegalArgumentException("请注意："
					+ " You must set an usable key name");
		}
		try {
			ApiClient.getInstance(appContext).getOnlineParams(key,
					getOnlineParamsListener, devfaultValue);
		} catch (Exception e) {
			// If the request cannot be started, the listener gets the value of
			// NetworkUtils.getStringPreference for the key, with devfaultValue as its default.
			getOnlineParamsListener.onParamsReturn(NetworkUtils
					.getStringPreference(appContext, key, devfaultValue));
		}

	}

	/**
	 * 获取服务器端的配置项(同步)。<br>
	 * 
	 * @param key
	 *            键值名。<br>
	 * @param devfaultValue
	 *            本地默认值。<br>
	 * @return 指定键值名的配置项值
	 */
	public static String getOnlineParams(String key, String devfaultValue) {

		if (key == null || key.trim().equals(emptyValue)) {
			throw new IllegalArgumentException("请注意："
					+ " You must set an usable key name");
		}
		try {
			// This synchronous variant returns the value directly and falls back to the same
			// stored preference on any exception.
			return ApiClient.getInstance(appContext).getOnlineParamsSync(key,
					devfaultValue);
		} catch (Exception e) {
			return NetworkUtils.getStringPreference(appContext, key,
					devfaultValue);
		}
	}

	/**
	 * 用户需要给广告平台在当前渠道上的用户id时。<br>
	 * 
	 * @param userID
	 *            当前用户id。<br>
	 */
	public static void setCurrentUserID(String userID) {
		// A null id is ignored, so any id saved earlier is kept.
		if (userID != null) {
			SecurityUtil.saveValue(appContext, "snuid", userID);
		}
	}

	static String getEncodedUserId() {
		// Reads back the id stored by setCurrentUserID and URL-encodes it.
		return URLEncoder.encode(SecurityUtil.readValue(appContext, "snuid"));
	}

	/**
	 * 设置点乐帮助服务。<br>
	 * 
	 * @param serviceClassName
	 *            类名。<br>
	 */
	public static void setCustomService(String serviceClassName) {
		// loadClassByName throws on failure, so the field keeps its previous class unless the name
		// resolves.
		helpServiceClass = loadClassByName(helpServiceClass, serviceClassName);
	}

	/**
	 * 设置积分墙Activity。<br>
	 * 
	 * @param activityClassName
	 *            类名。<br>
	 */
	public static void setCustomActivity(String activityClassName) {
		offerActivityClass = loadClassByName(offerActivityClass,
				activityClassName);
	}

	static Class loadClassByName(Class clazz, String className) {
		try {
			// The name is saved under "serviceName" before validation, for activity names as well
			// as service names, so a rejected name is stored too.
			SecurityUtil.saveValue(appContext, "serviceName", className);
			if (className == null || className.equals(emptyValue)) {
				throw new IllegalArgumentException("请注意："
						+ Dianle.customClassHint);
			}
			// Class.forName only proves the class exists; as the hint message says, it must also
			// be declared in AndroidManifest.xml to be started.
			clazz = Class.forName(className);
			return clazz;
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("请注意："
					+ Dianle.customClassHint);
		}
	}
}
