/*
 * Stand-in for the applet host (a browser's applet viewer in its day), which no current JDK has.
 * It makes the applet, gives it a code base (a folder), a document base (a page in that folder)
 * and its parameters, loads its images through the Toolkit and its audio clips through
 * Applet.newAudioClip, shows it in a Frame and calls init and start; closing the window calls
 * stop and destroy. The rest of the host (other applets, documents, streams, status) is empty.
 *
 * Usage: AppletHost appletClass width height codeBaseFolder [NAME=VALUE ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

public class AppletHost implements AppletStub, AppletContext {

	private final URL codeBase;
	private final Properties parameters = new Properties();

	private AppletHost(URL codeBase) { this.codeBase = codeBase; }

	public static void main(String[] args) throws Exception {
		final Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		Frame frame = open(applet, Integer.parseInt(args[1]), Integer.parseInt(args[2]), new File(args[3]), Arrays.copyOfRange(args, 4, args.length));
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
	}

	/**
	 * Gives the applet its stub and context, and shows it at width by height in a new Frame.
	 */
	public static Frame open(Applet applet, int width, int height, File codeBaseFolder, String... parameters) throws MalformedURLException {
		AppletHost host = new AppletHost(codeBaseFolder.getAbsoluteFile().toURI().toURL());
		for (String parameter : parameters) {
			int equals = parameter.indexOf('=');
			host.parameters.setProperty(parameter.substring(0, equals), parameter.substring(equals + 1));
		}
		applet.setStub(host);
		applet.setPreferredSize(new Dimension(width, height));
		Frame frame = new Frame(applet.getClass().getName());
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getCodeBase() { return codeBase; }
	public URL getDocumentBase() {
		try {
			return new URL(codeBase, "index.html");
		} catch (MalformedURLException e) {
			return codeBase;
		}
	}
	public String getParameter(String name) { return parameters.getProperty(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	public void showDocument(URL url) { }
	public void showDocument(URL url, String target) { }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
