package com.midetor.midetorApp.helper;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.BaseMenuPresenter;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.MenuView;
import android.view.ViewGroup;

import com.midetor.midetorApp.R;

/**
 * Shows a menu's visible items as buttons in a {@link ActionMenuView}; a tap on one runs the item
 * through its menu (MenuBuilder.Callback.onMenuItemSelected).
 */
public class ActionMenuPresenter extends BaseMenuPresenter {

    private boolean reserveOverflow;
    private int widthLimit;
    private boolean strictWidthLimit;
    private int itemLimit = Integer.MAX_VALUE;

    public ActionMenuPresenter(Context context) {
        super(context, R.layout.incall_action_menu, R.layout.incall_action_menu_item);
    }

    /** Keeps room for an overflow button at the end of the menu view. */
    public void setReserveOverflow(boolean reserveOverflow) {
        this.reserveOverflow = reserveOverflow;
    }

    /** The width the menu view spans, in pixels; strict makes it at least that wide. */
    public void setWidthLimit(int width, boolean strict) {
        widthLimit = width;
        strictWidthLimit = strict;
    }

    /** At most this many items are shown. */
    public void setItemLimit(int itemLimit) {
        this.itemLimit = itemLimit;
    }

    @Override
    public MenuView getMenuView(ViewGroup root) {
        MenuView menuView = super.getMenuView(root);
        ((ActionMenuView) menuView).setOverflowReserved(reserveOverflow);
        if (strictWidthLimit) {
            ((ActionMenuView) menuView).setMinimumWidth(widthLimit);
        }
        return menuView;
    }

    @Override
    public boolean shouldIncludeItem(int childIndex, MenuItemImpl item) {
        return childIndex < itemLimit;
    }

    @Override
    public void bindItemView(MenuItemImpl item, MenuView.ItemView itemView) {
        itemView.initialize(item, 0);
        ((ActionMenuItemView) itemView).setItemInvoker((MenuBuilder.ItemInvoker) mMenuView);
    }

    /** Nothing to keep: the menu's owner sets the items' state again. */
    @Override
    public Parcelable onSaveInstanceState() {
        return null;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
    }
}
