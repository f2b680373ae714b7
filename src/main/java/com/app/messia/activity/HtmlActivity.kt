/*
 * Shows an HTML page bundled in the app's assets in a WebView. The page type passed in the
 * launching intent picks both the page and the toolbar title. onCreate sets the layout before
 * calling init and initControl, because both look up views in it. The toolbar navigation icon and
 * the back image view both go back.
 */
package com.app.messia.activity

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebView

import com.app.messia.R
import com.app.messia.custom_view.CustomTextView
import com.app.messia.util.EnumUtils

class HtmlActivity : BaseXmppActivity(), View.OnClickListener {

    companion object {
        val TAG: String? = HtmlActivity::class.simpleName
    }

    /**
     * Read from the intent on each access; a missing or differently typed extra makes the cast
     * throw.
     */
    private val htmlType: EnumUtils.HtmlPageType
        get() = intent.getSerializableExtra("html_page_type") as EnumUtils.HtmlPageType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)
        init()
        initControl()
    }

    fun init() {
        // Two page types are handled here, each loading an asset file and setting a matching
        // title; any other type leaves both unchanged.
        when (htmlType) {
            EnumUtils.HtmlPageType.PRICACY_POLICIES -> {
                (findViewById<WebView>(R.id.web_view))
                        .loadUrl("file:///android_asset/privacy_policies.html")
                findViewById<CustomTextView>(R.id.tv_toolbar_title).text =
                        getString(R.string.privacy_policy)
            }
            EnumUtils.HtmlPageType.MESSIA_FAQS -> {
                (findViewById<WebView>(R.id.web_view))
                        .loadUrl("file:///android_asset/contact_us.html")
                findViewById<CustomTextView>(R.id.tv_toolbar_title).text =
                        getString(R.string.contact_us)
            }
        }
    }

    private fun initControl() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { this@HtmlActivity.onBackPressed() }
    }

    /**
     * Only the back image view is handled; clicks on any other view are ignored.
     */
    override fun onClick(v: View) {

        when (v.id) {
            R.id.iv_back -> onBackPressed()
        }
    }
}
