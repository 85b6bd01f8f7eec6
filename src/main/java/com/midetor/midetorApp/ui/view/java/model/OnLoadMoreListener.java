/*
 * Callback with one method, onLoadMore, which takes no arguments and returns nothing.
 */
package com.midetor.midetorApp.ui.view.java.model;

public interface OnLoadMoreListener {
    void onLoadMore();
}
