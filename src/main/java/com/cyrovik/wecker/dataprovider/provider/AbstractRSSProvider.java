/*
 * Downloads an RSS feed from the address given to setUrl and stores the raw XML, the fetch time
 * and the URL through the provider's key-value storage. A background thread then parses the stored
 * copy into parallel lists of item titles and descriptions. doPreDataLoad fetches the feed and
 * always ends by calling doLiveDataLoad. doLiveDataLoad reads only the stored XML, and only when
 * isDataUpToDate finds a download of the same URL younger than getMaxTimeBetweenRefresh. The
 * worker thread sets done, calls the subclass's dataReadyForSpeaking and then notifies the
 * listener; until done is set, getNewsTitles and getNewsDescriptions return null. setUrl must be
 * called before doPreDataLoad or isDataUpToDate.
 */
package com.cyrovik.wecker.dataprovider.provider;

import android.content.Context;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.dataprovider.listener.DataLoadFinishedListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class AbstractRSSProvider extends InternalDataProvider
{
	private static final String TAG = "AbstractRSSProvider";
    /**
     * Set by the parsing thread when it ends, whether parsing succeeded or failed; isReady and the
     * news getters read it.
     */
    private boolean done = false;
    /**
     * Cleared only when the stored feed is missing or stale, so wasDataAvailable can tell "no
     * data" apart from other errors.
     */
    private boolean dataAvailable = false;

    private Context context;
    /**
     * Parallel to rssDescription: index i of both lists belongs to the same feed item, because
     * doLiveDataLoad appends to both together.
     */
    private List<String> rssTitles;
    private List<String> rssDescription;

    /**
     * Feed address; isDataUpToDate also compares it with the stored lastUrl, so a cached download
     * from another address counts as stale.
     */
    private String urlStr;

	public AbstractRSSProvider(ProviderData providerData, DataLoadFinishedListener listener)
	{
		super(providerData,listener);
        context=providerData.getContext();

        rssDescription=new ArrayList<String>();
        rssTitles=new ArrayList<String>();
	}
	
	protected void setUrl(String url)
	{
	    this.urlStr=url;
	}

    @Override
    public boolean isReady()
    {
        return done;
    }

	@Override
	public void doPreDataLoad()
    {
        Log_.d(TAG,"doPreDataLoad",context);
        // Null when the URL is malformed or the connection cannot be opened; the else branch below
        // only logs that case.
        URLConnection urlcon = getConnectionFromUrl(urlStr);

        try
        {
            if(urlcon != null)
            {
                // The whole body is read into memory before decoding, because the charset may only
                // be found in the XML declaration inside the bytes.
                byte[] data = getBytesFromInputStream(urlcon.getInputStream());
                if(data == null)
                {
                    throw new IOException("Download failed");
                }
                // Charset lookup order is the Content-Type header, then the XML declaration, then
                // UTF-8; a header of "text/xml; charset=ISO-8859-1" settles it without looking at
                // the body.
                String encoding = getCharsetFromContentType(urlcon.getContentType());
                if(encoding == null)
                {
                    // This decode as UTF-8 is only for finding the declaration; the real decode
                    // below uses the charset that was found.
                    encoding = getCharsetFromXml(new String(data, "UTF-8"));
                }
                if(encoding == null)
                {
                    encoding = "UTF-8";
                }
                Log_.d(TAG, "is encoding " + encoding, context);
                // An unknown charset name throws UnsupportedEncodingException, an IOException, so
                // nothing is stored and the earlier download stays in place.
                String xml = new String(data, encoding);
                // RssTime and lastUrl are written after the XML, so isDataUpToDate can only
                // succeed once a download has been stored.
                putString("RssDownload", xml);
                Log_.d(TAG, "download abgeschlossen", context);
                putLong("RssTime", System.currentTimeMillis());
                putString("lastUrl", urlStr);
            }
            else
            {
                Log_.d(TAG,"Connection is null",context);
            }
        }
        catch (IOException | IndexOutOfBoundsException e)
        {
            // A failed download keeps any earlier stored feed, and the doLiveDataLoad call below
            // judges that feed by its age and URL.
            Log_.e(e,context);
        }

        // Runs on every path, including a failed download, so the parse thread always runs and the
        // listener is always notified.
        doLiveDataLoad();
	}

    public boolean wasDataAvailable()
    {
        return dataAvailable;
    }

	public List<String> getNewsTitles()
	{
        //Nicht verwenden beim init
        if(!done) return null;
	    return rssTitles;
	}

    public List<String> getNewsDescriptions()
    {
        //Nicht verwenden beim init
        if(!done) return null;
        return rssDescription;
    }
	

	@Override
	public void doLiveDataLoad()
    {
		// Upper bound on the items collected, read on the calling thread before the worker starts.
		final int maxNews = getInt("RssBeitraege", Var.DEFAULT_RSS_BEITRAEGE);

		Thread rssLesen = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					dataAvailable=true;

					// Missing or stale data throws this marker message, which the catch below
					// recognizes to clear dataAvailable instead of reporting an error.
					if(!isDataUpToDate())
					{
						throw new Exception("Keine letzten Rss Daten");
					}

					String rssString = getRSSString();
					Log_.d(TAG, "Rss: " + rssString, context);

					if(rssString.equals("ERROR"))
					{
						throw new Exception("Keine letzten Rss Daten");
					}

					
					Document document = getDocumentFromString(rssString);
					document.getDocumentElement().normalize();

					// Skips leading non-element nodes such as comments or processing instructions
					// to reach the root element; if none exists, the cast below fails and the
					// general error path handles it.
					Node wurzel = document.getFirstChild();
					while(!(wurzel instanceof Element) && wurzel != null)
					{
						wurzel = wurzel.getNextSibling();
					}

					String version = ((Element) wurzel).getAttribute("version");
					if(!version.equals("2.0"))
					{
						error(R.string.rssFalseVersion, "Falsche RSS version " + version);
					}

					Node channel = getChild( wurzel, "channel");
					String language = getText( channel, "language");

                    String channelTitle = getText(channel, "title");

                    String channelCopyright = getText(channel, "copyright");

                    if(channelCopyright != null)
                    {
                        putString("Copyright", channelCopyright);
                    }

                    if(channelTitle != null)
                    {
                        putString("Titel", channelTitle);
                    }

					putString("Version", version);

					if(language != null)
					{
						putString("Language", language);
					}
					
					// item(i) returns null past the end of the list; with maxNews 5 and a feed of
					// 3 items, each list gets 3 entries. Any other failure stops collecting and
					// keeps the items read so far.
					for(int i = 0; i < maxNews; i++)
					{
						try
						{
							Node item = ( (Element) channel ).getElementsByTagName( "item" ).item( i);
							// The feed has fewer items than asked for.
							if(item == null) break;
							String title = getText( item, "title");
							String beschreibung = getText( item, "description");

							// Descriptions often carry HTML markup, which is stripped so the text
							// can be shown or spoken.
							title = normalizeHtml(title);
							beschreibung = normalizeHtml(beschreibung);

							rssTitles.add(title);
							rssDescription.add(beschreibung);
						}
						catch(Throwable e){ break;}
					}
                    dataAvailable=true;
				}
                catch (Throwable e)
				{
                    e.printStackTrace();
					Log_.e(e,context);

                    // Only the marker thrown for missing or stale data counts as "no data"; every
                    // other failure is reported through error.
                    if("Keine letzten Rss Daten".equals(e.getMessage()))
                    {
                        dataAvailable=false;
                    }
                    else
                    {
                        error(e.getMessage() + " " + e.getStackTrace().toString());
                    }
				}
                // Every path reaches this point, failures included, so callers that poll isReady
                // or wait for the listener are always released; both calls run on the worker
                // thread.
                done=true;
                dataReadyForSpeaking();
				
				if(loadFinished!=null)
				{
					loadFinished.dataLoadFinished(AbstractRSSProvider.this);
				}
			}
			
		};
		
		rssLesen.start();
	}

    /**
     * Returns the text between encoding=" and the next quote, searching only before the first ?>;
     * for <?xml version="1.0" encoding="UTF-8"?> it yields UTF-8.
     */
    private String getEncoding(String xml)
    {
        xml=xml.substring(0,xml.indexOf("?>"));
        int start=xml.indexOf("encoding=\"")+10;
        int end=xml.indexOf("\"",start);
        return xml.substring(start, end);
    }

    private Document getDocumentFromString(String content) throws ParserConfigurationException, IOException, SAXException
    {
        // Parses from already decoded characters, so any encoding named in the declaration is not
        // used to decode again.
        InputSource is = new InputSource(new StringReader( content ));
        DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
        DocumentBuilder db=dbf.newDocumentBuilder();
        return db.parse(is);
    }

    public String getCopyright()
    {
        // Defaults to an empty string, unlike the other stored-value getters, which default to
        // null.
        return getString("Copyright","");
    }

	protected String getVersion()
	{
		        
		return getString("Version",null);
	}
	
	protected String getRSSLanguage()
	{
		return getString("Language",null);
	}

    protected String getRSSTitle()
    {
        return getString("Titel",null);
    }
	
	@Override
	public boolean isDataUpToDate()
	{
        // When nothing was ever downloaded, the default of 1 ms plus the refresh window lies long
        // in the past, so the feed counts as stale. With a window of 3600000 and a download at
        // time T, data is current until T+3600000, and only for the same URL.
        long lastDownload=getLong("RssTime",1);
        String lastUrl=getString("lastUrl","");

        return System.currentTimeMillis() <= lastDownload+getMaxTimeBetweenRefresh() && lastUrl.equals(urlStr);
    }

    /**
     * Called on the worker thread after done is set and before the listener is notified, so
     * subclasses can read the news lists here.
     */
    protected abstract void dataReadyForSpeaking();
	
	protected String getText(Node node, String tagName)
	{
		try
		{
			// getChild returns null when the tag is missing, and the resulting
			// NullPointerException is turned into an empty string.
			return getChild( node, tagName).getTextContent();
		}
		catch(NullPointerException e)
		{
			return "";
		}
	}
	
	/**
	 * Entfernt alle Xml nodes aus einem HTML String
	 * 
	 * @param text
	 *            Der zu normende Text
	 * @return der Text ohne Tags
	 */
	public String normalizeHtml(String text)
	{
		// The non-greedy pattern removes each <...> separately: "<b>Hi</b> there" becomes "Hi
		// there". Entities such as &amp; stay as they are.
		return text.replaceAll( "\\<.*?\\>", "" );
	}
	

	/**
	 * Serializes a DOM back into text using a default Transformer, without output properties.
	 */
	public static String getStringFromDocument( Document doc ) throws TransformerException
	{
		DOMSource domSource = new DOMSource( doc );
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult( writer );
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.transform( domSource, result );
		return writer.toString();
	} 

	protected Node getChild( Node parent, String name)
	{
		Log_.d(TAG, "FUNC getChild",context);
		Log_.d(TAG, "Suche child:"+name,context);
		// getElementsByTagName matches all descendants, not only direct children, and item(0)
		// returns the first in document order, or null when there is none.
		return ( (Element) parent ).getElementsByTagName( name).item( 0);
	}
	
	protected String getRSSString()
	{
	    return getString("RssDownload",null);
	}

    /**
     * Returns the Connection build from a URL
     * @param urlStr A string representing the URL
     * @return the opened connection or null on error
     */
    private URLConnection getConnectionFromUrl(String urlStr)
    {
        try {
            URL url = new URL(urlStr);

            // openConnection does not contact the server; the network request happens when
            // doPreDataLoad calls getInputStream.
            return url.openConnection();
        }
        catch (MalformedURLException e1) {
            Log_.e(e1,context);
            e1.printStackTrace();
        }
        catch (IOException e1) {
            e1.printStackTrace();
            Log_.e(e1,context);
        }
        return null;
    }

    /**
     * Returns the character set from content type header
     * @param contentType Example:charset=UTF-8 or null
     * @return the charset which is defined inside the content type line,
     * if no charset is found null is returned
     */
    private String getCharsetFromContentType(String contentType)
    {
        if(contentType == null) return null;

        // Each ';'-separated section is checked, and the last charset= section wins; "text/xml;
        // charset=UTF-8" yields "UTF-8". The prefix match ignores case, and the value is kept as
        // sent.
        String[] sections = contentType.split(";");
        String encoding = "";

        for(int i = 0; i < sections.length; i++)
        {
            String section = sections[i].trim();
            if(section.toLowerCase().startsWith("charset="))
            {
                encoding = section.substring("charset=".length());
            }
        }

        if(encoding.isEmpty())
        {
            //No encoding found
            return null;
        }

        return encoding;
    }

    /**
     * Returns the charset inside the first line of the given Xml file
     * @param doc a String representing the xml file
     * @return the charset which is defined inside the first Xml line,
     * if no charset is found null is returned
     * @throws IndexOutOfBoundsException
     */
    private String getCharsetFromXml(String doc) throws IndexOutOfBoundsException
    {
        // Only the text between the first "?xml" and the first "?>" is searched; <?xml
        // version="1.0" encoding="ISO-8859-1"?> yields ISO-8859-1.
        int startHeader=doc.indexOf("?xml");
        int endHeader=doc.indexOf("?>");
        if(startHeader < 0 || endHeader < 0)
        {
            //There is no xml declaration
            return null;
        }
        String xmlHeader=doc.substring(startHeader,endHeader);

        int encodingIndex = xmlHeader.indexOf("encoding");
        if(encodingIndex < 0)
        {
            //There is no encoding specified
            return null;
        }

        // The value must be in double quotes; single quotes leave no match, so the method returns
        // null and the caller falls back to UTF-8.
        int encodingValueStart = xmlHeader.indexOf("\"", xmlHeader.indexOf("=", encodingIndex));
        int encodingValueEnd = xmlHeader.indexOf("\"", encodingValueStart + 1);
        if(encodingValueStart < 0 || encodingValueEnd < 0)
        {
            return null;
        }

        String encoding = xmlHeader.substring(encodingValueStart + 1, encodingValueEnd);

        if(encoding.isEmpty())
        {
            //No encoding found
            return null;
        }

        return encoding;
    }

    /**
     * Returns all byte from a InputStream
     * @param instream InputStream with data inside
     * @return byte array with all data or null
     */
    private byte[] getBytesFromInputStream(InputStream instream)
    {
        try {
            int read;
            // The buffer is reused for each read, and the output stream grows to hold the whole
            // body.
            byte[] buff = new byte[16384]; // read 16kb at once
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if(instream == null)
            {
                // A null stream ends in a logged exception and a null result, which doPreDataLoad
                // turns into "Download failed".
                throw new IOException();
            }

            while (true)
            {
                read = instream.read(buff, 0, buff.length);
                if (read == -1) break;

                out.write(buff, 0, read);
            }

            out.flush();

            return out.toByteArray();
        }
        catch (MalformedURLException e1)
        {
            e1.printStackTrace();
            Log_.e(e1,context);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            Log_.e(e1,context);
        }

        return null;
    }

    /**
     * Refresh window in milliseconds; isDataUpToDate adds it to the stored download time and
     * compares the sum with System.currentTimeMillis.
     */
    protected abstract long getMaxTimeBetweenRefresh();
}
