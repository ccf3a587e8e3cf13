/*
 * Emits the next page number on the more subject when a list is scrolled to within five items of
 * its end. A loading flag blocks further emits until the item count grows past the count last
 * recorded. refresh resets the page and the counts.
 */
package common.adapter

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import rx.subjects.PublishSubject

class EndlessRecyclerOnScrollListener : RecyclerView.OnScrollListener() {

    var firstVisibleItem: Int = 0
    var visibleItemCount: Int = 0
    var totalItemCount: Int = 0

    private val visibleThreshold = 5

    private var current_page = 1

    private var previousTotal = 0
    private var loading = true

    val more: PublishSubject<Int> = PublishSubject.create<Int>()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // The cast throws for any layout manager that is not a LinearLayoutManager.
        val manager = recyclerView.layoutManager as LinearLayoutManager
        visibleItemCount = recyclerView.childCount
        totalItemCount = manager.itemCount
        firstVisibleItem = manager.findFirstVisibleItemPosition()

        if (loading) {
            // Loading only ends once new items arrive, so repeated scroll events cannot ask for
            // the same page twice.
            if (totalItemCount > previousTotal) {
                loading = false
                previousTotal = totalItemCount
            }
        }
        // With 40 items, 10 children shown and the first at position 26, 40 - 10 = 30 <= 26 + 5 =
        // 31, so page 2 is emitted.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            current_page++

            more.onNext(current_page)

            loading = true
        }
    }

    fun refresh() {
        firstVisibleItem = 0
        visibleItemCount = 0
        totalItemCount = 0
        // loading keeps its value; paging starts again from the first page.
        current_page = 1
        previousTotal = 0
    }

    companion object {
        var TAG: String = EndlessRecyclerOnScrollListener::class.java.simpleName
    }

}
