package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.renratix.mobilecounter.android.app.v3.PaymentWebV3Activity;

import org.robolectric.shadows.ShadowWebView;

/**
 * A card payment in the app's payment web page, with the test as its browser (the host's WebView
 * loads no pages): the page the app fills in by script and submits, then the bank's card page,
 * which the user fills in and submits.
 */
public final class CardPage {
    /**
     * Group 1 is the field name, group 2 the value between single quotes, as the app's script sets
     * each field.
     */
    private static final Pattern FILLED = Pattern.compile("document\\.forms\\[0\\]\\.(\\w+)\\.value='([^']*)'");
    /**
     * The name must come before any value in the tag; an input without a value attribute leaves
     * group 2 null.
     */
    private static final Pattern INPUT = Pattern.compile("<input[^>]*name=\"(\\w+)\"(?:[^>]*value=\"([^\"]*)\")?");
    private static final Pattern ACTION = Pattern.compile("<form[^>]*action=\"([^\"]*)\"");

    private CardPage() {
    }

    /** Pays with the card (expiry 12/2030, check code 123); returns the address the bank sends the browser to. */
    public static String pay(PaymentWebV3Activity web, String card) throws Exception {
        ShadowWebView browser = shadowOf(web.webView);
        String url = browser.getLastLoadedUrl();
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // The request carries the app's extra headers as well, as the WebView would send them.
        browser.getLastAdditionalHttpHeaders().forEach(http::setRequestProperty);
        String page = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Reporting the page as loaded is what makes the app evaluate its fill-in script, so this
        // must come before the script is read.
        browser.getWebViewClient().onPageFinished(web.webView, url);

        // the app's script fills in the form's fields, then submits it
        String script = browser.getLastEvaluatedJavascript();
        // The script must end by submitting the form, or the app never leaves its own page.
        assertTrue(script, script.endsWith("document.forms[0].submit();"));
        Map<String, String> filled = new LinkedHashMap<>();
        for (Matcher m = FILLED.matcher(script); m.find(); ) {
            filled.put(m.group(1), m.group(2));
        }
        String bankUrl = action(url, page);
        HttpURLConnection bank = submit(bankUrl, page, filled);
        assertEquals("the bank's card page", 200, bank.getResponseCode());
        String cardPage = new String(bank.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        browser.getWebViewClient().onPageFinished(web.webView, bankUrl);

        // the user types the card and confirms
        Map<String, String> typed = new LinkedHashMap<>();
        typed.put("ccno", card);
        typed.put("expMonth", "12");
        typed.put("expYear", "2030");
        typed.put("cvv2", "123");
        HttpURLConnection confirm = submit(action(bankUrl, cardPage), cardPage, typed);
        assertEquals(302, confirm.getResponseCode());
        String next = confirm.getHeaderField("Location");
        // The app sees the redirect target as a loaded page; that page itself is not fetched.
        browser.getWebViewClient().onPageFinished(web.webView, next);
        return next;
    }

    private static String action(String base, String page) throws Exception {
        Matcher m = ACTION.matcher(page);
        assertTrue(page, m.find());
        // A relative form action is resolved against the page's own address.
        return new URL(new URL(base), m.group(1)).toString();
    }

    /** Posts the page's form: each input's value as filled in, else as on the page. */
    private static HttpURLConnection submit(String action, String page, Map<String, String> values) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Matcher m = INPUT.matcher(page); m.find(); ) {
            // A value filled in or typed wins over the page's, and an input with no value is sent
            // empty.
            String value = values.containsKey(m.group(1)) ? values.get(m.group(1)) : m.group(2) == null ? "" : m.group(2);
            // A separator goes only between pairs, never before the first.
            form.append(form.length() == 0 ? "" : "&").append(m.group(1)).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(action).openConnection();
        // Redirects are not followed, so the caller can read the 302 and its Location.
        http.setInstanceFollowRedirects(false);
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The stream is closed before the caller reads the response.
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return http;
    }
}
