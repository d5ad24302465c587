/*
 * Keeps parsed RSSItems in an ArrayList in the order addItem received them. getItem indexes that
 * list directly, so valid indexes run from 0 to getItemCount() minus one, and any other index
 * throws. Serializable so a whole feed can travel as an Intent extra.
 */
package app.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The items of one feed, or of several merged, in the order they were added.
 */
public class RSSFeed implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<RSSItem> items = new ArrayList<RSSItem>();
	private String feedURL;

	public void addItem(RSSItem item) {
		items.add(item);
	}

	public RSSItem getItem(int location) {
		return items.get(location);
	}

	public int getItemCount() {
		return items.size();
	}

	public void setFeedURL(String feedURL) {
		this.feedURL = feedURL;
	}
}
