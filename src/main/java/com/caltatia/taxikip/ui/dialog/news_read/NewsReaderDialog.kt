/*
 * Reads the news id from the arguments and fills the layout from the repository's stored item when
 * there is one. Otherwise it asks the server through a callback and fills the same views from the
 * first item of the answer. showNews hides the progress bar, and so does the request's
 * onPostExecute; an error writes its description into the text field instead.
 */
package com.caltatia.taxikip.ui.dialog.news_read

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.shop.News
import com.caltatia.taxikip.data.network.RequestCallbackListener
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.util.ErrorUtils
import com.caltatia.taxikip.util.GlideApp
import com.caltatia.taxikip.util.ui.UiUtils
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show
import io.reactivex.disposables.Disposable
import org.koin.android.ext.android.inject

/**
 * Shows the news item "news_id": the stored one, or else the one the server sends.
 */
class NewsReaderDialog : BaseDialog() {

    private val tenantRepository: TenantRepository by inject()
    private val profileRepository: ProfileRepository by inject()

    companion object {
        fun newInstance(bundle: Bundle): NewsReaderDialog = NewsReaderDialog().apply { arguments = bundle }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_news_reader, null)
        dialog.setContentView(root)

        // A missing argument becomes an empty id, which is still looked up and requested.
        val newsId = requireArguments().getString("news_id") ?: ""
        // Returning here skips the request, so a stored item is shown without any network call.
        tenantRepository.getNews(newsId)?.let { return showNews(it) }
        tenantRepository.requestNews(profileRepository.profile, newsId, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {}

            override fun onPostExecute() {
                root.findViewById<ProgressBar>(R.id.pb_news).hide()
            }

            override fun onError(throwable: Throwable) {
                root.findViewById<TextView>(R.id.tv_news_text).setText(ErrorUtils.getErrorDescription(throwable))
            }

            // Only a first element of type News is shown; an empty list or another type leaves the
            // title and text unfilled.
            override fun onSuccess(list: List<Any>) {
                (list.firstOrNull() as? News)?.let { showNews(it) }
            }
        })
    }

    private fun showNews(news: News) = with(root) {
        findViewById<ProgressBar>(R.id.pb_news).hide()
        findViewById<TextView>(R.id.tv_news_title).text = news.title
        findViewById<TextView>(R.id.tv_news_date).text = news.date
        findViewById<TextView>(R.id.tv_news_text).text = UiUtils.fromHtml(news.text)
        // The image view is shown only when the item has an image address; otherwise it keeps its
        // layout visibility.
        if (news.image.isNotEmpty()) {
            val image = findViewById<ImageView>(R.id.iv_news_image)
            image.show()
            GlideApp.with(context).load(news.image).into(image)
        }
    }
}
