/*
 * TagsResponse is itself a mutable ArrayList of TagsResponseItem, empty when constructed.
 */
package com.dralalix.android.opointapi

class TagsResponse : ArrayList<TagsResponseItem>()
