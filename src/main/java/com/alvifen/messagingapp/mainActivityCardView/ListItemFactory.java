/*
 * Supplies the empty, growable list that starts the chat list's data and is later shared with
 * DerpAdapter.
 */
package com.alvifen.messagingapp.mainActivityCardView;

import java.util.ArrayList;
import java.util.List;

public class ListItemFactory {
    /**
     * Returns a new mutable list on each call. MainActivity adds rows to it and
     * DerpAdapter.setListData clears and refills it in place, so it must not be an immutable list.
     */
    public static List<ListItem> createList(){
        List<ListItem> items = new ArrayList<>();
        return items;
    }
}
