/*
 * Receiver of wizard results and progress. DefaultResourceUnpacker calls it on the UI thread, and
 * StoreResourcePackageInfo first receives index -1 to clear before packages are numbered from 0.
 */
package com.lanmenix.RSEngineJavaBridge;

public interface IResourceWizardClient
{
	public void OnResourceWizardFail(String errorMessage);
	public void OnResourceWizardSuccess();
	public void OnResourceWizardStart();
	public void DisplayUnpackingProgress(String Archive, String Entry,
			float progress);
	public void DisplayErasingProgress(String Folder);
	public void StoreResourcePackageInfo(int packageIndex, String containingZipPath, int startingFileOffset, int length);
}
