/*
 * Returns a new, empty mutable list for callers to fill with users.
 */
package com.alvifen.messagingapp.users;

import java.util.ArrayList;
import java.util.List;

public class UserListFactory {
    public static List<UserItem> create(){
        List<UserItem> users = new ArrayList<>();
        return users;
    }
}
