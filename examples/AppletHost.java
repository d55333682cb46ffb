// Example host: does a browser's Java plug-in part for MelviVoJApplet, and no more. It gives the
// applet a code base and its UnitNo parameter, shows it in a window, calls init and start, and on
// closing stop and destroy.
//
//   java -cp target/classes examples/AppletHost.java [UnitNo] [http://host/]
//
// Without a URL the code base is a file: URL, so the applet connects to localhost.

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

import MelviVo.MelviVoJApplet;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub {

    final String         unit_no;
    final URL            code_base;
    final MelviVoJApplet applet = new MelviVoJApplet();
    final JFrame         frame  = new JFrame("MelviVo");

    public AppletHost(String unit_no, URL code_base) {
        this.unit_no   = unit_no;
        this.code_base = code_base;
    }

    public void Start() {
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(770, 260));
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
        applet.init();
        applet.start();
    }

    public void Close() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public static void main(String[] args) throws Exception {
        URL code_base = args.length > 1 ? new URL(args[1]) : new File(".").toURI().toURL();
        AppletHost host = new AppletHost(args.length > 0 ? args[0] : null, code_base);
        host.frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                host.Close();
                System.exit(0);
            }
        });
        host.Start();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return code_base;
    }

    @Override
    public URL getCodeBase() {
        return code_base;
    }

    @Override
    public String getParameter(String name) {
        return "UnitNo".equals(name) ? unit_no : null;
    }

    @Override
    public AppletContext getAppletContext() {
        return null;
    }

    @Override
    public void appletResize(int width, int height) {
    }
}
