/*
 * Shows the privacy policy, bundled as a raw HTML resource, in a WebView, and sets the toolbar
 * title each time the fragment resumes. The resource is read into a string when the view is
 * created and handed to the WebView as HTML.
 */
package net.raltenix.soundfont_drum_machine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import java.io.ByteArrayOutputStream
import java.io.IOException
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class PrivacyPolicyFragment : Fragment() {
    private var mActivity: MainActivity? = null
    private var mWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_privacy_policy, container, false)

        mWebView = rootView.findViewById(R.id.webView)
        // Setting a WebViewClient makes links open inside this WebView instead of being passed to
        // another app.
        mWebView?.webViewClient = WebViewClient()

        mWebView?.loadData(readTextFromResource(R.raw.privacy_policy), "text/html", "utf-8")

        return rootView
    }

    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.setTitle(mActivity?.toolbar, getString(R.string.privacy_policy), null)
    }

    /**
     * Copies the raw resource into memory one byte at a time. The bytes are decoded with the
     * platform default charset when turned into a string. If reading fails, the error is printed
     * and whatever was read so far is returned, possibly nothing.
     */
    private fun readTextFromResource(resourceID: Int): String {
        val raw = resources.openRawResource(resourceID)
        val stream = ByteArrayOutputStream()

        var i: Int
        try {
            i = raw.read()
            while (i != -1) {
                stream.write(i)
                i = raw.read()
            }
            raw.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return stream.toString()
    }

    companion object {
        const val TAG = "privacy_policy_fragment"

        fun newInstance(): PrivacyPolicyFragment {
            return PrivacyPolicyFragment()
        }
    }
}
