package loop3;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Opens a data file relative to the applet's code base, or its document base when that fails.
 */
public class ResourceReader {
    private DataInputStream stream;

    public ResourceReader(Applet applet, String path) throws IOException {
        URL url;
        try {
            url = new URL(applet.getCodeBase(), path);
        } catch (MalformedURLException ex) {
            url = new URL(applet.getDocumentBase(), path);
        }
        stream = new DataInputStream(url.openStream());
    }

    public DataInputStream getDataStream() {
        return stream;
    }
}
