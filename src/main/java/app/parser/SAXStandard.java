/*
 * Turns RSS items and Atom entries into an RSSFeed, mapping several element names onto the same
 * fields. Start tags choose a state and capture attribute values. characters buffers title, link
 * and description text. End tags store the trimmed buffer on the current RSSItem. When an item
 * closes with no image, the url of a content element is used, and failing that the src of the
 * first img tag in the description. setOnce(1) stops the parse at the first date read after an
 * item title, saving it in lastpostdate.
 */
package app.parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles RSS items and Atom entries. Title and description keep the first value seen in each
 * item, while link takes the text of each closing link tag that has some, or the href of an Atom
 * alternate link.
 */
public class SAXStandard extends DefaultHandler {

	RSSFeed feed;
	RSSItem item;
	Date lastpostdate;
	String lasttitle;
	final int state_unknown = 0;
	final int state_title = 1;
	final int state_description = 2;
	final int state_link = 3;
	final int state_pubdate = 4;
	final int state_image = 5;
	final int state_content = 6;
	int currentState = state_unknown;
	private final StringBuilder mStringBuilder = new StringBuilder();
	/**
	 * Holds the url attribute of a content element until the item closes; it is reset at each item
	 * start so it never carries over to the next item.
	 */
	String tempImage = "";
	SimpleDateFormat rssDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
	/**
	 * The Z letter accepts only +hhmm offsets, which is why characters rewrites the text before
	 * using this format.
	 */
	SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
	int once=0;
	boolean itemFound = false;

	public RSSFeed getFeed(){
		return feed;
	}

	public void setOnce(int once){
		this.once=once;
	}

	public Date getLastPostDate(){
		return lastpostdate;
	}

	public String getLastTitle(){
		return lasttitle;
	}

	@Override
	public void startDocument() throws SAXException {
		feed = new RSSFeed();
		item = new RSSItem();
		lasttitle = "1";
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}	

	@Override
	public void startElement(String uri, String localName, String qName, 	Attributes attributes) throws SAXException {
		mStringBuilder.setLength(0);
		if (localName.equalsIgnoreCase("item")|| localName.equalsIgnoreCase("entry")) {
			itemFound = true;
			item = new RSSItem();
			tempImage = "";
			currentState = state_unknown;
		} else if (localName.equalsIgnoreCase("title")) {
			if(currentState!= state_content)
			{
				currentState = state_title;
			}
		} else if (localName.equalsIgnoreCase("description") || localName.equalsIgnoreCase("encoded")) {
			currentState = state_description;
		} else if (localName.equalsIgnoreCase("link")) {
			currentState = state_link;
			// An Atom link names its target in href; the entry's own page is the alternate link.
			String rel = attributes.getValue("rel");
			// For example, a link with rel="self" or rel="enclosure" is skipped, while one with no
			// rel sets the item link from href.
			if (itemFound && attributes.getValue("href") != null && (rel == null || rel.equals("alternate"))) {
				item.setLink(attributes.getValue("href"));
			}
		} else if (localName.equalsIgnoreCase("pubdate") || localName.equalsIgnoreCase("published")|| localName.equalsIgnoreCase("date")) {
			currentState = state_pubdate;	
		} else if (localName.equalsIgnoreCase("thumbnail") || localName.equalsIgnoreCase("image") || localName.equalsIgnoreCase("enclosure")) {
			currentState = state_image;	
			if (itemFound) {
				// An enclosure url becomes the image whatever its media type.
				item.setImage(attributes.getValue("url"));
			}
		} else if (localName.equalsIgnoreCase("content")) {
			// Using the image state keeps content text out of the buffer; the url is kept only as
			// a fallback for when the item closes.
			currentState = state_image;	
			if (itemFound) {
				tempImage=attributes.getValue("url");
			}
		}else {
			currentState = state_unknown;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("item")|| localName.equalsIgnoreCase("entry")) {
			if (itemFound) {
				// Images from thumbnail, image or enclosure take priority over both fallbacks.
				if (item.getImage() == null){
					item.setImage(tempImage);
					tempImage = "";
					// A null tempImage (a content tag without url) and an empty one both lead to
					// the description search.
					if (item.getImage() == null || "".equals(item.getImage())) {
						//extract from description
						Pattern p = Pattern.compile("<img[^>]* src=\"([^\"]*)\"[^>]*>");
						if (item.getDescription() != null) {
							Matcher m = p.matcher(item.getDescription());
							if (m.find()){
								item.setImage(m.group(1));
							}
						}
					}
				}
				feed.addItem(item);
				itemFound = false;
			}
		} else if (localName.equalsIgnoreCase("description") || localName.equalsIgnoreCase("encoded")) {
			// Only the first description in an item is stored, so when both description and
			// encoded are present, whichever closes first wins.
			if (itemFound && item.getDescription() == null) {
				item.setDescription(mStringBuilder.toString().trim());
			}
		}  else if (localName.equalsIgnoreCase("title")) {
			if (itemFound && currentState!= state_content && item.getTitle() == null) {
				item.setTitle(mStringBuilder.toString().trim());			
				// lasttitle is set only from item titles here, so channel titles never enable the
				// early stop.
				lasttitle = mStringBuilder.toString().trim();
			}
		} else if (localName.equalsIgnoreCase("link")) {
			// An empty link element, such as a self-closing Atom link, leaves any href value set
			// at its start tag in place.
			if (itemFound && mStringBuilder.toString().trim().length() > 0) {
				item.setLink(mStringBuilder.toString().trim());	
			}
		}
		currentState = state_unknown;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {		
		String strCharacters = new String(ch,start, length);
		if (itemFound) {
			switch (currentState) {
			case state_title:
				mStringBuilder.append(ch, start, length);
				break;
			case state_link:
				mStringBuilder.append(ch, start, length);
				break;
			case state_description:
				mStringBuilder.append(ch, start, length);
				break;
			case state_pubdate: 
				// The date is stored as raw text; only lastpostdate is parsed.
				item.setDate(strCharacters);			
				if(once == 1 && lasttitle != "1"){
					try {
						// RSS dates are tried first, with their " +0000" suffix removed.
						lastpostdate =  rssDateFormat.parse(strCharacters.replace(" +0000", ""));
					} catch (ParseException  e) {
						e.printStackTrace();
						// Falls back to an ISO timestamp: fractional seconds are dropped and a Z or
						// +hh:mm zone becomes +hhmm. If both patterns fail, lastpostdate stays
						// unchanged and parsing still stops.
						try {
							lastpostdate =  isoDateFormat.parse(strCharacters.replaceFirst("\\.\\d+", "")
									.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
						} catch (ParseException  ee) {
							ee.printStackTrace();
						}
					}
					// stop parsing once the latest post date is known
					throw new SAXException();
				}
			// Reached by fall-through when the early stop is not active; it does nothing.
			default: 
				break;
			}
		}
	}	
}
