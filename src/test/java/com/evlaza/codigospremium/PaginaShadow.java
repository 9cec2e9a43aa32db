/*
 * A Robolectric shadow for WebView that records every loadUrl and keeps the last search string
 * without searching. It also keeps the FindListener, so a test can deliver search results itself.
 * The fields are static and shared by all tests, and abrir clears them before each activity is
 * built.
 */
package com.evlaza.codigospremium;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * O WebView dos testes: guarda cada loadUrl, a pesquisa pedida e o FindListener, para o teste
 * responder como a página responderia.
 */
@Implements(WebView.class)
public class PaginaShadow extends ShadowWebView {

	static final List<String> urls = new ArrayList<String>();
	static String pesquisa;
	static WebView.FindListener findListener;

	@Implementation
	protected void loadUrl(String url) {
		urls.add(url);
		// Still passes the URL on, so ShadowWebView keeps its own record of it.
		super.loadUrl(url);
	}

	@Implementation
	protected void findAllAsync(String find) {
		pesquisa = find;
	}

	@Implementation
	protected void setFindListener(WebView.FindListener listener) {
		findListener = listener;
	}

	/** Abre o código CCE e avisa que a página acabou de carregar. */
	static ActivityController<ReaderActivity> abrir() {
		urls.clear();
		pesquisa = null;
		findListener = null;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("html", "CCE");
		ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		WebView page = controller.get().findViewById(R.id.webView);
		// The shadow loads no page, so onPageFinished is called by hand to start what the activity
		// does once the page is ready.
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/CCE.html");
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static ReaderActivity.WebViewInterface js(ReaderActivity activity) {
		WebView page = activity.findViewById(R.id.webView);
		// The object the activity registered under "JSInterface", through which a test answers as
		// the page would.
		return (ReaderActivity.WebViewInterface) shadowOf(page).getJavascriptInterface("JSInterface");
	}
}
