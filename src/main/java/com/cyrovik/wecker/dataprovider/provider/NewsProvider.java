/*
 * Speaks and lists top news headlines from a fixed RSS feed, with AbstractRSSProvider fetching it
 * and dataReadyForSpeaking building the text. Speech is offered only when the app language is
 * German.
 */
package com.cyrovik.wecker.dataprovider.provider;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.dataprovider.listener.DataLoadFinishedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewsProvider extends AbstractRSSProvider
{
	private String speak;
	private List<String> displayTexts = new ArrayList<>();


	public NewsProvider(final ProviderData providerData, DataLoadFinishedListener loadFinished) 
	{
		super(providerData, loadFinished);
		setUrl("http://rss.sueddeutsche.de/rss/Topthemen");
	}
	
	
	@Override
	public boolean isDefaultActivated()
	{
		// Enabled by default only when the app language is "de".
		String sprache = Var.getSprache(providerData.getContext());
		if(sprache.equals("de"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	@Override
	protected void dataReadyForSpeaking() 
	{
		List<String> titel = getNewsTitles();
		List<String> info = getNewsDescriptions();
		// At most maxCountPosts items are used; with 5 titles and a limit of 3, indices 0 to 2 are
		// read.
		int maxNews = getInt("maxCountPosts", Var.DEFAULT_COUNT_POSTS);
		
		// The intro phrase is set only when at least one title exists.
		if(titel.size() > 0)
			speak = getString(R.string.sayNews);
		
		int i = 0;
		while(i < titel.size() && i < maxNews)
		{
			// Each item adds a space, the title, four spaces, the description and a trailing
			// space; descriptions are read at the same index as titles.
			speak += " " + titel.get(i)+"    "+info.get(i)+" ";
			displayTexts.add(getString(R.string.news)+":\n"+titel.get(i));
			i++;
		}		
	}
	
	
	@Override
	public String getTalkText()
	{
		// The spoken text is offered only for German; any other language gets null.
		if(Var.getSprache(providerData.getContext()).equals("de"))
			return speak;
		else
			return null;
	}


	@Override
	public boolean canRead() {
		return true;
	}


	@Override
	public boolean canShow() {
		return true;
	}
	
	
	@Override
	public String getDisplayName()
	{
		return getString(R.string.news);
	}

	@Override
	public String getCopyright() {
		return "Sueddeutsche";
	}


	@Override
	protected long getMaxTimeBetweenRefresh() {
		// 20 minutes in milliseconds: 20 * 60 * 1000 = 1,200,000.
		return 20 * 60 * 1000;
	}
	
	
	@Override
	public String getKey() {
		return "news";
	}

	@Override
	public Map<String, String> getKeyPairs() {
		return null;
	}

	@Override
	public Map<String, String> getKeyDescriptions() {
		return null;
	}
	@Override
	public boolean showCopyrightIfShowingIsDisabled() {
		return true;
	}
}
