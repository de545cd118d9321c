/*
 * Holds integer codes 0 through 12 for reflex game requests, replies, results, exits and cancels;
 * each name has a distinct value, so a new code needs an unused number.
 */
package com.alvifen.messagingapp;

import android.support.annotation.Keep;

@Keep
public class Constants {
    public static final int reflex_game_request = 0;
    public static final int game_request_reflex_sender = 1;
    public static final int game_request_reflex_reciver = 2;
    public static final int game_request_rejected_reflex = 3;
    public static final int game_request_decline_reflex = 4;
    public static final int game_request_accepted_reflex = 5;
    public static final int game_request_accepted_reflex_sender = 6;
    public static final int game_room_not_found = 7;
    public static final int game_win_reflex = 8;
    public static final int game_lose_reflex = 9;
    public static final int game_exit_win_reflex = 10;
    public static final int game_exit_lose_reflex = 11;
    public static final int game_cancel = 12;
}
