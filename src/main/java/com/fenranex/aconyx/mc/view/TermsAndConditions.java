/*
 * Shows the terms and conditions with an accept button and a link. The link swaps the signature
 * texts for a WebView that loads the agreement URL from MCController. Accepting ends the activity
 * with result code 1001. Back first returns from the WebView to the texts, and only then leaves;
 * webViewShown records which of the two states is on screen.
 */
package com.fenranex.aconyx.mc.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;

public class TermsAndConditions extends Activity implements View.OnClickListener {
	/**
	 * Read once when the activity instance is created. A null or blank value makes the link show a
	 * toast instead of opening the WebView.
	 */
	private final String TERMS_URL = MCController.getInstance().getAgreementUrl();
	private Button acceptButton;
	private TextView link;
	private TextView electronicSignatureAgreement;
	private TextView electronicSignature;
	private WebView webView;
	private boolean webViewShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_and_conditions);
		initViews();

		acceptButton.setOnClickListener(this);
		link.setOnClickListener(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webView.setWebViewClient(new MyBrowser());
	}


	private void initViews() {
		acceptButton = (Button) findViewById(R.id.accept_button);
		link = (TextView) findViewById(R.id.link);
		electronicSignatureAgreement = (TextView) findViewById(R.id.electronic_signature_agreement);
		electronicSignature = (TextView) findViewById(R.id.electronic_signature);
		webView = (WebView) findViewById(R.id.webview_user_agreement);

	}

	@Override
	public void onClick(View view) {
		MCUtil.performClickVibrate();
		switch (view.getId()) {
		case R.id.accept_button:
			// 1001 is the code the caller receives for acceptance. Leaving through back sets no
			// result, which the caller receives as RESULT_CANCELED.
			setResult(1001);
			finish();
			break;
		case R.id.link:
			if (TERMS_URL == null || TERMS_URL.trim().length() == 0) {
				Toast.makeText(this, R.string.agreement_not_available_on_server, Toast.LENGTH_SHORT).show();
				return;
			}
			webView.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the link's space in the layout, while GONE removes the signature
			// texts from it.
			link.setVisibility(View.INVISIBLE);
			electronicSignatureAgreement.setVisibility(View.GONE);
			electronicSignature.setVisibility(View.GONE);
			webView.loadUrl(TERMS_URL);
			webViewShown = true;
			break;
		}
	}

	@Override
	public void onBackPressed() {

		if (webViewShown) {
			webView.setVisibility(View.GONE);
			link.setVisibility(View.VISIBLE);
			electronicSignatureAgreement.setVisibility(View.VISIBLE);
			electronicSignature.setVisibility(View.VISIBLE);
			webViewShown = false;
		}
		else
			super.onBackPressed();
	}

	/**
	 * Loading the URL into the same view and returning true keeps every followed link inside the
	 * WebView instead of handing it to another app.
	 */
	private class MyBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
