/*
 * Supplies a message list for the chat screen; each getListData call returns a new, empty
 * ArrayList.
 */
package com.alvifen.messagingapp.chatCardView;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class DerpData {

	public static List<Message> getListData() {
        List<Message> data = new ArrayList<>();

		return data;
	}

}
