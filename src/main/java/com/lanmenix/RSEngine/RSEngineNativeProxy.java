/*
 * Receives purchase, product-list and leaderboard callbacks from the Java in-app layer and
 * forwards each one to the engine through NativeInterface's native methods. Each forward runs on a
 * new thread, so the callback returns without waiting for the engine, and the engine may see two
 * quick callbacks in either order. Purchase events are sent as a product id plus a fixed result
 * word, and callbacks that concern the whole restore pass a null product.
 */
package com.lanmenix.RSEngine;

import android.util.Log;

import com.lanmenix.RSEngineJavaBridge.INativeProxy;

public class RSEngineNativeProxy implements INativeProxy
{
    private static String TAG = "RSEngineNativeProxy";
    
    /**
     * Status codes for nativeAvailableProductsStatus. A product query sends BEGIN, then
     * INVALID_PRODUCT or AVAILABLE for each product, then END, or FAILED if the query fails.
     */
    private int IAP_REQUEST_PRODUCTS_BEGIN = 0;
    private int IAP_REQUEST_PRODUCTS_INVALID_PRODUCT = 1;
    private int IAP_REQUEST_PRODUCTS_AVAILABLE = 2;
    private int IAP_REQUEST_PRODUCTS_END = 3;
    private int IAP_REQUEST_PRODUCTS_FAILED = 4;
    
    @Override
    public void onPurchaseSucceded(final String product) 
    {
        Log.i(TAG, "onPurchaseSucceded. product=" + product);
        new Thread(new Runnable() 
        {
            public void run() 
            {
                NativeInterface.nativeInAppPurchaseResult(product, "purchased", null);
            }
        }).start();
    }

    @Override
    public void onPurchaseFailed(final String product, final String error) 
    {
        Log.i(TAG, "onPurchaseFailed. product=" + product);
        new Thread(new Runnable() 
        {
            public void run() 
            {
                NativeInterface.nativeInAppPurchaseResult(product, "failed", error);
            }
        }).start();    
    }

    @Override
    public void onPurchaseCancelled(final String product) 
    {
        Log.i(TAG, "onPurchaseCancelled. product=" + product);
        new Thread(new Runnable() 
        {
            public void run() 
            {
                NativeInterface.nativeInAppPurchaseResult(product, "cancelled", null);
            }
        }).start();        
    }

    @Override
    public void onPurchaseRestored(final String product) 
    {
        Log.i(TAG, "onPurchaseRestored. product=" + product);
        new Thread(new Runnable() 
        {
            public void run() 
            {
                NativeInterface.nativeInAppPurchaseResult(product, "restored", null);
            }
        }).start();    
    }

    @Override
    public void onRestorePurchasesFailed(final String error) 
    {
        Log.i(TAG, "onRestorePurchasesFailed. result="+error);
        new Thread(new Runnable() 
        {
            public void run() 
            {
                NativeInterface.nativeInAppPurchaseResult(null, "restore_failed", error);
            }
        }).start();            
    }

	@Override
	public void onRestorePurchasesFinished() 
	{
        Log.i(TAG, "onRestorePurchasesFinished.");
        new Thread(new Runnable() 
        {
            public void run() 
            {
                NativeInterface.nativeInAppPurchaseResult(null, "restore_finished", null);
            }
        }).start();  
	}
	
	@Override
	public void onPurchaseConsumed(final String product) 
	{
		Log.i(TAG, "onPurchaseConsumed. product=" + product);
		new Thread(new Runnable() 
		{
			public void run() 
			{
					NativeInterface.nativeInAppPurchaseResult(product, "consumed", null);
			}
		}).start();    
	}

	@Override
	public void onAvailableProductsBegin() 
	{
        Log.i(TAG, "onAvailableProductsBegin");
		new Thread(new Runnable() 
		{
			public void run() 
			{
				NativeInterface.nativeAvailableProductsStatus(
					IAP_REQUEST_PRODUCTS_BEGIN, 
					null, null, null, null, 0.0f);
			}
		}).start();    
	}

	@Override
	public void onInvalidProduct(final String product) 
	{
        Log.i(TAG, "onInvalidProduct: "+product);
		new Thread(new Runnable() 
		{
			public void run() 
			{
				NativeInterface.nativeAvailableProductsStatus(
					IAP_REQUEST_PRODUCTS_INVALID_PRODUCT, 
					product, null, null, null, 0.0f);
			}
		}).start();    				
	}

	@Override
	public void onAvailableProduct(final String productId, 
			final String title, final String description, 
			final String price, final float value) 
	{
        Log.i(TAG, 
				String.format("onAvailableProduct: %s %s %s %s %f", 
						productId, title, description, price, value));
		new Thread(new Runnable() 
		{
			public void run() 
			{
				// Arguments follow the native parameter order (status, id, cost, title,
				// description, value), so the price goes in the cost slot even though the callback
				// lists it after the description.
				NativeInterface.nativeAvailableProductsStatus(
					IAP_REQUEST_PRODUCTS_AVAILABLE, 
					productId, price, title, description, value);
			}
		}).start();    				
	}

	@Override
	public void onAvailableProductsEnd() 
	{
        Log.i(TAG, "onAvailableProductsEnd");
		new Thread(new Runnable() 
		{
			public void run() 
			{
				NativeInterface.nativeAvailableProductsStatus(
					IAP_REQUEST_PRODUCTS_END, 
					null, null, null, null, 0.0f);
			}
		}).start();    				
	}

	@Override
	public void onAvailableProductsFailed(final String error, final String msg) 
	{
        Log.i(TAG, 
			String.format("onAvailableProductsFailed: %s %s", error, msg));
		new Thread(new Runnable() 
		{
			public void run() 
			{
				// The error goes in the cost slot and the message in the title slot; the id and
				// the description stay null.
				NativeInterface.nativeAvailableProductsStatus(
					IAP_REQUEST_PRODUCTS_FAILED, 
					null, error, msg, null, 0.0f);
			}
		}).start();    				
	}
	
	@Override
	public void onGameCenterRank(final boolean success, 
			final String category, final String errDescription, 
			final long score, final int playerRank)
	{
        Log.i(TAG, 
			"onGameCenterRank." + 
				" success=" + success +
				" category=" + category +
				" player=" + errDescription +
				" score=" + score +
				" rank=" + playerRank);
		new Thread(new Runnable() 
		{
			public void run() 
			{
				// The category goes into the native errorCode slot and errDescription into
				// errorDescription. The log above prints errDescription under the label player.
				NativeInterface.nativeGameCenterRankCallback(
					success, category, errDescription, score, playerRank);
			}
		}).start();    				
	}
};
