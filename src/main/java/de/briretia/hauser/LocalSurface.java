package de.briretia.hauser;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Web views for the app's own pages. A request to https://hauser-tablet.invalid/FILE is answered
 * from the asset FILE, and nothing else loads.
 */
final class LocalSurface {
  static WebView create(Context context, String name, Object bridge) {
    WebView web = new WebView(context);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.addJavascriptInterface(bridge, name);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String path = url.getPath();
        // Only the exact https scheme and this host qualify. A path of just "/" is refused because
        // it names no file. For "/tablet.html" the asset opened is "tablet.html".
        if ("https".equals(url.getScheme()) && "hauser-tablet.invalid".equals(url.getHost()) && path != null && path.length() > 1) {
          String file = path.substring(1);
          try {
            return new WebResourceResponse(
              MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file)),
              "UTF-8",
              context.getAssets().open(file)
            );
          } catch (IOException missing) {}
        }
        // Reached for other origins and for assets that fail to open, so nothing outside the
        // assets is ever served.
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
      }
    });
    return web;
  }
}
