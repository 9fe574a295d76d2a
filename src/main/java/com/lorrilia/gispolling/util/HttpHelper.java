/*
 * Sends form-encoded POST requests to one fixed URL on a background thread and reports the outcome
 * through a callback. The constructor builds a client with 10-second connect and read timeouts and
 * a post bound to the URL. doPost then starts a thread that encodes the pairs as UTF-8, executes
 * the post, reads the body with convertStreamToString and checks its JSON success flag. The
 * listener receives a success flag and a message, which is the body, the server's msg text or an
 * error text.
 */
package com.lorrilia.gispolling.util;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpPost 使用帮助类
 */

public class HttpHelper {
	protected static final String TAG = "HttpHelper";
	/**
	 * Created once in the constructor; each request only swaps the post's entity before executing
	 * it.
	 */
	private HttpClient client = null;
	private HttpPost httpPost = null;
	// HttpPost connections timeout
	private static final int REQUEST_TIMEOUT = 10 * 1000;
	// Socket connection timeout
	private static final int SO_TIMEOUT = 10 * 1000;

	HttpResponseListener listener;

	/**
	 * A null, empty or whitespace-only URL is rejected with NullPointerException("url") before any
	 * client is built.
	 */
	public HttpHelper(String url) throws Exception {
		if (StringUtil.isEmpey(url)) {
			throw new NullPointerException("url");
		}
		HttpParams hp = new BasicHttpParams();// 定义要连接的参数
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(hp, HttpHelper.REQUEST_TIMEOUT);
		// Both timeouts are 10 000 ms, one for connecting and one for waiting on data; a read
		// timeout surfaces as SocketTimeoutException.
		HttpConnectionParams.setSoTimeout(hp, HttpHelper.SO_TIMEOUT);

		this.client = new DefaultHttpClient(hp); // 调用带参数的构造方法初始化 HttpClient

		this.httpPost = new HttpPost(url);
	}

	public void setHttpResponseListener(HttpResponseListener listener) {
		this.listener = listener;
	}

	/**
	 * Called on the worker thread, not the UI thread, so implementations must post any UI work
	 * back themselves.
	 */
	public interface HttpResponseListener {
		void onComplete(boolean isDataServicerSuccess,
				String dataServicerMessage);
	}

	/**
	 * 提交异步请求
	 */
	public void doPost(final List<BasicNameValuePair> dataList) {

		new Thread(new Runnable() {
			private boolean isResponseSuccess = false;
			// Starts as the generic network error and is replaced by the body once one is read, so
			// errors before that point append to this text.
			private String returnMessage = "服务调用出现异常,请检查网络设置！";

			@Override
			public void run() {
				// The listener is called after every attempt, success or failure, if one is set at
				// that moment. Requests on one helper take turns: they share its post and its
				// single-connection client.
				synchronized (HttpHelper.this) {
					doPostRequest(dataList);
				}
				// callBack
				if (HttpHelper.this.listener != null) {
					HttpHelper.this.listener.onComplete(isResponseSuccess,
							returnMessage);
				}
			}

			private void doPostRequest(final List<BasicNameValuePair> dataList) {
				try {
					HttpEntity entity = new UrlEncodedFormEntity(dataList,
							"UTF-8");
					// 请求httppost
					HttpHelper.this.httpPost.setEntity(entity);
					// 取得HttpResponse
					HttpResponse response = HttpHelper.this.client
							.execute(HttpHelper.this.httpPost);

					InputStream inputStream = response.getEntity().getContent();
					// From here on returnMessage is the body, so a later parse failure appends the
					// exception message to the raw body text.
					returnMessage = convertStreamToString(inputStream);

					JSONObject json = JSONObject
							.parseObject(returnMessage);
					// A reply without "success" counts as success. A "success": false reply logs
					// "msg" and reports failure with "msg" as the message.
					if (json.containsKey(ProjectConst.HTTP_RET_SUCCESS)) {
						if (json.getBoolean(ProjectConst.HTTP_RET_SUCCESS)) {
							isResponseSuccess = true;
						} else {
							isResponseSuccess = false;
							returnMessage = json.getString(ProjectConst.HTTP_RET_MSG);
							Log.e(TAG,
									json.getString(ProjectConst.HTTP_RET_MSG));
						}
					} else {
						isResponseSuccess = true;
					}

				} catch (UnsupportedEncodingException e) {
					returnMessage += e.getMessage();
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					returnMessage += e.getMessage();
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					// A timeout adds a fixed server-timeout note instead of the exception message
					// and is not written to Log.
					if (e instanceof SocketTimeoutException) {
						returnMessage += "[连接超时,服务器可能异常了！]";
					} else {
						returnMessage += e.getMessage();
						Log.e(TAG, e.getMessage());
					}
					e.printStackTrace();
				} catch (IllegalStateException e) {
					returnMessage += e.getMessage();
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					returnMessage += e.getMessage();
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * 将输入流转化为String 型
	 * 
	 * @param is
	 *            ，输入流
	 * @return 一个字符串
	 */
	public static String convertStreamToString(InputStream is) {
		// Reads with the platform default charset and ends every line with \n, so "a\r\nb" becomes
		// "a\nb\n". The stream is closed in any case, and a read error returns what was read so
		// far.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append((line + "\n"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/***
	 * 反射判断方法属性是否存在
	 */
	private static boolean hasMethod(String methodName, Method[] method) {
		// Matches by name alone, so any overload counts; an empty array gives false.
		boolean hasMethod = false;
		int length = method.length;

		for (int i = 0; i < length; i++) {
			Method m = method[i];
			if (methodName.equals(m.getName())) {
				hasMethod = true;
				break;
			}
		}
		return hasMethod;

	}
}
