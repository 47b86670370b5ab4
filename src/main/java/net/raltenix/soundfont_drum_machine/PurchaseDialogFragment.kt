/*
 * Shows a premium-purchase dialog whose message text is passed in through the fragment arguments
 * set by newInstance. onCreate reads the message and the host activity, onCreateDialog inflates
 * the layout into an AlertDialog, and onStart fills in the text and wires up the buttons each time
 * the dialog starts. The purchase button either starts billing for the first product already
 * loaded on the activity, or first asks for the product list and hands the result to the
 * activity-side utilities. Both paths dismiss the dialog right away.
 */
package net.raltenix.soundfont_drum_machine

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityInAppUtils

class PurchaseDialogFragment : DialogFragment() {
	private var mDialog: Dialog? = null
	private var mMessage: String? = null
	private var mRootView: View? = null
	private var mPurchaseInfoMainLayout: LinearLayout? = null
	var mActivity: MainActivity? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// The nullable cast still throws if the host is some other activity type; a null activity
		// just leaves the field null.
		mActivity = activity as MainActivity?
		
		arguments?.let {
			mMessage = it.getString(ARG_MESSAGE)
		}
	}
	
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(activity)
		
		// Inflated with no parent because the AlertDialog hosts the view; the reference is kept so
		// onStart can look up the child views.
		mRootView = View.inflate(activity, R.layout.dialog_fragment_purchase, null)
		builder.setView(mRootView)
		
		mDialog = builder.create()
		mDialog!!.setTitle(R.string.premium)
		mPurchaseInfoMainLayout = mRootView?.findViewById(R.id.purchaseInfoMainLayout)
		
		return mDialog!!
	}
	
	override fun onStart() {
		super.onStart()
		
		// onStart runs after onCreateDialog, so mRootView is already set here; the text and
		// listeners are reapplied on every start.
		mRootView?.findViewById<TextView>(R.id.purchaseInfoTextView)?.text = mMessage
		
		mRootView?.findViewById<Button>(R.id.purchaseButton)?.let {
			it.setOnClickListener(View.OnClickListener { _ ->
				
				if (mActivity?.inAppBillingProducts.isNullOrEmpty().not()) {
					// Only the first entry of the loaded product list is offered for purchase.
					MainActivityInAppUtils.showInAppBillingRequest(mActivity, mActivity?.mBillingClient, mActivity?.inAppBillingProducts?.get(0)?.skuDetails)
				} else {
					// With no products loaded yet, only the product request is made here; the
					// callback shown reports an error and passes the list on, but does not call
					// showInAppBillingRequest itself.
					MainActivityInAppUtils.requestInAppProducts(
						mActivity, mActivity?.mBillingClient,
						object : MainActivityInAppUtils.ProductsLoadedListener {
							override fun productsLoaded(responseCode: Int, errorMessage: String, products: List<MainActivityInAppUtils.InAppBillingProduct>) {
								mActivity?.let {
									// Only the ERROR response code raises a toast; any other code
									// goes straight to productsLoaded.
									if (responseCode == BillingClient.BillingResponseCode.ERROR) {
										Toast.makeText(it, "Error " + errorMessage, Toast.LENGTH_LONG).show()
									}
									
									MainActivityInAppUtils.productsLoaded(it, products)
								}
							}
						}
					)
				}
				
				// Dismissal does not wait for the product callback, which refers only to mActivity
				// and never to this dialog's views.
				dismiss()
			})
			it.visibility = View.VISIBLE
		}
		
		mRootView?.findViewById<Button>(R.id.settingsButton)?.let {
			it.setOnClickListener(View.OnClickListener { _ ->
				FragmentsUtils.showDebugFragment(mActivity)
				
				dismiss()
			})
			it.visibility = View.GONE
		}
		
		mRootView?.findViewById<Button>(R.id.purchaseInfoCloseButton)?.let {
			it.setOnClickListener(View.OnClickListener { _ ->
				dismiss()
			})
		}
	}

	companion object {
		const val TAG = "purchase_dialog_fragment"
		
		private const val ARG_MESSAGE = "message"
		
		/**
		 * A null message is stored as is, and the info text view then shows no text.
		 */
		fun newInstance(message: String?) =
			PurchaseDialogFragment().apply {
				arguments = Bundle().apply {
					putString(ARG_MESSAGE, message)
				}
			}
	}

}
