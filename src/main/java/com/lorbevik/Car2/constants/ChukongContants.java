package com.lorbevik.Car2.constants;

public class ChukongContants {
	// true: China Mobile SIMs are billed as the MM edition instead of the game base (CMGC) edition
	public static final boolean MuBao_Defalut = false;

	// the app's id, channel and game id for the redeem server and analytics
	public static final String APP_ID = "cars2rr";
	public static final String CHANNEL = "samsung";
	public static final String GAME_ID = "cars2";
}
