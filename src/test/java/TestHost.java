/*
 * Stands in for the applet host in tests, acting as both stub and context. The constructor reads
 * the first applet-desc element of web/PegOut.jnlp for the applet's width, height and param
 * name-value pairs, and uses the web folder as both document base and code base. init then wires a
 * new PegOut to this stub, sizes it and calls its init, so tests may change params or documentBase
 * beforehand. Status text, shown documents and sound plays go into concurrent collections, since
 * tests poll them while a started applet runs.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.applet.Applet;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The applet host's part for tests: the parameters of the shipped descriptor web/PegOut.jnlp, the
 * web folder as document base, and a record of the status lines, documents and sound plays.
 */
class TestHost implements AppletStub, AppletContext {
  /**
   * Relative to the working directory, so the tests must run from the project root.
   */
  static final File WEB = new File("web");

  final Map<String, String> params = new HashMap<>();
  URL documentBase;
  int width, height;
  final List<String> status = new CopyOnWriteArrayList<>();
  final List<String> documents = new CopyOnWriteArrayList<>();
  /**
   * Keyed by the sound file's name rather than by the parameter name.
   */
  final Map<String, Integer> plays = new ConcurrentHashMap<>();

  TestHost() throws Exception {
    Element desc = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(WEB, "PegOut.jnlp")).getElementsByTagName("applet-desc").item(0);
    width = Integer.parseInt(desc.getAttribute("width"));
    height = Integer.parseInt(desc.getAttribute("height"));
    NodeList list = desc.getElementsByTagName("param");
    for (int i = 0; i < list.getLength(); i++) {
      Element p = (Element) list.item(i);
      // If a param name repeats, the last value wins.
      params.put(p.getAttribute("name"), p.getAttribute("value"));
    }
    documentBase = WEB.getAbsoluteFile().toURI().toURL();
  }

  /** Creates the applet the way the host does, and calls its init. */
  PegOut init() {
    PegOut applet = new PegOut();
    applet.setStub(this);
    applet.setSize(width, height);
    applet.init();
    return applet;
  }

  /**
   * Looks up the file name the parameter holds, so two parameters naming the same file share one
   * count.
   */
  int plays(String param) { return plays.getOrDefault(params.get(param), 0); }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return documentBase; }
  public URL getCodeBase() { return documentBase; }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int w, int h) { }

  // AppletContext
  public AudioClip getAudioClip(URL url) {
    // Only the last path segment is kept, so files of the same name in different folders share a
    // count.
    String name = new File(url.getPath()).getName();
    return new AudioClip() {
      // merge starts a count at 1 and adds one for each later play.
      public void play() { plays.merge(name, 1, Integer::sum); }
      public void loop() { }
      public void stop() { }
    };
  }
  /**
   * The image loads asynchronously, so a missing file is not reported by this call.
   */
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return null; }
  public void showDocument(URL url) { documents.add(url.toString()); }
  /**
   * Stores the URL, a space, then the target, the string the end-of-game test waits for.
   */
  public void showDocument(URL url, String target) { documents.add(url + " " + target); }
  public void showStatus(String text) { status.add(text); }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
