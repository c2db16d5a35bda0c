/*
 * These tests drive the demo frame through the first component of its content pane. They fill the
 * X11 clipboard with xclip, collect the messages of the dialogs the click opens, and compare them
 * with results read straight from RecoOCRAapi for the same SessionInt. Each test gets a new frame
 * from start().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

//Runs each job of OCRA_Demo under Xvfb, with the stand-ins of stubs/ and the clipboard filled by xclip
public class OCRA_DemoTest
{

	private OCRA_Demo demo;

	@Before
	public void start() throws Exception
	{
		// main() builds the frame on the event thread
		EventQueue.invokeAndWait(() -> demo = new OCRA_Demo());
	}

	@Test
	public void startOpensSession()
	{
		assertEquals("OCRA DEMO", demo.getTitle());
		// A SessionInt of 0 fails here, and the other tests pass this value to RecoOCRAapi.
		assertNotEquals(0, demo.SessionInt);
	}

	@Test
	public void pasteAndRecognizeShowsEachLine() throws Exception
	{
		String[] lines = { "HELLO123", "P<UTOERIKSSON<<ANNA<MARIA" };
		BufferedImage image = new BufferedImage(700, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 700, 160);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 32));
		g.drawString(lines[0], 20, 60);
		// The baselines are 60 px apart, so the two strings are drawn as separate rows.
		g.drawString(lines[1], 20, 120);
		clip(image);
		List<String> messages = press(2);

		// The lowest of all the long line's confidences, not of its first 11 only
		float confidences[] = new float[512];
		RecoOCRAapi.INSTANCE.OCRA_ResultLineConfidences(demo.SessionInt, 1, confidences);
		float min = 1;
		// This covers all 25 characters of the long line, and the unused entries of the 512-slot
		// buffer are left out.
		for (int k = 0; k < lines[1].length(); k++)
		{
			min = Math.min(min, confidences[k]);
		}
		// The first message loses its Min confidence part because its value isn't computed here.
		// The second is compared whole, so a min of 0.875 must appear as "87.5%".
		assertEquals(Arrays.asList("Codeline # 0\nRecognized data: " + lines[0],
				"Codeline # 1\nRecognized data: " + lines[1] + "\nMin confidence: " + min * 100 + "%"),
				Arrays.asList(messages.get(0).replaceAll("\nMin.*", ""), messages.get(1)));
	}

	@Test
	public void pasteWithoutImageOrText() throws Exception
	{
		// Plain text alone must give the missing-image message.
		clip("only text");
		assertEquals(Arrays.asList("Image not loaded !"), press(1));
		// An all-white image yields no rows to recognize.
		BufferedImage blank = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = blank.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, 100);
		clip(blank);
		assertEquals(Arrays.asList("No codelines recognized !"), press(1));
	}

	@Test
	public void closeEndsSession() throws Exception
	{
		// Each listener's windowClosing is called directly on the event thread, and the window is
		// never actually closed.
		EventQueue.invokeAndWait(() -> {
			for (WindowListener listener : demo.getWindowListeners())
			{
				listener.windowClosing(new WindowEvent(demo, WindowEvent.WINDOW_CLOSING));
			}
		});
		// Once closing has run, the count call must return -3 for the old session.
		assertEquals(-3, RecoOCRAapi.INSTANCE.OCRA_ResultLinesCount(demo.SessionInt, new int[1]));
	}

	// Puts text, or an image as BMP, on the X11 clipboard
	private static void clip(Object content) throws Exception
	{
		File file = File.createTempFile("clip", null);
		file.deleteOnExit();
		String type = "image/bmp";
		if (content instanceof BufferedImage)
		{
			ImageIO.write((BufferedImage) content, "bmp", file);
		} else
		{
			// getBytes uses the platform's default charset.
			Files.write(file.toPath(), content.toString().getBytes());
			type = "UTF8_STRING";
		}
		// waitFor blocks until xclip exits, and its exit code is not checked.
		new ProcessBuilder("xclip", "-selection", "clipboard", "-t", type, "-i", file.getPath()).start()
				.waitFor();
	}

	// Presses the button and collects the messages of the dialogs that open, closing each
	private List<String> press(int count) throws Exception
	{
		JButton button = (JButton) demo.getContentPane().getComponent(0);
		// invokeLater returns at once, so the polling below runs while the click is still being
		// handled.
		EventQueue.invokeLater(button::doClick);
		List<String> messages = new ArrayList<String>();
		// On a 60 s timeout fewer than count messages are returned, and the caller's assert then
		// fails.
		for (long end = System.currentTimeMillis() + 60000; messages.size() < count
				&& System.currentTimeMillis() < end;)
		{
			Thread.sleep(100);
			EventQueue.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
				{
					if (window instanceof JDialog && window.isShowing())
					{
						messages.add(((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage()
								.toString());
						// Disposing the dialog lets the click's handler go on to its next dialog.
						window.dispose();
					}
				}
			});
		}
		// The click leaves the clipboard closed, so that another thread can open it
		assertNotEquals(0, Clpbrd.INSTANCE.OpenClipboard(0));
		Clpbrd.INSTANCE.CloseClipboard();
		return messages;
	}
}
