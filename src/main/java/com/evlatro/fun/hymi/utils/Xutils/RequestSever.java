/*
 * Builds and sends xUtils requests. Every request goes through params, which installs the
 * process-wide default SSL socket factory as it stands at call time. post sends map entries as
 * form body fields, get sends them as query parameters, and getMob adds the saved login token as a
 * header.
 */
package com.evlatro.fun.hymi.utils.Xutils;

import com.evlatro.fun.hymi.utils.SharedPreferencesUtils;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class RequestSever {

    /**
     * 用系统的 SSL 工厂校验证书（xUtils 默认信任所有证书）
     */
    private static RequestParams params(String url) {
        RequestParams params = new RequestParams(url);
        // The factory is read on each call, so replacing the default factory, as the tests do,
        // affects every request built afterwards.
        params.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        return params;
    }

    /**
     * 表单提交
     */
    public static <T> void post(String url, Map<String, Object> map, Callback.CommonCallback<T> callback) {
        RequestParams params = params(url);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            params.addBodyParameter(entry.getKey(), entry.getValue());
        }
        x.http().post(params, callback);
    }

    public static <T> void get(String url, Map<String, String> map, Callback.CommonCallback<T> callback) {
        RequestParams params = params(url);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            params.addQueryStringParameter(entry.getKey(), entry.getValue());
        }
        x.http().get(params, callback);
    }

    /**
     * 带登录 token 的请求
     */
    public static <T> void getMob(String url, Callback.CommonCallback<T> callback) {
        RequestParams params = params(url);
        // With no token saved, the header is sent with an empty value rather than left out.
        params.addHeader("token", SharedPreferencesUtils.getString("token", ""));
        x.http().get(params, callback);
    }
}
