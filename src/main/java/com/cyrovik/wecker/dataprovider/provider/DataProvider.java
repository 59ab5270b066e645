package com.cyrovik.wecker.dataprovider.provider;

import java.util.Map;

/**
 * Every source of spoken or displayed alarm data implements this. getKey identifies the provider
 * and namespaces its preferences.
 */
public interface DataProvider 
{
	void doLiveDataLoad();
	
	void doPreDataLoad();
	
	String getTalkText();
	
	boolean isReady();
	
	boolean wasDataAvailable();
	
	Map<String, String> getKeyPairs();
	
	Map<String, String> getKeyDescriptions();
	
	boolean canRead();
	
	boolean isDataUpToDate();
	
	String getCopyright();
	
	@Deprecated
	boolean showCopyrightIfShowingIsDisabled();
	
	boolean canShow();
	
	String getKey();
	
	String getDisplayName();
}
