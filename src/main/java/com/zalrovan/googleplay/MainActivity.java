/*
 * Bridges a Unity game to Google Play Billing. Unity calls the public entry points, and every
 * result goes back as a string message to the Unity object named in UNITY_GO_NAME through a
 * reflective UnitySendMessage call. Init must run first: it builds the BillingClient that all
 * other calls use and starts the connection. onBillingSetupFinished then reports InitIAP success
 * or fail, or retries with doubling delays. Product queries fill skuDetailsMap, which a purchase
 * needs before the flow can launch, and onPurchasesUpdated answers with a token taken from the
 * latest purchase list.
 */
package com.zalrovan.googleplay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Name of the Unity GameObject that receives every message; Init replaces it, so anything sent
     * before Init goes to this default name.
     */
    public static String UNITY_GO_NAME = "IAP";
    public static final String LOG_TAG = "IAPAndroidLog";

    /**
     * Callback run after a product query finishes, on success and on failure alike; BuyProduct
     * uses it to buy right after fetching details it did not have.
     */
    public interface Action {
        void Invoke();
    }

    private Context context;
    private Activity unityActivity;
    /**
     * Product of the latest Purchase call; every BuyProduct result reports it and getToken matches
     * against it, so a second purchase started before the first answers overwrites it.
     */
    private String buyProductId;
    /**
     * Latest purchase list from onPurchasesUpdated or RestoreProduct, searched by getToken; it
     * stays null until one of them stores a list.
     */
    private List<Purchase> buyedProduct;
    private BillingClient billingClient;
    /**
     * Ids of the most recent query, read back by RecieveProducts to split found products from
     * invalid ids; each new query replaces it.
     */
    private String[] cacheRequestList;

    /**
     * Details by product id, added to only from successful queries and never cleared; Purchase can
     * launch the flow only for ids present here.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private boolean billingSetupComplete = false;
    /**
     * Delay before the next reconnect attempt: it starts at one second, doubles after each
     * scheduled retry up to fifteen minutes, and resets when setup succeeds.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
    /**
     * Static, so one main-thread handler serves every instance; used only to delay reconnect
     * attempts.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    
    /**
     * Main-thread handler that the posted entry points and toasts run on.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Registers this object as the purchase listener, enables pending purchases and connects;
     * onBillingSetupFinished or onBillingServiceDisconnected follows, and the client's context is
     * the Activity read from UnityPlayer.
     */
    private void OnInit() {
        billingClient = BillingClient.newBuilder(CurrentActivity())
                .setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    /**
     * The name is set on the main thread before the client is built, so the InitIAP reply reaches
     * the new object.
     */
    public void Init(String goName) {
        PrintLog("Init：" + goName);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                UNITY_GO_NAME = goName;
                OnInit();
            }
        });
    }

    /**
     * Expects JSON such as {"productIds":["a","b"]}; any parse error leaves productIds null and
     * Unity gets ProductRequestFail with the raw input, while an empty array still runs a query.
     */
    public final void RequestProduct(String idsJson) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                String[] productIds = null;
                try {
                    JSONObject jsonObject = new JSONObject(idsJson);
                    JSONArray jsonArray = jsonObject.getJSONArray("productIds");
                    productIds = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        productIds[i] = jsonArray.getString(i);
                    }
                } catch (Exception e) {
                    PrintLog("RequestProduct数据传输错误：" + e.getMessage());
                }
                if (productIds != null) {
                    RequestProducts(productIds, null);
                } else {
                    RequestProductsFail("数据解析错误：" + idsJson);
                }
            }
        });
    }

    /**
     * With cached details the flow launches at once; otherwise only this id is queried and the
     * purchase runs in the callback, where a failed query or unknown id leaves the map without it
     * and Purchase replies FAIL.
     */
    public final void BuyProduct(String productId) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SkuDetails detail = skuDetailsMap.get(productId);
                    if (detail == null) {
                        String[] ids = new String[1];
                        ids[0] = productId;
                        RequestProducts(ids, new Action() {
                                            public void Invoke() {
                                                SkuDetails detail = skuDetailsMap.get(productId);
                                                Purchase(productId, detail);
                                            }
                                        }
                        );
                    } else {
                        Purchase(productId, detail);
                    }
                } catch (Exception e) {
                    PrintLog("BuyProduct数据传输错误：" + e.getMessage());
                }
            }
        });
    }
    
    /**
     * Sends the BuyProduct reply as {RET, data, productId}, with RET one of SUCCESS, CANCEL or
     * FAIL and productId taken from buyProductId.
     */
    private void BuyProduct(String ret, String data) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("RET", ret);
            jsonObject.put("data", data);
            jsonObject.put("productId", buyProductId);
            SendUnityMessage("BuyProduct",jsonObject.toString());
        } catch (JSONException e) {
            PrintLog("BuyFail数据错误：" + e.getMessage());   
        }
    }
    
    /**
     * Consumes a purchase by token so the item can be bought again; a null or empty token is
     * ignored and no reply is sent, otherwise Unity gets TRUE or FALSE, and the call runs on the
     * caller's thread.
     */
    public final void ConsumeProduct(String token) {
        if (!TextUtils.isEmpty(token)) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();

            ConsumeResponseListener listener = (billingResult, outToken) -> {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    SendUnityMessage("ConsumeProduct","TRUE");
                } else {
                    SendUnityMessage("ConsumeProduct","FALSE");
                }
            };
            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * Queries owned in-app purchases and keeps them for getToken, then sends one RestoreProduct
     * message {productId, token} per product of each PURCHASED entry; pending purchases and failed
     * queries send nothing.
     */
    public final void RestoreProduct() {
        billingClient.queryPurchasesAsync(SkuType.INAPP,
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        buyedProduct = purchases;
                        for (Purchase purchase : purchases) {
                            if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                                for (String sku : purchase.getSkus()) {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("productId", sku);
                                        jsonObject.put("token", purchase.getPurchaseToken());
                                        SendUnityMessage("RestoreProduct",jsonObject.toString());   
                                     } catch (JSONException e) {
                                        PrintLog("BuyFail数据错误：" + e.getMessage());   
                                    }
                                }
                            }
                        }
                    }
                });
    }

    protected void RequestProductsFail(String msg) {
        SendUnityMessage("ProductRequestFail", msg);
    }

    /**
     * Builds {"skuItems":[...],"invalidIds":[...]}; a JSON error is only logged, and whatever was
     * already put is still sent.
     */
    protected void RecieveProductInfo(ArrayList<SkuItem> skuArray, ArrayList<String> invalidIds) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < skuArray.size(); i++) {
                SkuItem product = skuArray.get(i);
                JSONObject pb = new JSONObject();
                pb.put("productId", product.productId);
                pb.put("title", product.title);
                pb.put("desc", product.desc);
                pb.put("price", product.price);
                pb.put("formatPrice", product.formatPrice);
                pb.put("priceCurrencyCode", product.priceCurrencyCode);
                pb.put("skuType", product.skuType);
                jsonArray.put(pb);
            }
            JSONArray invalidJsonArray = new JSONArray();
            for (int i = 0; i < invalidIds.size(); i++) {
                invalidJsonArray.put(invalidIds.get(i));
            }
            jsonObject.put("skuItems", jsonArray);
            jsonObject.put("invalidIds", invalidJsonArray);
        } catch (JSONException e) {
            PrintLog("Json数据错误：" + e.getMessage());
        }
        String ret = jsonObject.toString();
        PrintLog("当前产品信息：" + ret);
        SendUnityMessage("RecieveProductInfos", ret);
    }

    /**
     * Schedules startConnection after the current delay, then doubles the delay with a cap: 1s,
     * 2s, 4s and so on to 512s, after which doubling gives 1024s and the cap holds it at 900s.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(() -> billingClient.startConnection(MainActivity.this),
                reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2,
                RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    @Override
    public void onBillingServiceDisconnected() {
        PrintLog("onBillingServiceDisconnected");
        // Marks setup as lost before scheduling the reconnect.
        billingSetupComplete = false;
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * 当BillingClient与Google Play的连接设置完成时，此方法由BillingClient调用。
     * @param billingResult 只要连接设置完成，就返回结果，无论成功与否。
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        PrintLog("onBillingSetupFinished: " + debugMessage + "(" + GetResponseText(responseCode) + ")");
        switch (responseCode) {
            case BillingResponseCode.OK:
                // A successful setup restarts the backoff at one second for any later disconnect.
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                billingSetupComplete = true;
                SendUnityMessage("InitIAP", "success");
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                // Don't retry. The Google Play service is unavailable on the device.
                PrintLog( "Billing Service Unavailable:" + debugMessage, true);
                // Unity is told of the failure here, and no reconnect is scheduled for these two
                // codes.
                SendUnityMessage("InitIAP", "fail");
                break;
            default:
                // Retry the connection with exponential backoff.
                retryBillingServiceConnectionWithExponentialBackoff();
                break;
        }
    }

    /**
     * Queries in-app details for the ids; success goes through RecieveProducts and failure through
     * ProductRequestFail, and the callback runs after either.
     */
    private void RequestProducts(
            String[] skus, @Nullable Action callBack) {
        List<String> skuList = new ArrayList<>();
        skuList.addAll(Arrays.asList(skus));
        // Kept so RecieveProducts can tell which requested ids came back.
        this.cacheRequestList = skus;
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        PrintLog("onSkuDetailsResponse:" + billingResult + " code:" + GetResponseText(responseCode));
                        if (responseCode != BillingResponseCode.OK) {
                            RequestProductsFail("Failed to query inventory: " + billingResult.getDebugMessage());
                            PrintLog("Failed to query inventory: " + billingResult.getDebugMessage());
                        } else {
                            RecieveProducts(skuDetailsList);
                        }
                        if (callBack != null) {
                            callBack.Invoke();
                        }
                    }
                });
    }

    /**
     * Checks each requested id, in request order, against the returned details: found ones are
     * cached and reported, missing ones are listed as invalid, and empty ids are skipped.
     * Requesting [a, b] when only a returns gives skuItems [a] and invalidIds [b].
     */
    private void RecieveProducts(List<SkuDetails> skuDetails) {
        ArrayList<SkuItem> array = new ArrayList<SkuItem>();
        ArrayList<String> invalidIds = new ArrayList<String>();
        int len = 0;
        if (this.cacheRequestList != null) {
            len = this.cacheRequestList.length;
        }
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                String requestId = this.cacheRequestList[i];
                if (TextUtils.isEmpty(requestId)) {
                    continue;
                }
                SkuDetails dItem = null;
                for (SkuDetails dtemp : skuDetails) {
                    if (dtemp.getSku().equals(requestId)) {
                        dItem = dtemp;
                        break;
                    }
                }
                if (dItem == null)
                {
                    PrintLog("未找到该产品信息:" + requestId);
                    invalidIds.add(requestId);
                }
                else
                {
                    skuDetailsMap.put(requestId , dItem);
                    String price = dItem.getPrice();
                    SkuItem sItem = new SkuItem();
                    sItem.productId = requestId;
                    sItem.title = dItem.getTitle();
                    sItem.desc = dItem.getDescription();
                    sItem.price = price;
                    // Both price fields carry the same formatted string from getPrice.
                    sItem.formatPrice = price;
                    sItem.priceCurrencyCode = dItem.getPriceCurrencyCode();
                    sItem.skuType = dItem.getType();
                    array.add(sItem);
                }
            }
        }
        RecieveProductInfo(array, invalidIds);
    }

    /**
     * Records the id first so any reply, FAIL included, carries it.
     */
    private void Purchase(String productId, SkuDetails skuDetails) {
        this.buyProductId = productId;
        if (skuDetails != null){
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            // The outcome arrives later in onPurchasesUpdated, not as a return value here.
            billingClient.launchBillingFlow(CurrentActivity(), flowParams);
        } else {
            BuyProduct("FAIL","Can not find SkuDetails:"+productId);
            PrintLog("未请求商品数据，请先请求:" + productId);
        }
    }

    /**
     * Returns the token of the first PURCHASED purchase with a product id containing buyProductId
     * as a substring (so "gem" also matches "gem_pack"), or "" when nothing matches or the list is
     * null.
     */
    private String getToken() {
        if (buyedProduct != null) {
            for (Purchase purchase : buyedProduct) {
                for (String sku : purchase.getSkus()) {
                    if (sku.contains(buyProductId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        return purchase.getPurchaseToken();
                    }
                }
            }
        }
        return "";
    }

    /**
     * OK and ITEM_ALREADY_OWNED both report SUCCESS with a token from the given list; when that
     * list is null, getToken yields "" as the data.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        PrintLog("BillingResult ["+GetResponseText(responseCode)+"]: " + debugMessage);
        switch (responseCode) {
            case BillingResponseCode.OK:
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                buyedProduct = purchases;
                BuyProduct("SUCCESS",getToken());
                break;
            case BillingResponseCode.USER_CANCELED:
                BuyProduct("CANCEL","");
                break;
            default:
                BuyProduct("FAIL",debugMessage);
                break;
        }
    }

    /**
     * Always logs; the toast is posted to the main thread and shows only when show is true.
     */
    public void PrintLog(final String tips, final Boolean show) {
        Log.d(LOG_TAG, tips);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (show)
                {
                    Toast.makeText(getActivity(), tips, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void PrintLog(final String tips) {
        PrintLog(tips, false);
    }

    public void SendUnityMessage(String function,String json) {
        CallUnity(UNITY_GO_NAME, function, json);
    }

    /**
     * Fills unityActivity through getActivity on first use, then returns the stored Activity.
     */
    private Activity CurrentActivity() {
        if (unityActivity == null) {
            getActivity();
        }
        return unityActivity;
    }

    /**
     * Reaches UnityPlayer by reflection, so this class needs no compile-time Unity dependency; it
     * returns true once the static method ran and false on any reflection failure, and an
     * exception thrown inside the method is swallowed without output.
     */
    boolean CallUnity(String name, String function, String param) {
        try {
            Class c = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = c.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(c, name, function, param);
            return true;
        } catch (ClassNotFoundException e) {
            System.out.println(e.getMessage());
        } catch (NoSuchMethodException e) {
            System.out.println(e.getMessage());
        } catch (IllegalAccessException e) {
            System.out.println(e.getMessage());
        } catch (InvocationTargetException e) {
        }
        return false;
    }

    /**
     * Reads the static UnityPlayer.currentActivity field and stores it in both context and
     * unityActivity; on failure the error is printed, null is returned, and the next call tries
     * again.
     */
    private Activity getActivity() {
        if (unityActivity == null) {
            try {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = c.getDeclaredField("currentActivity");
                context = unityActivity = (Activity) field.get(c);
            } catch (ClassNotFoundException e) {
                System.out.println(e.getMessage());
            } catch (IllegalAccessException e) {
                System.out.println(e.getMessage());
            } catch (NoSuchFieldException e) {
                System.out.println(e.getMessage());
            }
        }
        return unityActivity;
    }
    
    /**
     * Maps a billing response code to its constant name for log lines; any code not listed becomes
     * "UnKnown".
     */
    private String GetResponseText(int code)
    {
        switch(code) {
            case BillingResponseCode.OK:
                return "OK";
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingResponseCode.ERROR:
                return "ERROR";
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            default:
                return "UnKnown";
        }
    }
}
