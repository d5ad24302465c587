/*
 * Builds an RSSFeed from SAX events. startElement picks a state from the element's local name and
 * clears a shared text buffer. characters appends item text to that buffer for title, link and
 * description. endElement copies the trimmed text into the current RSSItem and adds the item to
 * the feed when its item tag closes. Text outside an item is ignored. With setOnce(1), the first
 * item pubdate read after a title has closed ends the parse and records that date.
 */
package app.parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAX extends DefaultHandler {

	RSSFeed feed;
	RSSItem item;
	/**
	 * Both are read through their getters after parsing; lasttitle starts as the marker "1" in
	 * startDocument.
	 */
	Date lastpostdate;
	String lasttitle;
	final int state_unknown = 0;
	final int state_title = 1;
	final int state_description = 2;
	final int state_link = 3;
	final int state_pubdate = 4;
	final int state_image = 5;
	/**
	 * Content and image states have no case in characters, so text inside those elements is
	 * dropped.
	 */
	final int state_content = 6;
	int currentState = state_unknown;
	private final StringBuilder mStringBuilder = new StringBuilder();
	/**
	 * The pattern has no zone field, which is why a trailing " +0000" is removed before parsing.
	 */
	SimpleDateFormat rssDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
	/**
	 * Only the value 1 turns on the early stop in characters.
	 */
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
		// Everything is recreated on each document, so one handler can be reused across parses.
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
		// Because the buffer is cleared at every start tag, it holds only the text after the most
		// recent opening tag.
		mStringBuilder.setLength(0);
		if (localName.equalsIgnoreCase("item")) {
			itemFound = true;
			item = new RSSItem();
			currentState = state_unknown;
		} else if (localName.equalsIgnoreCase("title")) {
			currentState = state_title;
		} else if (localName.equalsIgnoreCase("content")) {
			currentState = state_content;
		} else if (localName.equalsIgnoreCase("description")) {
			currentState = state_description;
		} else if (localName.equalsIgnoreCase("link")) {
			currentState = state_link;
		} else if (localName.equalsIgnoreCase("pubdate")) {
			currentState = state_pubdate;	
		} else if (localName.equalsIgnoreCase("thumbnail") || localName.equalsIgnoreCase("image") ) {
			currentState = state_image;	
			if (itemFound) {
				// The url attribute is taken only inside an item; image tags at channel level are
				// ignored.
				item.setImage(attributes.getValue("url"));
			}
		} else {
			currentState = state_unknown;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("item")) {
			feed.addItem(item);
			itemFound = false;
		} else if (localName.equalsIgnoreCase("description")) {
			item.setDescription(mStringBuilder.toString().trim());
			}  else if (localName.equalsIgnoreCase("title")) {
			item.setTitle(mStringBuilder.toString().trim());			
			// There is no itemFound check here, so a channel title also replaces the marker and
			// can enable the early stop.
			lasttitle = mStringBuilder.toString().trim();
			}
		// Resetting the state keeps text between elements out of the buffer.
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
			// The text can come in several chunks; the link is all of them so far.
			mStringBuilder.append(ch, start, length);
			item.setLink(mStringBuilder.toString());
			break;
		case state_description:
			mStringBuilder.append(ch, start, length);
			break;
		case state_pubdate: 
			item.setDate(strCharacters);
			if(once == 1 && lasttitle != "1"){
				try {
					// A value shaped like "EEE, dd MMM yyyy HH:mm:ss +0000" loses its zone suffix
					// so it fits rssDateFormat.
					lastpostdate =  rssDateFormat.parse(strCharacters.replace(" +0000", ""));
				} catch (ParseException e) {
					// If parsing fails, lastpostdate keeps its old value, but the throw below
					// still ends the parse.
					e.printStackTrace();
				}
				// stop parsing once the latest post date is known
				throw new SAXException();
			}
		// When the stop does not fire, pubdate falls through to here, which does nothing.
		default: 
			break;
		}
	}
	}	
}
