/*
 * Two callbacks: one passing a list of Credentials, one taking nothing.
 */
package com.branovel.follow;

import com.branovel.data.Credentials;

import java.util.ArrayList;

public interface ItemsListener {
    public void onItemsLoaded(ArrayList<Credentials> itemsNow);
    public void onComplete();
}
