/*
 * Builds an RSSFeed from a video feed using the same state-driven SAX flow: start tags pick a
 * state, characters buffers item text, and end tags store it on the current RSSItem. A description
 * keeps only the text of its first span element. Each item's image is a thumbnail address built
 * from the video id cut out of its link. Items join the feed when their item tag closes.
 * setOnce(1) stops the parse at the first pubdate read after an item title and saves that date as
 * lastpostdate.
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

public class SAXYoutube extends DefaultHandler {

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
    /**
     * Content has no case in characters, so its text is not buffered; the image state is never
     * entered here.
     */
    final int state_content = 6;
    int currentState = state_unknown;
    private final StringBuilder mStringBuilder = new StringBuilder();
    /**
     * Like the other handlers, this format has no zone field, so " +0000" is removed before
     * parsing.
     */
    SimpleDateFormat rssDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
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
	// "1" marks that no item title has been read yet, which holds back the early stop.
	lasttitle = "1";
}
	@Override
	public void endDocument() throws SAXException {
	}	
	@Override
	public void startElement(String uri, String localName, String qName, 	Attributes attributes) throws SAXException {
		
		 // Clearing at every start tag means each buffered value holds only the text after the
		 // latest opening tag.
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
		} else {
			currentState = state_unknown;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("item")) {

			feed.addItem(item);
		} else if (localName.equalsIgnoreCase("description")) {
            String longDescription = mStringBuilder.toString().trim();
            // The lazy group takes the first span only. For example,
            // "<span>Hi</span><span>x</span>" gives "Hi". If no span matches, the description
            // stays unset.
            Pattern p = Pattern.compile("<span>(.*?)</span>");
            Matcher m = p.matcher(longDescription);
            if (m.find()){
                item.setDescription(m.group(1));
            }			
		}  else if (localName.equalsIgnoreCase("title")) {
			// Channel titles are skipped, so lasttitle changes only for item titles.
			if (itemFound) {
			item.setTitle(mStringBuilder.toString().trim());			
			lasttitle = mStringBuilder.toString().trim();
			}
		} else if (localName.equalsIgnoreCase("link")) {
			if (itemFound) {
			// The id is the 11 characters at indices 31 to 41 of the trimmed link, so a link
			// shorter than 42 characters gets no thumbnail.
			item.setLink(mStringBuilder.toString().trim());			
			if (item.getLink().length() >= 42){
			// the video id sits at characters 31..42 of the watch link
			String strVideoID = mStringBuilder.toString().trim().substring(31, 42);
			// The thumbnail address is built by inserting the id, so the image changes whenever
			// the link's character positions shift.
			String strVideoTN = "http://img.youtube.com/vi/"+ strVideoID +"/0.jpg";
			item.setImage(strVideoTN);
			}
			}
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
					// The " +0000" suffix is removed so the text fits rssDateFormat.
					lastpostdate =  rssDateFormat.parse(strCharacters.replace(" +0000", ""));
				} catch (ParseException e) {
					// After a parse failure lastpostdate is left as it was, and the throw below
					// still stops parsing.
					e.printStackTrace();
				}
				
				// stop parsing once the latest post date is known
				throw new SAXException();
			}
		// Pubdate falls through to here when the early stop is off, and nothing more happens.
		default: break;
		}
	}
	}	
	}
