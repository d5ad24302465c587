/*
 * Carries one item's five text fields through plain getters and setters, with no parsing or
 * checking. A field the feed lacked stays null, which the parser tests expect for items without an
 * image. Serializable like RSSFeed so items can travel inside an Intent extra.
 */
package app.parser;

import java.io.Serializable;

/**
 * One news item: title, description, link, image address and date, all as the feed gave them.
 */
public class RSSItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	private String link;
	private String image;
	private String date;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
