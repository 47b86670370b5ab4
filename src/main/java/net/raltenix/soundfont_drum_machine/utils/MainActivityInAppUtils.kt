/*
 * Connects MainActivity to Google Play Billing for one one-time premium product, whose id comes
 * from the string resource iab_premium_id. setupInApp builds and connects the client. When setup
 * finishes, it queries purchases the user already owns and, if setup succeeded, loads the product
 * details, which productsLoaded stores on the activity. Purchases from the purchase flow and from
 * the owned-purchase query both pass through handlePurchase, which acknowledges them and sets a
 * boolean preference that premium reads. Both handlers pass mainActivity.mBillingClient rather
 * than the local client, so acknowledgement needs that field to hold the client by the time
 * callbacks arrive.
 */
package net.raltenix.soundfont_drum_machine.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import net.raltenix.soundfont_drum_machine.MainActivity
import net.raltenix.soundfont_drum_machine.R

object MainActivityInAppUtils {

    /**
     * Title, description and price are copied from the SkuDetails once, at construction, so later
     * assigning a different skuDetails does not update them.
     */
    class InAppBillingProduct(skuDetails: SkuDetails) {
        var skuDetails: SkuDetails = skuDetails
        var title: String = skuDetails.title
        var description: String = skuDetails.description
        var price: String = skuDetails.price
    }

