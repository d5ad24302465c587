/*
 * Plain JUnit tests of the app's three SAX handlers, SAXStandard, SAX and SAXYoutube, using
 * literal RSS and Atom strings. Without setOnce, each handler collects every item into the RSSFeed
 * that getFeed returns, with text trimmed and entities decoded. With setOnce(1), a handler must
 * end the parse by throwing a SAXException at the first dated item. It then leaves that item's
 * title and date in getLastTitle and getLastPostDate, and parse reports the stop as true.
 */
package app.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ParserTest {

	/**
	 * Declares the media prefix, so media:thumbnail and media:content are bound under the
	 * namespace-aware reader; an unbound prefix would fail the parse.
	 */
	private static final String MEDIA = " xmlns:media=\"http://search.yahoo.com/mrss/\"";

	/** Parses xml with a namespace-aware reader, as the app does; true if the handler stopped it. */
	private static boolean parse(DefaultHandler handler, String xml) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Without namespace awareness, SAX gives handlers an empty local name and URI, unlike the
		// reader the app uses.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		try {
			reader.parse(new InputSource(new StringReader(xml)));
			return false;
		} catch (SAXException stopped) {
			return true;
		}
	}

	private static String rss(String items) {
		return "<rss version=\"2.0\"" + MEDIA + "><channel><title>Channel</title>" + items + "</channel></rss>";
	}

	@Test
	public void standardReadsRssItemsAndAtomEntries() throws Exception {
		SAXStandard rss = new SAXStandard();
		// The spaces around the title show that the handler trims text.
		parse(rss, rss("<item><title> Flood relief </title><link>http://a/1</link>"
				+ "<description>Boats sent</description><pubDate>Mon, 14 Dec 2026 09:30:00 +0000</pubDate></item>"));
		RSSItem item = rss.getFeed().getItem(0);
		assertEquals("Flood relief", item.getTitle());
		assertEquals("http://a/1", item.getLink());
		assertEquals("Boats sent", item.getDescription());
		assertEquals("Mon, 14 Dec 2026 09:30:00 +0000", item.getDate());

		SAXStandard atom = new SAXStandard();
		// The Atom entry has two links, and only the alternate one's href must become the link.
		// The second entry has no link or date but must still be added.
		parse(atom, "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Feed</title>"
				+ "<entry><title>First</title><link rel=\"alternate\" href=\"http://a/first\"/>"
				+ "<link rel=\"replies\" href=\"http://a/first#comments\"/><published>2026-12-14T09:30:00.000+0000</published></entry>"
				+ "<entry><title>Second</title></entry></feed>");
		assertEquals(2, atom.getFeed().getItemCount());
		assertEquals("First", atom.getFeed().getItem(0).getTitle());
		assertEquals("http://a/first", atom.getFeed().getItem(0).getLink());
		assertEquals("2026-12-14T09:30:00.000+0000", atom.getFeed().getItem(0).getDate());
		assertEquals("Second", atom.getFeed().getItem(1).getTitle());
	}

	@Test
	public void standardTakesThumbnailThenContentUrlThenDescriptionImage() throws Exception {
		SAXStandard handler = new SAXStandard();
		// Each item tests one step of the image order. In 1, the thumbnail beats the earlier
		// content url. 1b has only a description img. In 1c, content without a url falls back to
		// the description img. In 2, a content url beats the description img. 3 uses the enclosure
		// url. 4 finds the img after another attribute.
		parse(handler, rss(
				"<item><title>1</title><media:content url=\"http://a/content1.jpg\"/>"
				+ "<media:thumbnail url=\"http://a/thumb.jpg\"/></item>"
				+ "<item><title>1b</title><description><![CDATA[<img src=\"http://a/inline1b.jpg\">]]></description></item>"
				+ "<item><title>1c</title><media:content medium=\"image\"/>"
				+ "<description><![CDATA[<img src=\"http://a/inline1c.jpg\">]]></description></item>"
				+ "<item><title>2</title><media:content url=\"http://a/content2.jpg\"/>"
				+ "<description><![CDATA[<p><img alt=\"x\" src=\"http://a/inline2.jpg\"></p>]]></description></item>"
				+ "<item><title>3</title><enclosure url=\"http://a/enclosure.jpg\"/></item>"
				+ "<item><title>4</title>"
				+ "<description><![CDATA[<p><img alt=\"x\" src=\"http://a/inline4.jpg\"></p>]]></description></item>"));
		RSSFeed feed = handler.getFeed();
		assertEquals("http://a/thumb.jpg", feed.getItem(0).getImage());
		assertEquals("http://a/inline1b.jpg", feed.getItem(1).getImage());
		assertEquals("http://a/inline1c.jpg", feed.getItem(2).getImage());
		assertEquals("http://a/content2.jpg", feed.getItem(3).getImage());
		assertEquals("http://a/enclosure.jpg", feed.getItem(4).getImage());
		assertEquals("http://a/inline4.jpg", feed.getItem(5).getImage());
	}

	@Test
	public void saxReadsPlainRss() throws Exception {
		SAX handler = new SAX();
		// &amp; in the link must come back as a single &.
		parse(handler, rss("<item><title>Budget passed</title><link>http://b/1?a=1&amp;b=2</link>"
				+ "<description>Parliament vote</description><pubDate>Sun, 13 Dec 2026 18:00:00 +0600</pubDate>"
				+ "<media:thumbnail url=\"http://b/1.jpg\"/></item><item><title>Second</title></item>"));
		RSSFeed feed = handler.getFeed();
		assertEquals(2, feed.getItemCount());
		RSSItem item = feed.getItem(0);
		assertEquals("Budget passed", item.getTitle());
		assertEquals("http://b/1?a=1&b=2", item.getLink());
		assertEquals("Parliament vote", item.getDescription());
		assertEquals("Sun, 13 Dec 2026 18:00:00 +0600", item.getDate());
		assertEquals("http://b/1.jpg", item.getImage());
		assertEquals("Second", feed.getItem(1).getTitle());
	}

	@Test
	public void youtubeBuildsThumbnailFromVideoIdAndSkipsShortLinks() throws Exception {
		SAXYoutube handler = new SAXYoutube();
		// The youtu.be link has no v= id, so that item is kept with a null image. For the full
		// link, the video id after v= builds the thumbnail address, and the description keeps only
		// the first span's text.
		boolean stopped = parse(handler, rss(
				"<item><title>Short</title><link>http://youtu.be/x</link></item>"
				+ "<item><title>Match</title><link>http://www.youtube.com/watch?v=abcdefghijk&amp;feature=rss</link>"
				+ "<description><![CDATA[<div><span>Goal!</span><span>more</span></div>]]></description></item>"));
		// false means the handler read to the end, since setOnce was not called.
		assertEquals(false, stopped);
		RSSFeed feed = handler.getFeed();
		assertEquals(2, feed.getItemCount());
		assertNull(feed.getItem(0).getImage());
		assertEquals("http://youtu.be/x", feed.getItem(0).getLink());
		assertEquals("Match", feed.getItem(1).getTitle());
		assertEquals("http://img.youtube.com/vi/abcdefghijk/0.jpg", feed.getItem(1).getImage());
		assertEquals("Goal!", feed.getItem(1).getDescription());
	}

	@Test
	public void onceStopsAtFirstDatedItemInRssAndAtomDateForms() throws Exception {
		SimpleDateFormat expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

		SAXStandard rss = new SAXStandard();
		// The handler must stop at the first dated item, so the second, older one is never read.
		rss.setOnce(1);
		assertEquals(true, parse(rss, rss("<item><title>Newest</title><pubDate>Mon, 14 Dec 2026 09:30:00 +0000</pubDate></item>"
				+ "<item><title>Older</title><pubDate>Sun, 13 Dec 2026 09:30:00 +0000</pubDate></item>")));
		assertEquals("Newest", rss.getLastTitle());
		assertEquals(expected.parse("2026-12-14 09:30:00"), rss.getLastPostDate());

		// Three spellings of one instant: milliseconds with +0000, Z, and a +06:00 offset six
		// hours ahead. All three must give the same Date, so the offset must be applied.
		for (String published : new String[] {"2026-12-14T09:30:00.000+0000", "2026-12-14T09:30:00Z", "2026-12-14T15:30:00+06:00"}) {
			SAXStandard atom = new SAXStandard();
			atom.setOnce(1);
			assertEquals(true, parse(atom, "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>Atom newest</title>"
					+ "<published>" + published + "</published></entry></feed>"));
			assertEquals("Atom newest", atom.getLastTitle());
			// The published text is the failure message, naming the form that broke.
			assertEquals(published, new Date(1797240600000L), atom.getLastPostDate());
		}
	}

	@Test
	public void onceReadsEnglishRssDatesWhateverTheDeviceLocale() throws Exception {
		Locale device = Locale.getDefault();
		// French day and month names would break an English pubDate parsed with the default
		// locale, so all three handlers must parse in English.
		Locale.setDefault(Locale.FRANCE);
		try {
			String item = rss("<item><title>t</title><pubDate>Mon, 14 Dec 2026 09:30:00 +0000</pubDate></item>");
			Date expected = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2026-12-14 09:30");
			SAX sax = new SAX();
			SAXYoutube youtube = new SAXYoutube();
			SAXStandard standard = new SAXStandard();
			sax.setOnce(1);
			youtube.setOnce(1);
			standard.setOnce(1);
			parse(sax, item);
			parse(youtube, item);
			parse(standard, item);
			assertEquals(expected, sax.getLastPostDate());
			assertEquals(expected, youtube.getLastPostDate());
			assertEquals(expected, standard.getLastPostDate());
		} finally {
			// Restoring in finally keeps the French default from leaking into later tests in the
			// same JVM.
			Locale.setDefault(device);
		}
	}
}
