/*
 * Sends one analytics payload over HTTP on its own thread. run calls postUrl with the type given
 * at construction. postUrl checks that MySdk has a device id, picks /report/event or
 * /report/device from the type and signs private_data through ToolUtil into a Signature header. It
 * then POSTs data wrapped in braces as a JSON body. run discards postUrl's return value.
 */
package com.weltetor.mylibrary.http;

import android.text.TextUtils;

import com.weltetor.mylibrary.utils.MyLogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ReportThread extends Thread {

    /**
     * data is a JSON member list without its enclosing braces; private_data is used only to
     * compute the signature.
     */
    private String data,private_data;
    public int urlType;

    /**
     * Event-type strings that MySdk puts into payloads; postUrl never reads them.
     */
    public static final String EVENT_CUSTOM = "custom_made";
    public static final String EVENT_LAUNCH = "star";
    public static final String EVENT_CLASS = "class_name";
    public static final String EVENT_PAY = "pay";

    /**
     * Type codes that select the endpoint in postUrl.
     */
    public static final int Log_Install_Event = 0;
    public static final int Log_Star_Event = 1;
    public static final int Log_Click_Event = 2;
    public static final int Log_Class_Event = 3;
    public static final int Log_Pay_Event = 5;

    public ReportThread(String data,String private_data,int urlType){
        this.urlType=urlType;
        this.data = data;
        this.private_data = private_data;
        MyLogUtils.INSTANCE.w("urlType="+urlType);
    }

    @Override
    public void run() {
        super.run();
        MyLogUtils.INSTANCE.w("run");
        postUrl(urlType);
    }

    /**
     * Returns null when the device id or data is empty, the response body on HTTP 200, and "" in
     * every other case (bad URL, error status or exception).
     */
    public String postUrl(int urlType) {
        if(TextUtils.isEmpty(MySdk.getDevice_id())){
            MyLogUtils.INSTANCE.e("device_id==null");
            return null;
        }
        // This default covers Log_Install_Event and any type not listed, including Log_Pay_Event
        // (5).
        String httpUrl = ToolUtil.Companion.getBaseUrl()+"/report/device";
        switch (urlType){
            case Log_Install_Event:
                httpUrl = ToolUtil.Companion.getBaseUrl()+"/report/device";
                break;
            case Log_Star_Event:
            case Log_Click_Event:
            case Log_Class_Event:
                httpUrl = ToolUtil.Companion.getBaseUrl()+"/report/event";
                break;
        }
        MyLogUtils.INSTANCE.e("httpUrl="+httpUrl);
        if(TextUtils.isEmpty(data)){
            MyLogUtils.INSTANCE.e("data==null");
            return null;
        }
        // The signature is computed from private_data before data is wrapped, so the braces added
        // below are not part of what is signed.
        String privateCode = ToolUtil.Companion.getPrivateCode(private_data);
        MyLogUtils.INSTANCE.e("privateCode="+privateCode);
        String resultData="";
        URL url=null;
        try {
            url = new URL(httpUrl);
        }catch (MalformedURLException error){
            MyLogUtils.INSTANCE.e("MalformedURLException_error="+error.getLocalizedMessage());
        }catch (Exception error){
            MyLogUtils.INSTANCE.e("Exception_error="+error.getLocalizedMessage());
        }
        // If the URL could not be built, nothing is sent and resultData is still "".
        if (url != null) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Signature", privateCode);
                urlConnection.setUseCaches(false);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                // Adds the enclosing braces, e.g. "\"k\":1" becomes "{\n\"k\":1}". This reassigns
                // the field, so the wrapping happens once per postUrl call.
                data="{\n"+data+"}";
                MyLogUtils.INSTANCE.d("data="+data);
                out.write(data.getBytes(StandardCharsets.UTF_8));
                out.flush();
                out.close();
                MyLogUtils.INSTANCE.w("postUrl_ResponseCode="+urlConnection.getResponseCode()+",ResponseMessage="+urlConnection.getResponseMessage());
                // Any status other than 200 skips reading the body and falls through to return "".
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = urlConnection.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    is.close();
                    bos.close();
                    // Decodes with the platform default charset, while the request body was
                    // encoded as UTF-8.
                    resultData = new String(bos.toByteArray());
                    MyLogUtils.INSTANCE.w("postUrl_resultData="+resultData);
                    return resultData;
                }

            }
            catch (Exception error) {
                MyLogUtils.INSTANCE.e("postUrl_Exception="+error.getLocalizedMessage());
            }
        }
        return resultData;
    }

    /**
     * Performs a blocking GET and collects the response lines into resultData, each followed by
     * "\n". Exceptions are ignored.
     */
    public void getUrl() {
        String httpUrl = "http://www.baidu.com/index.jsp?par=123456";
        URL url = null;
        String resultData = "";
        try {
            url = new URL(httpUrl);
            //使用HttpURLConnection打开连接
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            //调用conn.getInputStream()方法时，urlConnection才真正建立
            InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
            BufferedReader buffer = new BufferedReader(in);
            String inputLine;
            while (((inputLine = buffer.readLine()) != null)) {
                resultData += inputLine + "\n";
            }
            in.close();
            //关闭连接
            urlConnection.disconnect();
        } catch (Exception e) {

        }

    }



}
