/*
 * Stand-in for the phone's web view engine, which Robolectric lacks (its WebView loads no page).
 * For the tests and the launcher it does what a user does in LoginWebViewActivity's web view:
 * loads the login page that the activity asked for, fills in and posts its form, and returns
 * the address that the site sends the browser to next, or null when the site shows the page
 * again.
 */
package schoolsite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Browser {

	private static final Pattern FORM = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"");
	private static final Pattern INPUT = Pattern.compile("<input type=\"[^\"]*\" name=\"([^\"]*)\" value=\"([^\"]*)\">");

	private Browser() {
	}

	public static String signIn(String pageUrl, String userName, String password) throws IOException {
		URL page = new URL(pageUrl);
		String html;
		try (InputStream in = page.openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher form = FORM.matcher(html);
		if (!form.find()) {
			throw new IOException("no login form at " + pageUrl);
		}
		Map<String, String> fields = new LinkedHashMap<>();
		Matcher input = INPUT.matcher(html);
		while (input.find()) {
			fields.put(input.group(1), unescape(input.group(2)));
		}
		fields.put("username", userName);
		fields.put("password", password);
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
		}
		HttpURLConnection post = (HttpURLConnection) new URL(page, form.group(1)).openConnection();
		post.setInstanceFollowRedirects(false);
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = post.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		String next = post.getResponseCode() / 100 == 3 ? post.getHeaderField("Location") : null;
		post.disconnect();
		return next;
	}

	private static String unescape(String value) {
		return value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&");
	}
}
