/*
 * Sets up a device-analytics reporter and sends its events. configureSDK must be called first. It
 * stores the app id and secret key, picks a device id (the OAID when one is available, otherwise
 * the Android ID) and rejects setup through the callback if any of the three is empty. It then
 * reads the app's version name and starts an asynchronous install-referrer query. That query's
 * listener records utm_source and the app version in ToolUtil, logs the install event once per
 * installation and then a launch event. Each log method timestamps its payloads, builds them
 * through ToolUtil and posts them on a new ReportThread; ReportThread reads these static fields
 * through the getters.
 */
package com.weltetor.mylibrary.http;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.weltetor.mylibrary.oaidsystem.DeviceIdentifier;
import com.weltetor.mylibrary.utils.MyLogUtils;
import com.weltetor.mylibrary.utils.SpHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MySdk {

    /**
     * Static state shared by the whole process; stays null until configureSDK assigns it, and a
     * second configureSDK call overwrites it.
     */
    static String device_id=null,appId,secretkey;
    private static String curVersionName = "1.0.0";



    private static Context mContext;

    /**
     * Returns an empty string instead of null, so ReportThread's isEmpty check treats an
     * unconfigured SDK as having no device id and skips the post.
     */
    public static String getDevice_id() {
        if(device_id==null)return "";
        return device_id;
    }


    public static String getAppId() {
        if(appId==null)return "";
        return appId;
    }


    public static String getSecretkey() {
        if(secretkey==null)return "";
        return secretkey;
    }


    /**
     * appId and secretkey are stored before validation, so they stay set even when -1 is reported.
     * Any exception thrown inside is caught and ignored, and then the callback is not invoked.
     */
    public static void configureSDK(Application context,String id, String secretkey, final ConfigureCallback callBack)  {
        try {
            appId = id;
            device_id = DeviceIdentifier.getAndroidID(context);
            String oaid = DeviceIdentifier.getOAID(context);
            if(!TextUtils.isEmpty(oaid)){
                // A non-empty OAID replaces the Android ID read just above.
                device_id = oaid;
            }
            MySdk.secretkey = secretkey;
            if (  TextUtils.isEmpty(appId) || TextUtils.isEmpty(device_id) || TextUtils.isEmpty(MySdk.secretkey) ) {
                callBack.onCallBack(-1, "Initialization Failure");
                return;
            }
            DeviceIdentifier.register(context);
            SpHelper.getInstance().init(context);
            MySdk.mContext = context;
            // Runs before getReferrer so curVersionName already holds the real version when the
            // referrer listener falls back to it.
            getVersion(mContext);
            getReferrer(mContext);
            Locale.getDefault().getCountry();
            // Success is reported before the referrer query finishes, because that query completes
            // later on its own listener.
            callBack.onCallBack(0, "Initial Transformation");

        }catch (Exception e){

        }
    }

    /**
     * On NameNotFoundException, curVersionName keeps its previous value ("1.0.0" on first setup).
     */
    private static void getVersion(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            curVersionName = info.versionName;
        }catch (PackageManager.NameNotFoundException error){
            MyLogUtils.INSTANCE.d("PackageManager.NameNotFoundException_error="+error.getLocalizedMessage());
        }
    }

    /**
     * Uses the install-specific ToolUtil builders; type Log_Install_Event makes postUrl send to
     * /report/device.
     */
    public static void logInstallEvent() {
        String time = getTimeSecond();
        String data = ToolUtil.Companion.getInstallData( time);
        String private_data = ToolUtil.Companion.getPrivateInstallData( time);
        ReportThread reportThread = new ReportThread(data, private_data, ReportThread.Log_Install_Event);
        reportThread.start();
    }

    public static void logStarEvent() {
        String time = getTimeSecond();
        String event_type = ReportThread.EVENT_LAUNCH;
        String data = ToolUtil.Companion.getAppData( time, event_type, "", "");
        String private_data = ToolUtil.Companion.getPrivateData( time, event_type, "", "");
        ReportThread reportThread = new ReportThread(data, private_data, ReportThread.Log_Star_Event);
        reportThread.start();
    }

    /**
     * The key and value fill the two extra payload slots that launch events leave as "".
     */
    public static void logCilckEvent(String key, String value) {
        String time = getTimeSecond();
        String event_type = ReportThread.EVENT_CUSTOM;
        String data = ToolUtil.Companion.getAppData( time, event_type, key, value);
        String private_data = ToolUtil.Companion.getPrivateData( time, event_type, key, value);
        ReportThread reportThread = new ReportThread(data, private_data, ReportThread.Log_Click_Event);
        reportThread.start();
    }

    public static void logClassEvent(String className) {
        String time = getTimeSecond();
        String event_type = ReportThread.EVENT_CLASS;
        String data = ToolUtil.Companion.getAppData( time, event_type, className, "");
        String private_data = ToolUtil.Companion.getPrivateData( time, event_type, className, "");
        ReportThread reportThread = new ReportThread(data, private_data, ReportThread.Log_Class_Event);
        reportThread.start();
    }

    /**
     * gmv is turned into text with String.valueOf, so 12.5 becomes "12.5" and 10 becomes "10.0".
     * Log_Pay_Event matches no case in postUrl's switch, so pay events go to the default
     * /report/device path.
     */
    public static void logPayEvent(String orderID,double gmv) {
        String sGmv=String.valueOf(gmv);
        String time = getTimeSecond();
        String event_type = ReportThread.EVENT_PAY;
        String data = ToolUtil.Companion.getAppData( time, event_type, orderID, sGmv);
        String private_data = ToolUtil.Companion.getPrivateData( time, event_type, orderID, sGmv);
        ReportThread reportThread = new ReportThread(data, private_data, ReportThread.Log_Pay_Event);
        reportThread.start();
    }
    //安装来源获取
    private static void getReferrer(Context context) {
        // The install and launch events are sent only from this listener. They fire only when the
        // response is OK and the referrer string is non-empty.
        final InstallReferrerClient referrerClient  = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        ReferrerDetails response;
                        try {
                            response = referrerClient.getInstallReferrer();
                            String referrer = response.getInstallReferrer();
                            if (!TextUtils.isEmpty(referrer)) {
                                MyLogUtils.INSTANCE.d("installreferrer=" + referrer);
                                MyLogUtils.INSTANCE.d("installVersion=" + response.getInstallVersion());
                                    Map<String, String> map = ToolUtil.Companion.parse(referrer);
                                    String utm_source="";
                                    // An empty map leaves "", but a non-empty map without a
                                    // utm_source key yields null.
                                    if(!map.isEmpty())utm_source=map.get("utm_source");
                                    ToolUtil.Companion.setUtm_source(utm_source);
                                String app_version = response.getInstallVersion();
                                // Falls back to the installed version name when the referrer gives
                                // no install version or the literal text "null".
                                if(TextUtils.isEmpty(app_version) || app_version.equals("null")){
                                    app_version=curVersionName;
                                }
                                ToolUtil.Companion.setApp_version(app_version);
                                // 判断是否首次安装
                                if (SpHelper.getInstance().getBoolean("isFirst", true)) {
                                    // "isFirst" defaults to true, so the first successful referrer
                                    // read logs the install. The flag is then cleared, and later
                                    // launches skip this branch.
                                    logInstallEvent();
                                    SpHelper.getInstance().setBoolean("isFirst", false);
                                }
                                logStarEvent(); // 启动事件
                            } else { // 无法获取参数
                                MyLogUtils.INSTANCE.d("installreferrer=null");
                            }
                        } catch (Exception e) {

                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established
                        break;
                }
                // Reached after every response code, including unlisted ones, so the client is
                // always closed once setup finishes.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });

    }

    /**
     * Local time at one-second precision; Locale.US keeps the digits ASCII whatever the device
     * locale is.
     */
    private static String getTimeSecond(){
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }








}