    /**
     * Returns the client right away while the connection is still being made. The listener below
     * receives the results of purchase flows started through showInAppBillingRequest.
     */
    fun setupInApp(mainActivity: MainActivity): BillingClient {
        val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult: BillingResult, purchases: List<Purchase>? ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.USER_CANCELED -> Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated USER_CANCELED")
                BillingClient.BillingResponseCode.OK -> {
                    // An OK result with null purchases is only logged; the loop further down is
                    // skipped because of the null check.
                    if (purchases == null) {
                        Log.e("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated OK but purchases is null")
                    }
                    if ((purchases?.size ?: 0) > 0) {
                    } else {
                        Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated OK but purchases is empty...")
                    }
                    if (purchases != null) {
                        for (purchase in purchases) {
                            // The toast flag is true here because these purchases come from a flow
                            // the user just completed.
                            handlePurchase(mainActivity, mainActivity.mBillingClient, purchase, true)
                        }
                    }
                }
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated SERVICE_UNAVAILABLE")
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated SERVICE_DISCONNECTED")
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ITEM_UNAVAILABLE")
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ITEM_ALREADY_OWNED")
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated DEVELOPER_ERROR")
                else -> Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ??? billingResult.getResponseCode(): " + billingResult.responseCode)
            }
            // The button refresh runs after every response code, including cancellations and
            // errors.
            MainActivityDrawerHelper.showHidePurchaseButton(mainActivity)
        }

        // Enabling pending purchases for one-time products means purchases in a pending state can
        // reach handlePurchase, which changes nothing for them until they are PURCHASED.
        val pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts().build()
        val billingClient: BillingClient = BillingClient.newBuilder(mainActivity).enablePendingPurchases(pendingPurchasesParams).setListener(purchasesUpdatedListener).build()
        // The connection is asynchronous; on disconnect the handler below only logs and does not
        // reconnect.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onBillingServiceDisconnected")
            }
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // This runs before the response code is checked, so owned purchases are queried
                // even when setup failed; checkUsersInapp then logs the non-OK result itself.
                checkUsersInapp(mainActivity, billingClient)
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    requestInAppProducts(mainActivity, billingClient, object : ProductsLoadedListener {
                        override fun productsLoaded(responseCode: Int, errorMessage: String, products: List<InAppBillingProduct>) {
                            // Only ERROR shows a toast; other non-OK codes arrive with an empty
                            // product list and no message.
                            if (responseCode == BillingClient.BillingResponseCode.ERROR) {
                                Toast.makeText(mainActivity, "Error $errorMessage", Toast.LENGTH_LONG).show()
                            }
                            // This is called on every outcome, so a failed query replaces
                            // inAppBillingProducts with an empty list.
                            MainActivityInAppUtils.productsLoaded(mainActivity, products)
                        }
                    })
                } else {
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp onBillingSetupFinished billingResult.getResponseCode(): " + billingResult.responseCode)
                }
            }
        })
        return billingClient
    }

    /**
     * A null client is only logged, and the purchase button is then not refreshed.
     */
    fun checkUsersInapp(mainActivity: MainActivity, billingClient: BillingClient?) {
        if (billingClient != null) {
            val queryPurchaseParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            billingClient.queryPurchasesAsync(queryPurchaseParams) { purchasesResult: BillingResult, purchases: List<Purchase> ->
                when (purchasesResult.responseCode) {
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> Log.d("Volcano", "Volcano MainActivityInAppUtils::checkUsersInapp SERVICE_DISCONNECTED")
                    BillingClient.BillingResponseCode.OK -> {
                        // Restore already owned purchases without showing a toast
                        for (purchase in purchases) {
                            // The toast flag is false, so restoring at startup sets the premium
                            // flag without showing a message.
                            handlePurchase(mainActivity, mainActivity.mBillingClient, purchase, false)
                        }
                    }
                    else -> Log.d("Volcano", "Volcano MainActivityInAppUtils::checkUsersInapp purchasesResult.getResponseCode(): " + purchasesResult.responseCode)
                }
            }
            // This runs as soon as the query is queued, before its callback. The state shown
            // reflects the stored preference, and handlePurchase refreshes the button again if
            // premium is found.
            MainActivityDrawerHelper.showHidePurchaseButton(mainActivity)
        } else {
            Log.e("Volcano", "Volcano MainActivityInAppUtils::checkUsersInapp BillingClient is null")
        }
    }

    interface ProductsLoadedListener {
        fun productsLoaded(responseCode: Int, errorMessage: String, products: List<InAppBillingProduct>)
    }

    /**
     * Asks only for the single product id from resources. If either argument is null, the listener
     * is never called.
     */
    fun requestInAppProducts(mainActivity: MainActivity?, billingClient: BillingClient?, productsLoadedListener: ProductsLoadedListener?) {
        Log.d("Volcano", "Volcano MainActivityInAppUtils::requestInAppProducts")
        if (billingClient != null && mainActivity != null) {
            val skuList: MutableList<String> = ArrayList()
            // This must match the id that handlePurchase checks, or a loaded product would never
            // enable premium.
            val productName = mainActivity.getString(R.string.iab_premium_id)
            skuList.add(productName)
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.ProductType.INAPP)
            // The listener is called exactly once per query, with whatever products were
            // collected, possibly none.
            billingClient.querySkuDetailsAsync(params.build()) { billingResult: BillingResult, skuDetailsList: List<SkuDetails?>? ->
                var errorMessage = ""
                val products: MutableList<InAppBillingProduct> = ArrayList()
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    if (skuDetailsList.isNotEmpty()) {
                        for (skuDetails in skuDetailsList) {
                            Log.d("Volcano", "Volcano MainActivityInAppUtils::querySkuDetailsAsync add: " + skuDetails?.sku)
                            // Null entries in the returned list are skipped, so products can be
                            // shorter than skuDetailsList.
                            if (skuDetails != null) {
                                products.add(InAppBillingProduct(skuDetails))
                            }
                        }
                    } else {
                        Log.d("Volcano", "Volcano MainActivityInAppUtils::onSkuDetailsResponse skuDetailsList is empty...")
                    }
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ERROR) {
                    // errorMessage is non-empty only for ERROR; every other failure reports an
                    // empty string.
                    errorMessage = "ERROR debugMessage: " + billingResult.debugMessage
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::onSkuDetailsResponse $errorMessage")
                } else {
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::onSkuDetailsResponse ??? debugMessage: " + billingResult.debugMessage)
                }
                productsLoadedListener?.productsLoaded(billingResult.responseCode, errorMessage, products)
            }
        } else {
            // The message names the client, but this branch also runs when mainActivity is null.
            Log.e("Volcano", "Volcano MainActivityInAppUtils::requestInAppProducts BillingClient is null")
        }
    }

    /**
     * Does nothing when skuDetails or mainActivity is null. The purchase result itself arrives
     * through the listener set in setupInApp, not here.
     */
    fun showInAppBillingRequest(mainActivity: MainActivity?, billingClient: BillingClient?, skuDetails: SkuDetails?) {
        Log.d("Volcano", "Volcano MainActivityInAppUtils::showInAppBillingRequest sku: " + skuDetails?.sku)
        if (skuDetails != null && mainActivity != null) {
            val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()
            val result = billingClient?.launchBillingFlow(mainActivity, billingFlowParams)
            // A null client yields no result and is treated as ERROR, so it is logged as such.
            val responseCode = result?.responseCode ?: BillingClient.BillingResponseCode.ERROR
            when (responseCode) {
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> Log.d("Volcano", "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' SERVICE_DISCONNECTED")
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> Log.d("Volcano", "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' ITEM_ALREADY_OWNED")
                // On OK the billing UI is showing; nothing more is done until the purchases
                // listener fires.
                BillingClient.BillingResponseCode.OK -> {
                }
                BillingClient.BillingResponseCode.ERROR -> Log.d("Volcano", "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' ERROR")
                else -> Log.d("Volcano", "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' responseCode: " + responseCode)
            }
        }
    }

    /**
     * Replaces the activity's product list with the new one and does not merge it.
     */
    fun productsLoaded(mainActivity: MainActivity?, inAppBillingProducts: List<InAppBillingProduct>) {
        mainActivity?.inAppBillingProducts = inAppBillingProducts
    }

    /**
     * Called from both the purchase flow and the owned-purchase query; toast decides whether the
     * user sees a confirmation.
     */
    private fun handlePurchase(mainActivity: MainActivity, billingClient: BillingClient?, purchase: Purchase, toast: Boolean) {
        Log.d("Volcano", "Volcano MainActivityInAppUtils::handlePurchase() sku: " + purchase.products + ", purchaseState: " + purchase.purchaseState)
        // Only PURCHASED purchases are acknowledged; PENDING ones fall through both checks
        // unchanged.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                Log.d("Volcano", "Volcano MainActivityInAppUtils::handlePurchase() " + purchase.products + " not isAcknowledged")
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                // With a null client, acknowledgement is silently skipped. The result is only
                // logged, and nothing retries here.
                billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult: BillingResult ->
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::handlePurchase() acknowledgePurchase(), billingResult: " + billingResult.debugMessage)
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::handlePurchase() acknowledgePurchase(), billingResult: " + billingResult.responseCode)
                }
            } else {
                Log.d("Volcano", "Volcano MainActivityInAppUtils::handlePurchase() " + purchase.products + " already isAcknowledged")
            }
        }
        val sku = mainActivity.getString(R.string.iab_premium_id)
        // Premium is granted whether or not acknowledgement succeeds. For example, products =
        // [premium id] with state PURCHASED sets the flag, while the same purchase in PENDING does
        // nothing. This code never sets the flag back to false.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.products.contains(sku)) {
            val editor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
            // apply() writes to disk in the background, but SharedPreferences updates the
            // in-memory value at once, so premium() returns true right away.
            editor.putBoolean(mainActivity.getString(R.string.prefs_iab_premium_enable), true).apply()
            MainActivityDrawerHelper.showHidePurchaseButton(mainActivity)
            if (toast) {
                Toast.makeText(mainActivity, "$sku enable.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Reads the flag that handlePurchase stores. It returns false when the context is null or the
     * flag was never written.
     */
    fun premium(context: Context?): Boolean {
        if (context != null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean(context.getString(R.string.prefs_iab_premium_enable), false)
        }
        return false
    }
}
