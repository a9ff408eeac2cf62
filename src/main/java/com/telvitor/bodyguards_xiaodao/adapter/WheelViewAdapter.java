package com.telvitor.bodyguards_xiaodao.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies views to a wheel by index, from 0 to getItemsCount() - 1. Implementations must call the
 * registered observers when the content changes, so the wheel can rebuild its item views.
 */
public interface WheelViewAdapter {
    /**
     * Gets items count
     * @return the count of wheel items
     */
    public int getItemsCount();
    
    /**
     * Get a View that displays an item with the specified index and its ID
     * @param index the item index
     * @param convertView the recycled view
     * @param parent the parent ViewGroup that is used for inflation
     * @return the View with item data
     */
    public View getItem(int index, View convertView, ViewGroup parent);
    
    /**
     * Get a View that displays an empty item. Used in case of too large value for index.
     * @param convertView the recycled view
     * @param parent the parent ViewGroup that is used for inflation
     * @return the View for empty item
     */
    public View getEmptyItem(View convertView, ViewGroup parent);
    
    /**
     * Registers an observer that is called when changing an adapter content
     * @param observer the data set observer that will be called
     */
    public void registerDataSetObserver(DataSetObserver observer);
    
    /**
     * Unregisters the previously registered data set observer.
     * @param observer the data set observer to be unregistered
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
