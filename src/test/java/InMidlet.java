import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test in a MainMidlet started anew by MicroEmulator's headless runner, with a JAD whose
 * url and url2 name a free local port. The test's class is loaded again through the MIDlet's class
 * loader, so that it calls the game's classes as the emulator loaded them; Phone holds the MIDlet.
 */
public class InMidlet extends BlockJUnit4ClassRunner {
   public InMidlet(Class<?> testClass) throws InitializationError {
      super(testClass);
   }

   protected Statement methodInvoker(final FrameworkMethod method, Object test) {
      return new Statement() {
         public void evaluate() throws Throwable {
            int port;
            // Port 0 has the system pick a free port. The socket is closed again so the score
            // server can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
               port = socket.getLocalPort();
            }
            File jad = new File("target/test.jad");
            try (FileWriter out = new FileWriter(jad)) {
               out.write("MIDlet-1: MagmaRun, , MainMidlet\nMIDlet-Name: MagmaRun\nMIDlet-Vendor: Lumen Games\n"
                     + "MIDlet-Version: 1.0.0\ngid: 1\nemail: support@lumengames.example\n"
                     + "url: http://localhost:" + port + "/score\nurl2: http://localhost:" + port + "/event\n");
            }
            Headless.main(new String[] {"--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
                  "--propertiesjad", jad.getPath(), "MainMidlet"});
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            ClassLoader loader = midlet.getClass().getClassLoader();
            // Phone as loaded by the MIDlet's loader is a different class from the runner's copy,
            // so its fields must be set by reflection.
            Class<?> phone = loader.loadClass("Phone");
            phone.getField("midlet").set(null, midlet);
            phone.getField("port").set(null, port);
            Class<?> inMidlet = loader.loadClass(getTestClass().getName());
            try {
               // The test class needs a public no-argument constructor.
               inMidlet.getMethod(method.getName()).invoke(inMidlet.newInstance());
            } catch (InvocationTargetException e) {
               // Unwrapping lets JUnit report the test's own assertion error.
               throw e.getCause();
            } finally {
               // This runs even when the test fails, so the server process is ended and the MIDlet
               // destroyed after every test.
               phone.getMethod("stop").invoke(null);
            }
         }
      };
   }
}
