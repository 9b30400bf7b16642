/*
 * Shows a paged list of news items in a RecyclerView driven by a Moxy presenter obtained from
 * Koin. The adapter wraps the presenter's newsList; pull-to-refresh and scrolling near the end
 * call back into the presenter, which later delivers items through showNewsList and progress
 * through showScreenState. Tapping a News item opens a reader dialog keyed by its newsId.
 * presenter.init() is called last in onCreate, once the adapter and listeners are attached.
 */
package com.caltatia.taxikip.ui.other.news

import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.shop.News
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.ui.base.MvpLocalizedCompatActivity
import com.caltatia.taxikip.ui.base.recyclerview.BaseItemsAdapter
import com.caltatia.taxikip.ui.base.recyclerview.OnItemClickListener
import com.caltatia.taxikip.ui.dialog.news_read.NewsReaderDialog
import com.caltatia.taxikip.util.isNotShowing
import com.caltatia.taxikip.util.show
import com.caltatia.taxikip.util.ui.getDrawableCompat
import com.caltatia.taxikip.util.ui.UiUtils
import kotlinx.android.synthetic.main.activity_news.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class NewsActivity : MvpLocalizedCompatActivity(R.layout.activity_news), NewsView {

    /**
     * Kept so that a new reader dialog is created only while the previous one is not showing,
     * which stops repeated taps from stacking dialogs.
     */
    private var dialogNews: NewsReaderDialog? = null
    private var newsAdapter: BaseItemsAdapter? = null

    val presenter by moxyPresenter { getKoin().get<NewsPresenter>() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar()

        swipe.setOnRefreshListener { presenter.refreshContentList() }
        newsAdapter = BaseItemsAdapter(presenter.newsList, object : OnItemClickListener {
            override fun onItemClick(item: IHasId) {
                // Only News items open the reader; any other IHasId in the list is ignored on
                // click.
                if (item is News && dialogNews.isNotShowing()) {

                    dialogNews = NewsReaderDialog.newInstance(bundleOf("news_id" to item.newsId))
                    dialogNews?.show(supportFragmentManager)
                }
            }
        })
        rv_news.adapter = newsAdapter
        rv_news.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Every item gets the same top and bottom gap, so neighbouring items are separated
                // by twice space_small_l.
                outRect.top = resources.getDimensionPixelSize(R.dimen.space_small_l)
                outRect.bottom = resources.getDimensionPixelSize(R.dimen.space_small_l)
            }

            override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                getDrawableCompat(R.drawable.divider)?.let { divider ->
                    val dividerLeft = parent.paddingLeft
                    val dividerRight = parent.width - parent.paddingRight
                    val childCount = parent.childCount
                    // Stops one short of childCount, so no divider is drawn under the last
                    // attached child; with zero or one child the loop does not run.
                    for (i in 0 until childCount - 1) {
                        val child = parent.getChildAt(i)
                        // The divider starts space_small_l below the child, inside the bottom
                        // offset reserved by getItemOffsets.
                        val dividerTop = child.bottom + resources.getDimensionPixelSize(R.dimen.space_small_l)
                        val dividerBottom = dividerTop + divider.intrinsicHeight

                        divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
                        divider.draw(canvas)
                    }
                }
            }
        })
        rv_news.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // Starts at NO_POSITION, so the very first scroll callback only records a position and
            // cannot trigger a page load.
            private var lastVisibleItemPosition = RecyclerView.NO_POSITION
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy != 0) {
                    // Elevation drops to 0 only at the very top while a scroll is in progress;
                    // otherwise it is space_small_ms. It is updated only on vertical movement.
                    toolbar.elevation = if (!rv_news.canScrollVertically(-1)
                            && recyclerView.scrollState > RecyclerView.SCROLL_STATE_IDLE) 0f else resources.getDimension(R.dimen.space_small_ms)
                }

                val adapter = recyclerView.adapter ?: return
                // Throws ClassCastException if the list uses any other kind of layout manager.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastCompletelyVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
                // Load the next page when the end of the list comes close
                if (lastCompletelyVisiblePosition >= (adapter.itemCount - 5) && adapter.itemCount > 0)
                    // With 20 items, a load is considered once position 15 or later is fully
                    // visible; the isLoading and maxPage checks stop repeated or excess requests,
                    // and page is raised before requesting.
                    if (presenter.page < presenter.maxPage && lastVisibleItemPosition != RecyclerView.NO_POSITION && !presenter.isLoading) {
                        presenter.page += 1
                        presenter.requestNewsList(false)
                    }

                lastVisibleItemPosition = lastCompletelyVisiblePosition
            }
        })
        presenter.init()
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.news_and_promotions)
    }

    override fun showNewsList(newsList: List<IHasId>) {
        newsAdapter?.setItem(newsList)
    }

    override fun showScreenState(screenState: ScreenState) {
        // Any state update ends the pull-to-refresh spinner.
        swipe.isRefreshing = false
        val isLoading = screenState is ScreenState.Loading
        // The full-screen overlay is shown only for Loading; every other state hides it, and the
        // keyboard is hidden while loading.
        UiUtils.changeFullscreenDialogState(fullscreen_dialog, if (isLoading) "LOADING" else "HIDDEN", null, null)

        if (isLoading) {
            UiUtils.hideKeyboard(this, null)
        }
    }
}
