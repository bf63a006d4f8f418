/*
 * Resource wizard contract: register archives and directories to erase, bind an Activity and
 * client through init, then call PrepareResources; onResume and onStop receive activity lifecycle
 * events.
 */
package com.lanmenix.RSEngineJavaBridge;

import android.app.Activity;

public interface IResourceWizard
{
	public void AddBuiltInResourceArchive(String assetArchive, boolean resourcePack);
	public void AddExtensionResourceArchive(String assetArchive, boolean resourcePack);
	public void AddDirectoryToErase(String directory);
	public void init(Activity _activity, IResourceWizardClient _client);
	public void PrepareResources();
	public void onResume();
	public void onStop(Activity _activity);
}
