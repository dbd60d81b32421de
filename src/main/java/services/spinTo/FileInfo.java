package services.spinTo;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.graphics.Image;

/**
 * A file chosen for a new group, with the name, tags, description, licence, thumbnail and comments
 * the user gives it before it is added (see ChannelFile.createNew).
 */
public class FileInfo
{
	private File file;
	private String name;
	/**
	 * Tags and description start empty, license starts at 0 and the thumbnail starts as null.
	 */
	private String tags = "";
	private String description = "";
	private int license;
	private Image thumbnail;
	private ArrayList comments = new ArrayList();

	/**
	 * The name starts as the file's name.
	 */
	public FileInfo(File file)
	{
		this.file = file;
		// getName gives the last part of the path.
		this.name = file.getName();
	}

	public File getFile()
	{
		return file;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTags()
	{
		return tags;
	}

	public void setTags(String tags)
	{
		this.tags = tags;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getLicense()
	{
		return license;
	}

	public void setLicense(int license)
	{
		this.license = license;
	}

	public Image getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(Image thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	/**
	 * The comments, as Strings, in the order they were added.
	 */
	public ArrayList getComments()
	{
		// This is the list itself, not a copy, so changes by a caller change this FileInfo.
		return comments;
	}

	public void addComment(String comment)
	{
		// Duplicate comments are kept.
		comments.add(comment);
	}

	public void removeComment(String comment)
	{
		// Removes only the first equal comment, so a duplicate stays.
		comments.remove(comment);
	}
}
