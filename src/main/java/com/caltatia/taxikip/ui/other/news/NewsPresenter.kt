package com.caltatia.taxikip.ui.other.news

import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.shop.News
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.data.state.ScreenState
import kotlinx.coroutines.launch
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * The news of the profile's city, page by page. page is the last page asked for (the activity
 * raises it before asking for the next one); newsList holds the pages loaded so far.
 */
class NewsPresenter(
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository
) : MvpPresenter<NewsView>() {

    val newsList = mutableListOf<IHasId>()
    var page = 1
    var maxPage = 1
        private set
    var isLoading = false
        private set

    /**
     * Loads the first page, unless a recreated activity finds the list already loaded.
     */
    fun init() {
        if (newsList.isEmpty() && !isLoading) refreshContentList()
    }

    fun refreshContentList() {
        page = 1
        requestNewsList(true)
    }

    /**
     * Loads page; clear puts it in place of the list, otherwise it is appended. The items are
     * stored in the repository too, where the reader finds them.
     */
    fun requestNewsList(clear: Boolean) {
        isLoading = true
        viewState.showScreenState(ScreenState.Loading)
        presenterScope.launch {
            val result = tenantRepository.requestNewsListRequest(profileRepository.profile, page.toString(), "news")
            isLoading = false
            if (result is RequestResult.Success) {
                val items = result.data.result?.news.orEmpty()
                    .map { News(it.newsId, it.title ?: "", it.text ?: "", it.image ?: "", it.date ?: "") }
                    .onEach { tenantRepository.upsertNews(it) }
                maxPage = result.data.result?.maxPage ?: page
                if (clear) newsList.clear()
                newsList.addAll(items)
                viewState.showNewsList(newsList)
                viewState.showScreenState(ScreenState.Success())
            } else {
                // The page is not loaded, so the next scroll asks for it again.
                if (!clear) page -= 1
                viewState.showScreenState(ScreenState.Error())
            }
        }
    }
}
