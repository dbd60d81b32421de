/*
 * Tests Channel, ChannelFile, Annotation and Invitee against the core API after one sign-in for
 * the whole class. Each test creates its own group with Channel.createNew, so no two tests share
 * content. The tests then read back names, metadata, archived bytes, thumbnails and invitations.
 * Many checks use assertSame, so the core must hand back the same instance for a given ID each
 * time it is looked up.
 */
package services.spinTo;

import static org.junit.Assert.*;

import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.SecurityDialogHelper;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.UnknownResourceException;
import com.outhink.spin.api.coreapi.UnknownSpaceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Groups (Channel), their files, annotations and invitations, through the project's classes on the
 * core stand-in.
 */
public class ChannelStoreTest
{
	@BeforeClass
	public static void signIn() throws Exception
	{
		// The sign-in must return result code 100 before any test runs, since the tests create
		// content owned by Person.getCurrentPerson.
		assertEquals(100, new SecurityDialogHelper().loginHostedAccount("alice@localhost", "alice-pw", false).getResultCode());
	}

	static File file(String name, byte[] content) throws Exception
	{
		// A fresh temporary directory on each call lets files with the same name exist side by
		// side.
		File file = new File(Files.createTempDirectory("in").toFile(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	static String read(InputStream in) throws Exception
	{
		// Reads the whole stream as UTF-8 and closes it even if reading fails.
		try { return new String(in.readAllBytes(), "UTF-8"); } finally { in.close(); }
	}

	@Test
	public void createChannelAndReadBack() throws Exception
	{
		// The arguments are name, description, license 3, and two flags that here make the group
		// public and persistent.
		Channel channel = Channel.createNew("Holiday", "Photos of the trip", true, 3, true);
		channel.setName("Summer holiday");
		assertSame(channel, Space.getSpace(channel.getID()));
		assertSame(Person.getCurrentPerson(), channel.getOwner());
		assertEquals("Summer holiday", channel.getName());
		assertEquals("Photos of the trip", channel.getDescription());
		assertTrue(channel.isPublic());
		assertTrue(channel.isPersistent());
		// The license is kept as a string in the group's metadata resource, so license 3 reads
		// back as "3".
		assertEquals("3", channel.findMetaDataResource().getMetaData().getString("license"));
		assertTrue(Channel.getURL(channel).endsWith("&space=" + channel.getID()));
	}

	@Test
	public void fileIsArchivedAndAnnotated() throws Exception
	{
		Channel channel = Channel.createNew("Docs", "", false, 0, false);
		File original = file("notes.txt", "first draft".getBytes("UTF-8"));
		FileInfo info = new FileInfo(original);
		info.setName("Notes");
		info.setTags("draft");
		info.setLicense(4);
		ChannelFile cf = ChannelFile.createNew(channel, Person.getCurrentPerson(), info);
		// The source file is deleted first, so every read below must come from the archived copy.
		original.delete();
		assertEquals("notes.txt", cf.getFileName());
		assertEquals("Notes", cf.getDisplayName());
		assertEquals("draft", cf.getTags());
		assertEquals(4, cf.getLicense());
		// "first draft" is 11 bytes in UTF-8.
		assertEquals(11, cf.getFileSizeInBytes());
		assertTrue(cf.isArchived());
		assertEquals("first draft", read(cf.getInputStream()));
		// With a null argument the extracted file still carries the original file name,
		// "notes.txt".
		File extracted = cf.extractTempFile(null);
		assertEquals("notes.txt", extracted.getName());
		assertEquals("first draft", new String(Files.readAllBytes(extracted.toPath()), "UTF-8"));
		assertSame(cf, channel.getChildResources(ChannelFile.class)[0]);

		Annotation note = Annotation.createNew(cf, "Looks good", Person.getCurrentPerson());
		assertSame(note, cf.getChildResources(Annotation.class)[0]);
		assertSame(Person.getCurrentPerson(), note.getAuthor());
		assertEquals("Looks good", note.getMessage());

		// Removing the file removes its annotation too, so looking up the annotation's ID must
		// throw UnknownResourceException.
		cf.remove();
		assertEquals(0, channel.getChildResources(ChannelFile.class).length);
		try
		{
			Resource.getResource(note.getID());
			fail("removed with its file");
		}
		catch (UnknownResourceException e)
		{
		}
	}

	@Test
	public void imageGetsThumbnail() throws Exception
	{
		Channel channel = Channel.createNew("Pictures", "", false, 0, false);
		ImageLoader loader = new ImageLoader();
		// A 300 by 200 image with 24-bit direct color, using masks for red, green and blue.
		loader.data = new ImageData[] { new ImageData(300, 200, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
		File png = new File(Files.createTempDirectory("in").toFile(), "beach.png");
		loader.save(png.getPath(), SWT.IMAGE_PNG);
		ChannelFile cf = ChannelFile.createNew(channel, Person.getCurrentPerson(), png);
		// The thumbnail may appear later than createNew returns, so the test polls up to 100 times
		// at 100 ms, about ten seconds.
		for (int i = 0; i < 100 && !cf.hasThumbnail(); i++)
			Thread.sleep(100);
		assertTrue(cf.hasThumbnail());
		ImageData thumbnail = new ImageLoader().load(new ByteArrayInputStream(Base64.decode(cf.getThumbnailString())))[0];
		// The thumbnail is 100 wide with the aspect ratio kept: 200 × 100 / 300 = 66.67, which
		// becomes 66.
		assertEquals(100, thumbnail.width);
		assertEquals(66, thumbnail.height);
	}

	@Test
	public void inviteLeavesPendingInvitee() throws Exception
	{
		Channel channel = Channel.createNew("Team", "", false, 0, false);
		channel.sendInvite("bob@localhost");
		// The second invite differs only in letter case and adds no second recipient, so addresses
		// are compared without regard to case. The third address still gets an Invitee named by
		// its address.
		channel.sendInvite("BOB@localhost");
		channel.sendInvite("dave@example.org");
		Invitee bob = channel.getRecipient(Person.getPersonByEmail("bob@localhost"));
		assertEquals("bob@localhost", bob.getResourceName());
		Iterator recipients = channel.getRecipients();
		// Recipients come back in invite order, and the iterator returns the same Invitee instance
		// as getRecipient.
		assertSame(bob, recipients.next());
		assertEquals("dave@example.org", ((Invitee) recipients.next()).getResourceName());
		assertFalse(recipients.hasNext());
	}

	@Test(expected = UnknownSpaceException.class)
	public void unknownSpace() throws Exception
	{
		Space.getSpace("nosuchid");
	}

	@Test
	public void missingKeysFallBack() throws Exception
	{
		Channel channel = Channel.createNew("Plain", "", false, 0, false);
		// With none of the invite keys set, a new group allows invites and has none sent. Setting
		// exclusive invites to false then turns allowInvites off.
		assertTrue(channel.allowInvites());
		assertFalse(channel.isInvitesSent());
		channel.setExclusiveInvites(false);
		assertFalse(channel.allowInvites());
	}
}
