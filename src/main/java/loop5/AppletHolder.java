/*
 * Holds a single Applet reference, which stays null until setApplet is called.
 */
package loop5;

import java.applet.Applet;

public class AppletHolder {
  private Applet applet;
 
  public AppletHolder() {}
   
  public Applet getApplet() {
    return (applet);
  }
  
  public void setApplet(Applet applet) {
    this.applet = applet;
  }

}
