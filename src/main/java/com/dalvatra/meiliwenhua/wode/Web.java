/*
 * Shows a web page in a WebView, loading the address from the "URL" intent extra, under a title
 * picked from the "xieyi" extra. JavaScript and zoom controls are on, file access is off, and
 * links clicked in the page load in the same view.
 */
package com.dalvatra.meiliwenhua.wode;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;

public class Web extends BaseFragmentActivity {

    private String url;
    private WebView wv;
    private String xieyi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_item);
        initView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("详情");
        findViewById(R.id.ivTopBack).setOnClickListener(this);
        wv = (WebView) findViewById(R.id.wb);

        xieyi = getIntent().getStringExtra("xieyi");
        // "xieyi" gives the service-terms title and "banner" an empty title. Anything else,
        // including a missing extra, gives the product-detail title.
        if (xieyi != null && "xieyi".equals(xieyi)) {
            ((TextView) findViewById(R.id.tvTopTitle)).setText("用户服务使用条例");
        } else if (xieyi != null && "banner".equals(xieyi)) {
            ((TextView) findViewById(R.id.tvTopTitle)).setText("");
        } else {
            ((TextView) findViewById(R.id.tvTopTitle)).setText("商品详情");
        }

        url = getIntent().getStringExtra("URL");
        WebSettings webSettings = wv.getSettings();
        // 设置WebView属性，能够执行Javascript脚本
        webSettings.setJavaScriptEnabled(true);
        // 设置不可访问本地文件（file:///android_asset 仍可使用）
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // 设置支持缩放
        webSettings.setBuiltInZoomControls(true);

        // 加载需要显示的网页
        wv.loadUrl(url);
        // 设置Web视图，链接在当前WebView中打开
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading here and returning true keeps navigation inside this WebView instead of
                // handing links to another app.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivTopBack:
                finish();
                break;

        }
    }
}
