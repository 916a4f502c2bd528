package loop2;

import loop5.AppletHolder;

/**
 * Marks the parts of the demo; loader holds the applet whose code base the data files are read
 * from.
 */
public interface Renderable {
    AppletHolder loader = new AppletHolder();
}
