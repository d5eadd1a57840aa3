/*
 * Assembles the fields that describe the device, the app and an event in two forms, and offers
 * helpers to hash them, decode a base URL, check connectivity and parse key=value strings. The
 * first form is JSON object text built by joining per-field fragments. The second is an
 * alphabetically sorted, "&"-joined key=value string that getPrivateCode hashes with MD5. The
 * companion holds shared mutable state: utm_source and app_version are set by callers, and rid_str
 * is rewritten by getRid. Because of that, getInstallData or getAppData must run before the
 * matching getPrivate* call, so the signed rid matches the body. The only_id is created once and
 * persisted through SpHelper.
 */
package com.weltetor.mylibrary.http

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.TextUtils
import com.weltetor.mylibrary.utils.Md5Util
import com.weltetor.mylibrary.utils.MyLogUtils
import com.weltetor.mylibrary.utils.SpHelper
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

/**
 * 一些工具类
 */
class ToolUtil {
    /**
     * Fields are read as they stand when a payload is built, and a null utm_source or app_version
     * is printed as the text "null" in both the JSON and the sorted strings.
     */
    companion object {

        var utm_source: String? = null

        var app_version: String? = null

        val MANUFACTURER = Build.MANUFACTURER
        val MODEL = Build.MODEL
        val VERSION_RELEASE = Build.VERSION.RELEASE
        /**
         * Only getRid writes this, and the sorted-string builders read whatever value the most
         * recent getRid call left.
         */
        var rid_str: String? = null


        /**
         * 获取当前的年月日
         *
         * @return
         */
        // 时间 yyyy:MM:dd
        private val timeDay: String
            private get() {
                // The format uses colons as separators, for example "2024:05:01"; it follows the
                // default time zone.
                return SimpleDateFormat("yyyy:MM:dd", Locale.US).format(Date())
            }


        /**
         * 获取用户数据
         *
         * @param time
         * @return
         */
        fun getInstallData(time: String): String {

            // Builds a JSON object body without its braces; getLastOnlyId comes last because it
            // is the only field without a trailing comma.
            return (getAPPID() +
                    getDeviceID() +
                    getDeviceBrand(MANUFACTURER) +
                    getDeviceType(MODEL) +
                    getUtmSource() +
                    getPhoneSystem("android") +
                    getVersionRelease(VERSION_RELEASE) +
                    getAppVersion() +
                    getTimestamp(time) +
                    getRid() +
                    getLastOnlyId())
        }


        /**
         * 对服务器要的内容进行排序
         *
         * @return
         */
        fun getPrivateInstallData(time: String): String {

            /**
             * 内容需要排序
             */
            val mList: MutableList<String> = ArrayList()
            // The same fields as getInstallData except app_id, which getPrivateCode prepends
            // instead of it appearing as a key.
            mList.add("device_id=" + MySdk.device_id)
            mList.add("device_brand=" + MANUFACTURER)
            mList.add("device_type=" + MODEL)
            mList.add("utm_source=$utm_source")
            mList.add("system=android")
            mList.add("sys_version=" + VERSION_RELEASE)
            mList.add("app_version=$app_version")
            mList.add("ts=$time")
            // This rid is only the one in the JSON body if getInstallData ran just before, since
            // every getRid call replaces it.
            mList.add("rid=$rid_str")//rid，请求唯一id，可以为空。
            mList.add("only_id=" + getOrCreateOnlyId())

            /*
            最后，是拼接起来 用“&”实现
             */
            //按字母顺序排序
            mList.sort()
            // Sorting compares the whole "key=value" text, so the order follows the keys; for
            // example, "app_version=…" precedes "device_brand=…", which precedes "device_id=…".
            val sbb = StringBuffer()
            // Entries are joined with "&" only between them, so there is no leading or trailing
            // separator; values are not URL-encoded.
            for (i in mList.indices) {
                if (i == 0) {
                    sbb.append(mList[i])
                } else {
                    sbb.append("&" + mList[i])
                }
            }
            return sbb.toString()
        }


        /**
         * 获取应用端的数据
         *
         * @param time
         * @param eventLabel
         * @param eventName
         * @param eventData
         * @return
         */
        fun getAppData(time: String, eventLabel: String, eventName: String, eventData: String): String {
            // Field order differs from getInstallData, but getEventData must stay last because its
            // fragment has no trailing comma. getRid here also refreshes rid_str for the following
            // getPrivateData call.
            return (getAPPID() + getOnlyId() + getUtmSource() +
                    getDeviceID() + getDeviceType(MODEL) + getDeviceBrand(MANUFACTURER) +
                    getPhoneSystem("android") +
                    getVersionRelease(VERSION_RELEASE) + getAppVersion() +
                    getRid() +
                    getTimestamp(time) + getEventLabel(eventLabel) +
                    getEventName(eventName) +
                    getEventData(eventData)
                    )
        }


        /**
         * Mirrors the keys of getAppData without app_id. Event label, name and data go in raw, so
         * an "&" or "=" inside them passes unchanged into the string that is hashed.
         */
        fun getPrivateData(time: String, eventLabel: String, eventName: String, eventData: String): String {
            /*
            参数排序
             */
            val mList: MutableList<String> = ArrayList()
            mList.add("only_id=" + getOrCreateOnlyId())
            mList.add("utm_source=$utm_source")
            mList.add("device_id=" + MySdk.device_id)
            mList.add("device_type=$MODEL")
            mList.add("device_brand=$MANUFACTURER")
            mList.add("system=android")
            mList.add("sys_version=$VERSION_RELEASE")
            mList.add("app_version=$app_version")
            mList.add("rid=$rid_str")
            mList.add("ts=$time")
            mList.add("event_label=$eventLabel")
            mList.add("event_name=$eventName")
            mList.add("event_data=$eventData")

            mList.sort()
            val sbb = StringBuffer()
            for (i in mList.indices) {
                if (i == 0) {
                    sbb.append(mList[i])
                } else {
                    sbb.append("&" + mList[i])
                }
            }
            return sbb.toString()
        }


        /**
         * Rebuilds a string from a hex text in which each byte is written as two uppercase hex
         * digits followed by a "#" separator, then decodes the bytes as UTF-8.
         */
        fun getBaseUrl(): String {
            val hex =
                "68#74#74#70#73#3A#2F#2F#74#65#73#74#2E#66#69#65#6C#64#6E#65#74#65#63#2E#63#6F#6D#2F#61#70#69#2F#76#31#"
            val digits = "0123456789ABCDEF"
            // Sizing to half the length is only a capacity hint; three characters yield one byte,
            // so it is more than enough.
            val bytes = ByteArrayOutputStream(hex.length / 2)
            // 每三个字符为一组：两位十六进制数字加一个分隔符
            var i = 0
            while (i < hex.length) {
                // The first digit's index in digits gives the high four bits and the second gives
                // the low four; for example, "4F" becomes 4 shl 4 or 15 = 79.
                bytes.write(digits.indexOf(hex[i]) shl 4 or digits.indexOf(hex[i + 1]))
                i += 3
            }
            return String(bytes.toByteArray(), Charsets.UTF_8)
        }


        /**
         * 获取APP上的APPid
         *
         * @return
         */
        fun getAPPID(): String {
            // Values other than the event name and data are concatenated without escaping, so a
            // quote or backslash in any of them breaks the JSON text.
            return "\"app_id\":\"" + MySdk.appId + "\",\n"
        }

        /**
         * Each fragment starts with a space and ends with a comma and newline, so the fragments
         * join directly into one object body.
         */
        fun getDeviceID(): String {
            return " \"device_id\": \"" + MySdk.device_id + "\",\n"
        }

        fun getDeviceBrand(brand: String): String {
            return " \"device_brand\":  \"" + brand + "\",\n"
        }

        fun getDeviceType(model: String): String {
            return " \"device_type\":  \"" + model + "\",\n"
        }

        fun getUtmSource(): String {
            return " \"utm_source\":  \"" + utm_source + "\",\n"
        }

        fun getPhoneSystem(system: String): String {
            return " \"system\":  \"" + system + "\",\n"
        }

        fun getVersionRelease(version: String): String {
            return " \"sys_version\":  \"" + version + "\",\n"
        }

        fun getAppVersion(): String {
            return " \"app_version\":  \"" + app_version + "\",\n"
        }

        fun getTimestamp(time: String): String {
            return " \"ts\": \"" + time + "\",\n"
        }

        fun getRid(): String {
            // Every call makes a new random UUID, so each JSON payload carries a fresh request id.
            rid_str = UUID.randomUUID().toString()
            return " \"rid\": \"" + rid_str + "\",\n"
        }

        fun getOrCreateOnlyId(): String {
            // A missing or empty stored value triggers creation: the MD5 of appId, a random UUID
            // and device_id is saved, so later calls return the same id until the stored
            // preference is cleared.
            var onlyId = SpHelper.getInstance().getString("onlyId", "")
            if (TextUtils.isEmpty(onlyId)) {
                val randomID =
                    MySdk.appId + UUID.randomUUID().toString() + MySdk.device_id
                //生成md5唯一id
                onlyId = Md5Util.md5(randomID)
                //将唯一id存储到本地
                SpHelper.getInstance().setString("onlyId", onlyId)
            }
            return onlyId
        }

        /**
         * 获取唯一的id
         *
         * @return
         */
        fun getOnlyId(): String {
            // This fragment differs from getLastOnlyId only by its trailing comma.
            return " \"only_id\": \"" + getOrCreateOnlyId() + "\",\n"
        }

        /**
         * 获取唯一的id
         *
         * @return （最后一条数据）
         */
        fun getLastOnlyId(): String {
            // With no trailing comma, this fragment can end the object.
            return " \"only_id\": \"" + getOrCreateOnlyId() + "\"\n"
        }

        /**
         * 事件的标记
         *
         * @param eventLabel
         * @return
         */
        fun getEventLabel(eventLabel: String): String {
            return " \"event_label\":  \"" + eventLabel + "\",\n"
        }

        /**
         * 事件名称的标记
         *
         * @param eventName
         * @return
         */
        fun getEventName(eventName: String): String {
            // JSONObject.quote adds the surrounding quotes and escapes characters such as quotes
            // and backslashes, unlike the other fragments.
            return " \"event_name\":  " + JSONObject.quote(eventName) + ",\n"
        }

        /**
         * 事件数据的定义
         *
         * @param eventData
         * @return
         */
        fun getEventData(eventData: String): String {
            // This has no trailing comma, so it has to be the final fragment.
            return " \"event_data\":  " + JSONObject.quote(eventData) + "\n"
        }

        fun getPrivateCode(data: String): String {
            // The signature input is appId, then the sorted string, then "&sk=" and the secret
            // key. For example, data "a=1&b=2" hashes appId + "a=1&b=2&sk=" + secretkey.
            val encode: String = Md5Util.md5(MySdk.appId + data + "&sk=" + MySdk.secretkey)
            MyLogUtils.e("getPrivateCode_md5=$encode")
            return encode
        }

        /**
         * 判断网络是否可用
         *
         * @param context
         * @return
         */
        fun isNetSystemUsable(context: Context): Boolean {
            // The result stays false below API 23, when there is no active network, or when the
            // system has not validated the network's connectivity.
            var isNetUsable = false
            val manager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val networkCapabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                if (networkCapabilities != null) {
                    isNetUsable =
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
            }
            return isNetUsable
        }


        /**
         * Never returns null in the shown paths; empty input or any exception gives an empty map.
         * Entries without "=" are skipped, so "a=1&&b=x=y&c" gives {a=1, b=x=y}.
         */
        fun parse(data: String): Map<String, String>? {
            try {
                if (!TextUtils.isEmpty(data)) {
                    // A value may hold '='; a repeated key keeps its last value.
                    val params = data.split("&").toTypedArray()
                    val paramsMap: MutableMap<String, String> = HashMap()
                    for (p in params) {
                        if (TextUtils.isEmpty(p)) {
                            continue
                        }
                        val pps = p.split("=", limit = 2).toTypedArray()
                        if (pps.size == 2) {
                            paramsMap[pps[0]] = pps[1]
                        }
                    }
                    return paramsMap
                }
            } catch (e: Exception) {
            }
            return emptyMap()
        }
    }
}
