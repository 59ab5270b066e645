/*
 * Reads a user-chosen RSS feed aloud, with AbstractRSSProvider fetching the feed and
 * dataReadyForSpeaking turning its titles and descriptions into one spoken string. The feed
 * address comes from the "RssAdresse" setting when the provider is built.
 */
package com.cyrovik.wecker.dataprovider.provider;

import android.content.Context;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.dataprovider.listener.DataLoadFinishedListener;

import java.util.List;
import java.util.Map;

public class RSSProvider extends AbstractRSSProvider
{
	private static final String TAG = "RSSProvider";
	/**
	 * 15 minutes in milliseconds, returned by getMaxTimeBetweenRefresh.
	 */
	private static final long TIME_BETWEEN_REFRESH = 15 * 60 * 1000;
	private Context context;
	private String speak;


	public RSSProvider(final ProviderData providerData, DataLoadFinishedListener loadFinished) {
		super(providerData, loadFinished);
		context = providerData.getContext();

		// Read once here, so a changed address takes effect only in a newly built provider; it is
		// null when none is saved.
		String url = getString("RssAdresse", null);
		Log_.d(TAG,"URL:"+url, context);
		setUrl(url);
	}

	@Override
	public String getTalkText() {
		return speak;
	}

	@Override
	protected void dataReadyForSpeaking() {
		List<String> titel = getNewsTitles();
		List<String> info = getNewsDescriptions();

		speak = "";
		// The count is capped at the number of titles: a setting of 5 with 3 titles reads 3, and
		// no titles leave speak empty.
		int beitraege = getInt("RssBeitraege", Var.DEFAULT_RSS_BEITRAEGE);

		if(titel.size()  < beitraege)
			beitraege = titel.size();

		if(beitraege > 0)
			speak = context.getResources().getString(R.string.aktInfosS);


		for(int i=0;i<beitraege;i++)
		{
			String titelSingle = titel.get(i);
			String infoSingle = info.get(i);

			// When set, each title and description is preceded by its spoken label.
			boolean sayTitle = getBoolean("sayTitleDesceiption", false);

			// A space comes before the title only when it is non-empty, but ". " follows it in
			// both cases; the description at the same index is read, so that list must be at least
			// as long.
			if(!titelSingle.isEmpty())
				speak += " ";
			if(sayTitle)
				speak += getString(R.string.titel)+ " ";
			speak += titelSingle + ". ";
			if(!infoSingle.isEmpty())
				speak += " ";
			if(sayTitle)
				speak += getString(R.string.rssBeschr) + " ";
			speak +=  infoSingle +". ";
		}
	}



	@Override
	public boolean canRead()
	{
		return true;
	}


	@Override
	public boolean isDefaultActivated() 
	{
		return false;
	}


	@Override
	public boolean showCopyrightIfShowingIsDisabled() {
		return true;
	}


	@Override
	public boolean canShow() {
		return true;
	}

	@Override
	protected long getMaxTimeBetweenRefresh() {
		return TIME_BETWEEN_REFRESH;
	}


	@Override
	public String getKey() {
		return "rss";
	}

	@Override
	public String getDisplayName() {
		return "RSS";
	}


	@Override
	public Map<String, String> getKeyPairs() {
		return null;
	}


	@Override
	public Map<String, String> getKeyDescriptions() {
		return null;
	}
}
