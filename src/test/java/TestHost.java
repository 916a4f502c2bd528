import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the applet host for the tests: serves files under a base folder (the repository root by
 * default, so data/ is found) and images put in by a test, takes parameters, and notes which
 * audio clips were asked for and played.
 */
public class TestHost extends Applet implements AppletStub, AppletContext {
    final Map<String, String> params = new HashMap<>();
    final Map<URL, Image> images = new HashMap<>();
    final List<URL> clipsAsked = new ArrayList<>();
    final List<URL> clipsPlayed = new ArrayList<>();
    private final URL base;
    Frame frame;

    TestHost() {
        this(new File("."));
    }

    TestHost(File folder) {
        try {
            base = folder.getCanonicalFile().toURI().toURL();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        setStub(this);
    }

    /** Puts the host in a window, so that it can create off-screen images as a shown applet can. */
    TestHost show(int width, int height) {
        frame = new Frame();
        frame.setLayout(null);
        frame.add(this);
        setBounds(0, 0, width, height);
        frame.setSize(width, height);
        frame.addNotify();
        return this;
    }

    void dispose() {
        if (frame != null)
            frame.dispose();
    }

    /** Waits until done holds or the time is up. */
    static void waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(20);
    }

    /** Whether some thread is in LoaderApplet.run, that is, the demo panel still runs. */
    static boolean panelRuns() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals("LoaderApplet") && e.getMethodName().equals("run"))
                    return true;
        return false;
    }

    URL url(String path) {
        try {
            return new URL(base, path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    public AudioClip getAudioClip(URL url) {
        clipsAsked.add(url);
        return new AudioClip() {
            public void play() { clipsPlayed.add(url); }
            public void loop() { clipsPlayed.add(url); }
            public void stop() { }
        };
    }

    public Image getImage(URL url) {
        Image image = images.get(url);
        return image != null ? image : Toolkit.getDefaultToolkit().createImage(url);
    }

    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
