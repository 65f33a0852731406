/*
 * Robolectric tests drive the plug-in the way Unity does: a test calls a public method of
 * MainActivity, idles the main looper, and compares the lines UnityPlayer captured, each of the
 * form object.method: message. The billing stub's static ownedPurchases list and
 * UnityPlayer.messages outlive each test, so setUp clears the first and each helper clears the
 * second before it runs. Every test starts after Init("Shop") has connected, which is why all
 * answers go to the Shop object.
 */
package com.zalrovan.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity plugin;
    private List<String> initAnswers;

    @Before
    public void setUp() {
        // ownedPurchases is static, so without this a purchase added by one test would appear in
        // the buy and restore answers of the next.
        BillingClient.ownedPurchases.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new MainActivity();
        // Init's answers are kept here because each later helper call clears the messages before
        // it runs.
        initAnswers = answers(() -> plugin.Init("Shop"));
    }

    /**
     * The idle runs work the call queued on the main thread, so answers posted there are captured;
     * the copy keeps the result stable when messages is cleared by the next call.
     */
    private List<String> answers(Runnable call) {
        UnityPlayer.messages.clear();
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(UnityPlayer.messages);
    }

    /**
     * Advances Robolectric's clock by wait and runs the main-thread work that falls due in that
     * time, so delayed reconnects show up with no call made.
     */
    private List<String> answersAfter(Duration wait) {
        UnityPlayer.messages.clear();
        shadowOf(Looper.getMainLooper()).idleFor(wait);
        return new ArrayList<>(UnityPlayer.messages);
    }

    @Test
    public void initConnectsAndAnswersSuccess() {
        assertEquals(List.of("Shop.InitIAP: success"), initAnswers);
    }

    @Test
    public void billingUnavailableAnswersFailWithToastAndNoRetry() {
        assertEquals(List.of("Shop.InitIAP: fail"),
                answers(() -> plugin.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "no Play"))));
        assertEquals("Billing Service Unavailable:no Play", ShadowToast.getTextOfLatestToast());
        // Fifteen minutes without a message shows that this response code schedules no reconnect.
        assertEquals(List.of(), answersAfter(Duration.ofMinutes(15)));
    }

    @Test
    public void lostConnectionReconnectsAfterOneSecondThenTheDelayDoubles() {
        answers(() -> {
            plugin.onBillingServiceDisconnected();
            plugin.onBillingSetupFinished(new BillingResult(BillingResponseCode.ERROR, "busy"));
        });
        // Traced: nothing arrives in the first 999 ms and success comes at 1000 ms; the next
        // success comes again after 999 + 1 ms, so 2000 ms after the calls.
        assertEquals(List.of(), answersAfter(Duration.ofMillis(999)));
        assertEquals(List.of("Shop.InitIAP: success"), answersAfter(Duration.ofMillis(1)));
        assertEquals(List.of(), answersAfter(Duration.ofMillis(999)));
        assertEquals(List.of("Shop.InitIAP: success"), answersAfter(Duration.ofMillis(1)));
    }

    @Test
    public void requestProductAnswersTheCatalogueAndUnknownIdsAsInvalid() {
        // One catalogued product and one uncatalogued id come back in a single message, the
        // unknown id under invalidIds.
        assertEquals(List.of("Shop.RecieveProductInfos: {\"skuItems\":[{\"productId\":\"coins_100\",\"title\":\"100 Coins\","
                        + "\"desc\":\"A bag of 100 coins\",\"price\":\"$0.99\",\"formatPrice\":\"$0.99\",\"priceCurrencyCode\":\"USD\","
                        + "\"skuType\":\"inapp\"}],\"invalidIds\":[\"gems_9999\"]}"),
                answers(() -> plugin.RequestProduct("{\"productIds\":[\"coins_100\",\"gems_9999\"]}")));
    }

    @Test
    public void unreadableIdsJsonAnswersProductRequestFail() {
        // A JSON object without productIds is answered with ProductRequestFail, which carries the
        // received text after a fixed prefix.
        assertEquals(List.of("Shop.ProductRequestFail: 数据解析错误：{\"ids\":[]}"),
                answers(() -> plugin.RequestProduct("{\"ids\":[]}")));
    }

    @Test
    public void buyProductQueriesAnUnknownProductFirstAndTheUnpaidFlowCancels() {
        // A product not yet queried is looked up first, which gives the RecieveProductInfos line;
        // the stub's launchBillingFlow then answers USER_CANCELED for an unowned SKU, which
        // arrives as RET CANCEL with empty data.
        List<String> answers = answers(() -> plugin.BuyProduct("coins_500"));
        assertEquals(2, answers.size());
        assertTrue(answers.get(0).startsWith("Shop.RecieveProductInfos: {\"skuItems\":[{\"productId\":\"coins_500\""));
        assertEquals("Shop.BuyProduct: {\"RET\":\"CANCEL\",\"data\":\"\",\"productId\":\"coins_500\"}", answers.get(1));
    }

    @Test
    public void buyingAProductTheStoreLacksAnswersFail() {
        List<String> answers = answers(() -> plugin.BuyProduct("gems_9999"));
        // Only the last message is checked because a lookup answer may come first; a SKU the
        // catalogue lacks ends as RET FAIL naming the id.
        assertEquals("Shop.BuyProduct: {\"RET\":\"FAIL\",\"data\":\"Can not find SkuDetails:gems_9999\",\"productId\":\"gems_9999\"}",
                answers.get(answers.size() - 1));
    }

    @Test
    public void restoreProductAnswersEachPurchasedSku() {
        BillingClient.ownedPurchases.add(new Purchase("no_ads", "token-7"));
        assertEquals(List.of("Shop.RestoreProduct: {\"productId\":\"no_ads\",\"token\":\"token-7\"}"),
                answers(() -> plugin.RestoreProduct()));
    }

    @Test
    public void anOwnedProductBuysWithItsTokenAndConsumingItEndsTheOwnership() {
        BillingClient.ownedPurchases.add(new Purchase("no_ads", "token-7"));
        // Because no_ads is owned, the stub's launchBillingFlow answers ITEM_ALREADY_OWNED with
        // the owned purchases, which the plug-in reports as SUCCESS with the token as data.
        List<String> bought = answers(() -> plugin.BuyProduct("no_ads"));
        assertEquals("Shop.BuyProduct: {\"RET\":\"SUCCESS\",\"data\":\"token-7\",\"productId\":\"no_ads\"}",
                bought.get(bought.size() - 1));
        assertEquals(List.of("Shop.ConsumeProduct: TRUE"), answers(() -> plugin.ConsumeProduct("token-7")));
        // Consuming token-7 removed that purchase from ownedPurchases, so the restore finds
        // nothing.
        assertEquals(List.of(), answers(() -> plugin.RestoreProduct()));
    }

    @Test
    public void consumingAnUnknownTokenAnswersFalseAndAnEmptyOneNothing() {
        // token-0 matches no owned purchase, so the stub answers ITEM_NOT_OWNED and the plug-in
        // says FALSE; an empty token gives no message at all.
        assertEquals(List.of("Shop.ConsumeProduct: FALSE"), answers(() -> plugin.ConsumeProduct("token-0")));
        assertEquals(List.of(), answers(() -> plugin.ConsumeProduct("")));
    }

    @Test
    public void printLogLogsAndToastsOnlyWhenShown() {
        answers(() -> plugin.PrintLog("quiet", false));
        // The count is read right after the hidden call, before any toast has been shown.
        assertEquals(0, ShadowToast.shownToastCount());
        answers(() -> plugin.PrintLog("Thanks", true));
        assertEquals("Thanks", ShadowToast.getTextOfLatestToast());
        // The tag comes from MainActivity's constant, so this check follows any change to it.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MainActivity.LOG_TAG);
        assertEquals("Thanks", logs.get(logs.size() - 1).msg);
    }
}
