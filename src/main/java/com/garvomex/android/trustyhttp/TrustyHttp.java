package com.garvomex.android.trustyhttp;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * HTTP client for the app's calls to print servers on the local network, whose certificates are
 * self-signed: any server certificate is accepted, with no CA chain or host name check.
 */
public class TrustyHttp {
  private final OkHttpClient client;

  public TrustyHttp() {
    this(null);
  }

  // The timeout, in milliseconds, bounds the whole call; null keeps OkHttp's defaults.
  public TrustyHttp(@Nullable Integer timeout) {
    X509TrustManager trustAll = new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
    try {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
      OkHttpClient.Builder builder = new OkHttpClient.Builder()
          .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
          .hostnameVerifier((hostname, session) -> true);
      if (timeout != null) {
        builder.callTimeout(timeout, TimeUnit.MILLISECONDS);
      }
      client = builder.build();
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  public Request.Builder requestBuilder(String url, String method, @Nullable RequestBody body) {
    return new Request.Builder().url(url).method(method, body);
  }

  public void doRequest(Request request, Callback callback) {
    client.newCall(request).enqueue(callback);
  }
}
