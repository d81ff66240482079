/*
 * Sends blocking HTTP calls and reduces each answer to one string. get and delete send a bare
 * request; post and put first attach a form through withForm. All four go through execute, which
 * builds a new client for every call, so no connection or state is shared between calls.
 */
package nordetix.iner.helpers;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Blocking calls for the AsyncTasks. Each answer is the body when the status is 2xx, the status
 * code as text otherwise (RegisterFragment looks for "422"), and "" when no answer came.
 */
public class HttpHelper {

	public static String get(String url) {
		return execute(new HttpGet(url));
	}

	public static String delete(String url) {
		return execute(new HttpDelete(url));
	}

	public static String post(String url, List<NameValuePair> params) {
		return execute(withForm(new HttpPost(url), params));
	}

	public static String put(String url, List<NameValuePair> params) {
		return execute(withForm(new HttpPut(url), params));
	}

	private static HttpUriRequest withForm(HttpEntityEnclosingRequestBase request, List<NameValuePair> params) {
		try {
			// The form is URL-encoded as UTF-8; if the entity cannot be built, the request still
			// goes out, with no body.
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return request;
	}

	private static String execute(HttpUriRequest request) {
		try {
			HttpResponse resp = getNewHttpClient().execute(request);
			int status = resp.getStatusLine().getStatusCode();
			// The body is read for every status, and a response with no entity counts as "".
			String body = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), "UTF-8");
			// For example, 201 returns the body, 422 returns "422" and 404 returns "404", so
			// callers tell outcomes apart by the text alone.
			return (status >= 200 && status < 300) ? body : String.valueOf(status);
		} catch (IOException e) {
			e.printStackTrace();
			// A network failure ends here, and callers treat the "" like any other answer that is
			// not JSON.
			return "";
		}
	}

	/**
	 * HTTP/1.1 with UTF-8 content, plain sockets on 80 and the default SSL socket factory on 443,
	 * each client with its own thread-safe connection manager.
	 */
	private static HttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(ccm, params);
	}
}
