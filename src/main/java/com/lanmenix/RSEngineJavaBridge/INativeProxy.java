/*
 * Callbacks that carry store and game-service results back: product listing with begin,
 * per-product, end and failure calls; purchase, restore and consume outcomes keyed by product
 * code; and a leaderboard rank with player name, score and list position.
 */
package com.lanmenix.RSEngineJavaBridge;

public interface INativeProxy
{
    
	void onAvailableProductsBegin();
	void onAvailableProduct(String pcode, String title, String desc, String price, float priceR);
    void onAvailableProductsEnd();
	void onAvailableProductsFailed(String lastCode, String message);
	void onInvalidProduct(String code);
	void onPurchaseSucceded(String code);
	void onPurchaseCancelled(String code);
	void onPurchaseFailed(String code, String message);
	void onPurchaseRestored(String code);
	void onRestorePurchasesFinished();
	void onRestorePurchasesFailed(String message);
	void onPurchaseConsumed(String code);
	void onGameCenterRank(boolean valid, String ladderboardID, String playerName, long score, int orderInList);
}
