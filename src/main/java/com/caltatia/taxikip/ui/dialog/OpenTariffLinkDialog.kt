/*
 * Shows a web page in a full-height, expanded bottom sheet. The link is stored in the fragment
 * arguments, so the no-argument constructor can rebuild the dialog after the system recreates it.
 * setupDialog wires everything before loading. It sets the content view, configures the WebView
 * and its clients, routes back presses into the page history, sizes the sheet once it shows, and
 * loads the link last. A progress bar shows from each page start until its content first becomes
 * visible.
 */
package com.caltatia.taxikip.ui.dialog

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.caltatia.taxikip.R
import com.caltatia.taxikip.ui.base.BottomSheetStyledDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class OpenTariffLinkDialog() : BottomSheetStyledDialog() {
    /** Kept in the arguments, so that a dialog the system recreates still has it. */
    var link: String
        get() = requireArguments().getString("link").orEmpty()
        set(value) {
            // Setting the link replaces the whole arguments bundle. The getter returns an empty
            // string when the key is absent, but throws through requireArguments when there are no
            // arguments at all.
            arguments = bundleOf("link" to value)
        }
    /**
     * Inflated once on first access with no parent; setupDialog then installs it as the dialog's
     * content.
     */
    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.fragment_open_tariff_link, null) as ViewGroup
    }

    constructor(link: String) : this() {
        this.link = link
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)
        requireView().findViewById<WebView>(R.id.web_view).apply {
            settings.apply {
                javaScriptEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                javaScriptCanOpenWindowsAutomatically = true
                domStorageEnabled = true
                // Each load fetches from the network rather than the cache, so a reopened page
                // shows current content.
                cacheMode = WebSettings.LOAD_NO_CACHE
            }
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                // tel:, whatsapp: and viber: links go to an outside app. Every other URL is loaded
                // into this same WebView, and the method returns true so the WebView does not load
                // it a second time. A null URL also returns true.
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    var success = true
                    url?.let {
                        when {
                            (
                                    it.startsWith("tel:") || it.startsWith("whatsapp:") || it.startsWith(
                                        "viber:"
                                    )
                                    ) -> try {
                                // startActivity throws when no installed app handles the scheme;
                                // the catch then shows a toast and reports false.
                                startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(it) })
                                // The page is reloaded after the hand-off, so it is fresh when the
                                // user returns.
                                view?.reload()
                            } catch (exception: Exception) {
                                Toast.makeText(
                                    requireContext(),
                                    R.string.required_app_for_link,
                                    Toast.LENGTH_LONG
                                ).show()
                                success = false
                                view?.reload()
                            }

                            else -> view?.loadUrl(it)
                        }
                    }

                    return success
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    requireView().findViewById<ProgressBar>(R.id.tariff_link_progress_bar)
                        ?.isVisible = true
                }

                override fun onPageCommitVisible(view: WebView?, url: String?) {
                    super.onPageCommitVisible(view, url)
                    requireView().findViewById<ProgressBar>(R.id.tariff_link_progress_bar)
                        ?.isGone = true
                }

                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    if (errorCode.toString().isNotEmpty()) {
                        requireView().findViewById<WebView>(R.id.web_view).setupFullHeight()
                    }

                    super.onReceivedError(view, errorCode, description, failingUrl)
                }
            }
        }

        // Back steps back in the page's history once, on release; with no history the dialog
        // handles it and closes.
        dialog.setOnKeyListener { _, keyCode, event ->
            if ((keyCode == KeyEvent.KEYCODE_BACK) && requireView().findViewById<WebView>(R.id.web_view).canGoBack()) {
                if (event.action == KeyEvent.ACTION_UP)
                    requireView().findViewById<WebView>(R.id.web_view).goBack()
                // Both the down and up events of back are consumed while history exists, so the
                // dialog never sees them and stays open.
                true
            } else false
        }

        dialog.setOnShowListener {
            val bottomSheet = (it as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.apply {
                skipCollapsed = true
                state = BottomSheetBehavior.STATE_EXPANDED
                addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        // A drag that settles in the collapsed state is pushed to hidden, which
                        // closes the sheet instead of leaving it half-open.
                        if (behavior.state == BottomSheetBehavior.STATE_COLLAPSED)
                            behavior.state = BottomSheetBehavior.STATE_HIDDEN
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                })
            }
            // Sizing happens in the show listener, the point at which the sheet frame exists to be
            // found.
            bottomSheet.setupFullHeight(sidesOffset = 15)
        }

        // Loading comes after both clients are set, so the first page's navigations and progress
        // already go through the handlers above.
        requireView().findViewById<WebView>(R.id.web_view).loadUrl(link)
    }
}
