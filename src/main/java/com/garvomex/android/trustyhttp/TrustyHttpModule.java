/*
 * Gives JavaScript, under the module name TrustHttp, a GET and a POST call that return a Promise.
 * Each call builds a request through a new TrustyHttp helper, copies the optional header map onto
 * it, and hands it to the helper with an OkHttp Callback. That callback settles the Promise: on a
 * response it resolves with the status code and the full body text, and on an IOException it
 * rejects.
 */
package com.garvomex.android.trustyhttp;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TrustyHttpModule extends ReactContextBaseJavaModule {
  /**
   * Only the POST failure path logs with this tag.
   */
  private static final String TAG = "GARVOMEX_TRUSTY_CLIENT";

  public TrustyHttpModule(ReactApplicationContext reactContext) {
    super(reactContext);

  }

  @Override
  public String getName() {
    // JavaScript finds the module by this exact string, not by the class name.
    return "TrustHttp";
  }

  @ReactMethod
  public void doGetRequest (String url, @Nullable ReadableMap headers, final Promise promise){

    TrustyHttp trustyHttp = new TrustyHttp();
    // A GET carries no body, so null is passed as the request body.
    Request.Builder request = trustyHttp.requestBuilder(url,"GET",null);
    // With no header map, whatever headers the builder already holds are left as they are.
    if(headers!=null){
      Iterator<Map.Entry<String,Object>> it = headers.getEntryIterator();
      Headers.Builder headerBuilder= new Headers.Builder();
      while(it.hasNext()) {
        Map.Entry<String,Object> entry = it.next();
        // Values are sent as their string form; a number 5 from JavaScript becomes the header text
        // of that number.
        headerBuilder.add(entry.getKey(),entry.getValue().toString());
      }
      Headers parsedHeaders = headerBuilder.build();
      // OkHttp's headers() clears all headers already on the builder and sets only these.
      request.headers(parsedHeaders);
    }
    trustyHttp.doRequest(request.build(),new Callback(){
      @Override
      public void onFailure(Call call, IOException e) {
        // The GET path rejects with the exception itself, so its message reaches JavaScript.
        promise.reject(e);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        WritableMap responseData = Arguments.createMap();
        // Any status code resolves, including 404 or 500; only transport failures reject.
        responseData.putInt("statusCode",response.code());
        // string() reads the whole body into memory and closes it.
        responseData.putString("body",response.body().string());
        promise.resolve(responseData);
      }
    });
  }

  @ReactMethod
  public void doPostRequest (String url, @Nullable ReadableMap headers,String body,Integer timeoutConfig, final Promise promise){
    TrustyHttp trustyHttp = new TrustyHttp(timeoutConfig);
    // The body is always tagged application/json and encoded as UTF-8, whatever the caller's
    // headers say.
    Request.Builder request = trustyHttp.requestBuilder(url,"POST", RequestBody.create(JSON, body));
    if(headers!=null){
      Iterator<Map.Entry<String,Object>> it = headers.getEntryIterator();
      Headers.Builder headerBuilder= new Headers.Builder();
      while(it.hasNext()) {
        Map.Entry<String,Object> entry = it.next();
        headerBuilder.add(entry.getKey(),entry.getValue().toString());
      }
      Headers parsedHeaders = headerBuilder.build();
      request.headers(parsedHeaders);
    }
      trustyHttp.doRequest(request.build(),new Callback(){
      @Override
      public void onFailure(Call call, IOException e) {
        Log.e(TAG, "exception calling fetch: "+ e.getMessage());
        // Unlike GET, JavaScript gets only this fixed text; the cause goes only to the log.
        promise.reject("request failed");
      }
      @Override
      public void onResponse(Call call, Response response) throws IOException {
        WritableMap responseData = Arguments.createMap();
        responseData.putInt("statusCode",response.code());
        responseData.putString("body",response.body().string());
        promise.resolve(responseData);
      }
    });
  }

  /**
   * Media type for POST bodies; parsing it once keeps each POST from repeating the work.
   */
  public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
}
