import com.sun.jna.Memory;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.CodeSource;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

//This is a demo how to use the DLL. There is a simple GUI for feeding images, pressing a button 
//starts the OCRA_Read procedure and the results are displayed by another JOptionPane
public class OCRA_Demo extends JFrame
{

	private JPanel contentPane;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args)
	{

		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					OCRA_Demo frame = new OCRA_Demo();
					frame.setVisible(true);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	Memory Buffer = new Memory(512);
	Memory Buffer1 = new Memory(512);

	int Session[] = new int[1];
	int CountLines[] = new int[1];
	int LineLenArray[] = new int[1];
	float confidencesarray[] = new float[512];
	int SessionInt, CountLinesInt, i, DIBToRecognize, Error, LineLen;
	float MinConf, Confidence;

	String LineChar;

	private static boolean extract_File(String fileToExtract)
	{

		// This Function only makes a copy of the file inside the Java Jar archive
		// If a file with the same
		// name exists there is no replacement made

		try
		{

			// If the resource is absent this stream is null, the read below throws, and the
			// exception is only printed.
			InputStream in = OCRA_Demo.class.getResourceAsStream(fileToExtract);
			// The resource path "/recoocra.dll" becomes "./recoocra.dll", so the copy lands in the
			// working directory.
			File fileOut = new File(new StringBuffer(".").append(fileToExtract).toString());
			if (!fileOut.exists())
			{
				DataOutputStream writer = new DataOutputStream(new FileOutputStream(fileOut));
				int oneChar = 0;
				// Copies one byte at a time until read returns -1 at end of stream.
				while ((oneChar = in.read()) != -1)
				{
					writer.write(oneChar);
				}
				writer.close();
			} else
			{
				System.out.println(new StringBuffer(String.valueOf(fileToExtract)).append(" --> exported").toString());

			}
			in.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return true; // always returns true, errors are only printed

	};

	/**
	 * Create the frame.
	 */
	public OCRA_Demo()
	{

		setTitle("OCRA DEMO");
		// Library path - DLL preparation
		CodeSource codeSource = OCRA_Demo.class.getProtectionDomain().getCodeSource();
		try {
			
			String libpath = System.getProperty("jna.library.path");
			File jarFile = new File(codeSource.getLocation().toURI().getPath());
			// change libpath by adding path to jar
			String jarDir= jarFile.getParentFile().getPath();
			// The jar's folder goes first, so a DLL beside the jar is found before other entries.
			// The ";" is the Windows path separator. If the property was unset, the text "null" is
			// appended.
			jarDir = new StringBuffer(String.valueOf(jarDir)).append(";").append(libpath).toString();
			// This must run before RecoOCRAapi.INSTANCE is first touched, because JNA reads the
			// search path when the library loads.
			System.setProperty("jna.library.path", jarDir);
			libpath = System.getProperty("jna.library.path");
			System.out.println(new StringBuffer("jna library path --> ").append(libpath).toString());
			System.out.println(new StringBuffer("jar         path --> ").append(jarDir).toString());
			
		} catch (Exception localException) {
		}
		// DLL preparation
		extract_File("/recoocra.dll");
		
		// First access loads recoocra, so the path change and the extraction above must come
		// before this line.
		RecoOCRAapi dlltest = RecoOCRAapi.INSTANCE; // load DLL
		Clpbrd RecoClp = Clpbrd.INSTANCE;
		// Use OCRA_Init !!
		dlltest.OCRA_Init("demo", "demo", Session);
		
		// OCRA_Init writes the session handle into Session[0]. The one-element array serves as an
		// out pointer.
		SessionInt = Session[0]; // 1st step conversion to Int for use with OCRA
									// calls

		// OCRA return codes and parameter flags

		final int OCRA_OK = 0;
		final int OCRA_NOMEM = -1;
		final int OCRA_NORESOURCE = -2;
		final int OCRA_INVALIDHANDLE = -3;
		final int OCRA_INVALIDDIB = -4;
		final int OCRA_INVALIDLINE = -5;
		final int OCRA_INVALIDPARAMETER = -6;

		int OCRAPARAM_RECOGNIZESPACE = 1;
		int OCRAPARAM_SPACEWIDTH = 2;
		int OCRAPARAM_CHARMINW = 3;
		int OCRAPARAM_CHARMINH = 4;
		int OCRAPARAM_CHARMAXW = 5;
		int OCRAPARAM_CHARMAXH = 6;
		int OCRAPARAM_NOISESIZE = 7;
		int OCRAPARAM_MINUSMINW = 8;
		int OCRAPARAM_MINUSMINH = 9;
		int OCRAPARAM_MINUSMAXW = 10;
		int OCRAPARAM_MAXRETRIES = 13;
		int OCRAPARAM_TECHNOLOGY = 12;
		int OCRAPARAM_MINUSMAXH = 11;

		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setBounds(100, 100, 273, 147);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		JButton btnPastAndRecognize = new JButton("Past and Recognize !!");
		btnPastAndRecognize.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{

				// Open Clipboard , Get DIB From Clipboard , Call OCRA_Read

				RecoClp.OpenClipboard(0);
				DIBToRecognize = 0; // setz den zeiger auf 0
				// Format 8 is the Win32 CF_DIB clipboard format. A result of 0 means no DIB is
				// available.
				DIBToRecognize = RecoClp.GetClipboardData(8); // get the DIB from
																// Clipboard
				if (DIBToRecognize != 0)
				{

					Error = dlltest.OCRA_Read(SessionInt,
							DIBToRecognize,
							0);
					// The DIB handle is valid only while the clipboard is open
					RecoClp.CloseClipboard();
					// Errors are only shown, and the following calls still run on whatever the
					// session holds.
					if (Error != OCRA_OK)
					{
						JOptionPane.showMessageDialog(null,
								new StringBuffer("Error - OCRA_Read  ").append(Error).toString());
					}

					Error = dlltest.OCRA_ResultLinesCount(SessionInt,
							CountLines); // get count of recognized lines
					CountLinesInt = CountLines[0];
					if (Error != OCRA_OK)
					{
						JOptionPane.showMessageDialog(null,
								new StringBuffer("Error - OCRA_ResultLinesCount  ").append(Error).toString());
					}

					if (CountLinesInt > 0)
					{
						for (i = 0; i < CountLinesInt; i++)
						{ // do for each line


							// GET THE RECOGNIZED CHAR LINE LENGTH

							Error = dlltest.OCRA_ResultLineLength(SessionInt,
									i,
									LineLenArray);
							LineLen = LineLenArray[0];
							if (Error != OCRA_OK)
							{
								JOptionPane.showMessageDialog(null,
										new StringBuffer("Error - OCRA_ResultLineLength  ").append(Error).toString());
							}
				
							// GET THE RECOGNIZED CHARACTERS FROM THE LINE

							Error = dlltest.OCRA_ResultLineChars(SessionInt, i,
									Buffer);
							// Reads the NUL-terminated text that OCRA_ResultLineChars put in the
							// 512-byte buffer.
							LineChar = Buffer.getString(0);
							if (Error != OCRA_OK)
							{
								JOptionPane.showMessageDialog(null, new StringBuffer("Error - OCRA_ResultLineChars  ")
										.append(Error).toString());
							}

							
							// now get the confidences

							Error = dlltest.OCRA_ResultLineConfidences(
									SessionInt, i, confidencesarray);
							if (Error != OCRA_OK)
							{
								JOptionPane.showMessageDialog(
										null,
										new StringBuffer("Error - OCRA_ResultLineConfidences  ")
												.append(Error).toString());
							}
							
							Confidence = confidencesarray[0];

							// simple min procedure
							MinConf = 1;
							// The loop is bounded by both LineLen and the 512-slot array, so
							// every confidence of the line counts. MinConf starts at
							// 1, so an empty line shows 100%. For confidences 0.9 and 0.75 the
							// dialog shows 75.0%.
							for (int k = 0; k < LineLen && k < confidencesarray.length; k++)
							{
								if (confidencesarray[k] < MinConf)
								{
									MinConf = confidencesarray[k];
								}
							}

							// Display results ( status - char - confidence )
							
							// results are shown per line of the image
							JOptionPane.showMessageDialog(null,
									new StringBuffer("Codeline # ").append(i).append("\n")
											.append("Recognized data: ").append(LineChar).append("\n")
											.append("Min confidence: ").append(MinConf * 100).append("%").toString());
						}

					}
					else
					{
						JOptionPane.showMessageDialog(null, "No codelines recognized !");
					}
				}

				else
				{
					RecoClp.CloseClipboard();
					JOptionPane.showMessageDialog(null, "Image not loaded !");
				}
			}
		});
		addWindowListener(new WindowAdapter()
		{
			// windowClosing listeners run before EXIT_ON_CLOSE ends the process, so OCRA_Done
			// still releases the session.
			public void windowClosing(WindowEvent e)
			{
				// ONLY if the Window (JFrame) is closing then free resources with
				// OCRA_Done
				
				// Free resources - OCRA_Done !
				dlltest.OCRA_Done(SessionInt);
			}
		});

		contentPane.add(btnPastAndRecognize, BorderLayout.CENTER);// add the
																	// button
	}
}
