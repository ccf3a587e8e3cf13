/*
 * Pages a ViewPager through a list of image URLs, one inflated page per URL. addAll replaces the
 * list and makes the pager rebuild. instantiateItem inflates a page, starts a Picasso load into
 * it, adds it to the container and returns the page itself as its key. isViewFromObject matches
 * that key by equality, and destroyItem removes it.
 */
package com.dralalix.android.views

import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.dralalix.android.R
import com.dralalix.extensions.view.inflate
import com.pnikosis.materialishprogress.ProgressWheel
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class GalleryAdapter(val useDifferentImageSize: Boolean) : PagerAdapter() {

    private val items = ArrayList<String>()

    /**
     * Replaces rather than appends, so calling it twice leaves only the second list.
     */
    fun addAll(items: List<String>) {
        this.items.clear();
        this.items.addAll(items);

        notifyDataSetChanged()
    }

    override fun isViewFromObject(view: View, anyObject: Any): Boolean = view == anyObject as FrameLayout

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) = (container as ViewPager).removeView(view as View)

    override fun getCount(): Int = items.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val view = container.inflate(R.layout.gallery_photo_layout)

        val creator = Picasso.get()
                .load(items[position])
                .error(R.drawable.ic_placeholder)


        with(creator) {

            // False crops the image to fill the view, and true scales it to fit wholly inside. In
            // both cases fit() waits for the view's measured size.
            if ( !useDifferentImageSize){
                fit()
                centerCrop()
            } else {
                fit()
                centerInside()
            }

            into(view.findViewById<ImageView>(R.id.galleryImage), object : Callback {
                override fun onSuccess() {
                    // The wheel is hidden only on success; after an error it stays visible beside
                    // the error drawable.
                    view.findViewById<ProgressWheel>(R.id.galleryProgress).visibility = View.INVISIBLE
                }

                override fun onError(e: Exception) {
                    // the error placeholder is set on the request
                }
            })

        }

        container.addView(view)
        return view
    }
}
