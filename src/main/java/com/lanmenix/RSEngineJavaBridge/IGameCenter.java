/*
 * Game-service operations bound to an Activity: setup and teardown, a sign-in check, submitting
 * scores and achievement progress, showing boards and requesting a rank for a leaderboard ID.
 */
package com.lanmenix.RSEngineJavaBridge;

import android.app.Activity;

public interface IGameCenter
{
	public void initialize(Activity _activity);
	public void release(Activity _activity);
	public void destroy(Activity _activity);
	
	public boolean isAuth(Activity _activity);
	public void submitScore(Activity _activity, long score, String leaderboard);
	public void submitAchievement(Activity _activity, int percentCompleted, String name, boolean showNotification);
	public void showAchievements(Activity _activity);
	public void showScores(Activity _activity, String leaderboard);
	public void requestRank(Activity _activity, String leaderboardID);
}
