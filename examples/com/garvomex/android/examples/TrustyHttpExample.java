package com.garvomex.android.examples;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.garvomex.android.trustyhttp.TrustHttpPackage;
import com.garvomex.android.trustyhttp.TrustyHttpModule;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app's JavaScript: takes the TrustHttp module from its package, sends a GET and a POST
 * to the URL given on the command line, and prints what each promise settled with. Runs under
 * Robolectric, which gives android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustyHttpExample {
  // The test runs in Robolectric's class loader, so the URL comes as a property.
  private static final String URL = "example.url";

  public static void main(String[] args) {
    if (args.length != 1) {
      System.err.println("usage: TrustyHttpExample URL");
      System.exit(2);
    }
    System.setProperty(URL, args[0]);
    System.exit(JUnitCore.runClasses(TrustyHttpExample.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String url = System.getProperty(URL);
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    TrustyHttpModule module = (TrustyHttpModule) new TrustHttpPackage().createNativeModules(context).get(0);
    System.out.println("module: " + module.getName());

    WritableMap headers = Arguments.createMap();
    headers.putString("Authorization", "Bearer example-token");

    SettledPromise get = new SettledPromise();
    module.doGetRequest(url, headers, get);
    System.out.println("GET " + url + " -> " + get.get());

    SettledPromise post = new SettledPromise();
    module.doPostRequest(url, headers, "{\"hello\":\"print server\"}", 10000, post);
    System.out.println("POST " + url + " -> " + post.get());
  }

  /** What JavaScript would await: the settled value, or the rejection. */
  static class SettledPromise extends CompletableFuture<String> implements Promise {
    @Override
    public void resolve(Object value) {
      complete("resolved " + value);
    }

    @Override
    public void reject(String message) {
      complete("rejected: " + message);
    }

    @Override
    public void reject(Throwable throwable) {
      complete("rejected: " + throwable);
    }
  }
}
