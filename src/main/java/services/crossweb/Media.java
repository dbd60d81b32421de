package services.crossweb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One media search result. It travels through MediaTransfer as a serialised object, so it keeps
 * its own ArrayList copy of the feed entry's categories (rome's list of them is not Serializable).
 */
public class Media implements Serializable {
	String id;
	String name;
	String description;
	String source;
	String link;
	String author;
	Date date;
	String type;
	String url;
	String license;
	ArrayList categories;

	public Media(String title, String description, String source, String link, String author, Date date, String type, String url, String license, List categories) {
		// The id stays null for results made without one.
		this(null, title, description, source, link, author, date, type, url, license, categories);
	}

	public Media(String id, String title, String description, String source, String link, String author, Date date, String type, String url, String license, List categories) {
		this.id = id;
		this.name = title;
		this.description = description;
		this.source = source;
		this.link = link;
		this.author = author;
		this.date = date;
		this.type = type;
		this.url = url;
		this.license = license;
		// Copied into an ArrayList so the object stays serialisable and later changes to the
		// caller's list do not show here. A null list throws NullPointerException.
		this.categories = new ArrayList(categories);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getSource() {
		return source;
	}

	public String getLink() {
		return link;
	}

	public String getAuthor() {
		return author;
	}

	public Date getDate() {
		return date;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getLicense() {
		return license;
	}

	/**
	 * The entry's categories, as rome's SyndCategory objects.
	 */
	public List getCategories() {
		// This is the stored list itself, so a caller that changes it changes this Media.
		return categories;
	}
}
