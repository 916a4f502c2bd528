/*
 * Shows a borderless, full-screen black window owned by the applet's nearest enclosing Frame,
 * centres a 600x400 BackdropApplet panel in it, and runs the panel's run method on a separate
 * thread; the window is hidden when that method returns or when the applet stops.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;

public class FrontApplet_t extends Applet implements Runnable
{
	private Thread thread;
	private BackdropApplet panel;
	private Window frame;

	public void init()
	{
		panel = new BackdropApplet(this);
		panel.reshape(0, 0, 600, 400);
		frame = new Window(findFrame(this));
		int screenWidth = getToolkit().getScreenSize().width;
		int screenHeight = getToolkit().getScreenSize().height;
		frame.reshape(0, 0, screenWidth, screenHeight);
		frame.setBackground(new Color(0, 0, 0));
		frame.setLayout(null);
		frame.add("Center", panel);
		frame.show();
		panel.init();
		// The panel is re-centred after the window is shown and the panel is initialised; on a
		// 1024x768 screen its corner lands at (212, 184).
		panel.reshape((screenWidth - 600) / 2, (screenHeight - 400) / 2, 600, 400);
	}

	public void start()
	{
		frame.show();
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * The stopped thread can no longer hide the window, so it is hidden here; start shows it again.
	 */
	public void stop()
	{
		thread.stop();
		thread = null;
		frame.hide();
	}

	public void destroy()
	{
		frame.dispose();
	}

	public void run()
	{
		panel.run();
		frame.hide();
	}

	public void update(Graphics g)
	{
		paint(g);
	}

	public void paint(Graphics g)
	{
		g.setColor(Color.black);
		g.fillRect(0, 0, size().width, size().height);
	}

	private Frame findFrame(Applet a)
	{
		Component c = a.getParent();

		// The loop climbs parents until it finds a Frame; past the top, c is null and
		// c.getParent() throws, which is caught and yields null.
		while (!(c instanceof java.awt.Frame))
			try { c = c.getParent(); }
			catch (NullPointerException e) { System.out.println("No Frame"); return null; }

		return (Frame) c;
	}
}
