/*
 * Tests the score upload, login and invite flows against the score server that startServer runs on
 * the JAD's port. That server prints each password it would send by SMS, and each invite, on its
 * output, and the tests read these lines through serverOutput. An upload takes two rounds: the
 * phone number first, then the printed password, which brings back a uid and a ranking. The last
 * test starts no server, so each request fails and shows the connection error screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 13 and 14 against the stand-in score server, and the failures the network screen shows. */
@RunWith(InMidlet.class)
public class NetworkTest extends Phone {

   /**
    * From the title, index 1 of the main menu leads to the high score screen, 50.
    */
   static void highScore() {
      menu();
      key('6');
      command(MainMidlet.selectCommand);
      screen(50);
   }

   static void status(String title) {
      // The reply arrives after the command returns, so this polls up to 10 s (200 × 50 ms) for
      // the status title.
      for (int i = 0; i < 200 && !title.equals(game().statusTitle); i++) {
         sleep(50);
      }
      assertEquals(title, game().statusTitle);
   }

   static String post(String form) throws Exception {
      // The server serves every path from one context, so this post reaches the same form handler
      // the game uses.
      HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/score").openConnection();
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
         out.write(form.getBytes());
      }
      StringBuffer reply = new StringBuffer();
      try (InputStream in = connection.getInputStream()) {
         // Reads the reply byte by byte as chars, which is enough for the server's short ASCII
         // answers such as "1" or "1|1000".
         for (int read = in.read(); read != -1; read = in.read()) {
            reply.append((char) read);
         }
      }
      return reply.toString();
   }

   static String smsPassword() throws Exception {
      String sms = serverOutput.readLine();
      // Takes the text after the last space, for example "...your password is 4821" gives "4821".
      return sms.substring(sms.lastIndexOf(' ') + 1);
   }

   @Test
   public void uploadAsksPhoneThenPasswordThenShowsRanking() throws Exception {
      startServer();
      highScore();
      command(MainMidlet.uploadCommand);
      sleep(300);
      assertTrue(midlet.display.getCurrent() instanceof Form);
      midlet.phoneField.setString("5551234");
      command(midlet.loginCommand);
      // The phone number alone makes the server store and print a password.
      status("Successfully send");
      String password = smsPassword();
      screen(50);
      command(MainMidlet.uploadCommand);
      // requestType 2 marks the password round of the upload.
      assertEquals(2, game().requestType);
      midlet.passwordField.setString(password);
      command(midlet.loginCommand);
      status("Your Ranking:");
      assertEquals("1", game().statusDetail);
      // The first uid given out is 1000 (1000 plus no stored uids), and as the only account it
      // ranks 1.
      assertEquals("1000", game().account.uid);
      screen(50);
   }

   @Test
   public void inviteFromTheMenuPostsAndReturns() throws Exception {
      startServer();
      post("pn=5550000");
      // A password post answers "1|" followed by the uid, and substring(2) strips that prefix.
      String uid = post("pn=5550000&pw=" + smsPassword() + "&gid=1").substring(2);
      menu();
      // The invite is only accepted for a uid that the server already knows.
      game().account.uid = uid;
      // Two '4' presses from index 0 land two entries before the end, where the invite form opens.
      key('4');
      key('4');
      command(MainMidlet.selectCommand);
      midlet.friendPhoneField.setString("5559876");
      midlet.messageField.setString("Come and play");
      command(midlet.inviteCommand);
      status("Successfully invite");
      assertEquals("Invite to 5559876 from " + uid + ": Come and play", serverOutput.readLine());
      screen(12);
   }

   @Test
   public void refusedPhoneNumberClearsTheAccount() throws Exception {
      startServer();
      highScore();
      command(MainMidlet.uploadCommand);
      // The server accepts digits only, so "12ab" is refused and the game clears the stored phone
      // number and password.
      midlet.phoneField.setString("12ab");
      command(midlet.loginCommand);
      status("Invalid phone number");
      assertEquals("", game().account.phoneNumber);
      assertEquals("", game().account.password);
   }

   @Test
   public void serverDownGivesConnectionErrorAndCancelReturns() {
      // No server is started, so nothing listens on the port and both requests end in the
      // connection error screen, 33.
      highScore();
      command(MainMidlet.uploadCommand);
      midlet.phoneField.setString("5551234");
      command(midlet.loginCommand);
      status("Connection error.");
      screen(33);
      // Cancelling returns to the screen the request came from: 50 here, and 12 after the invite.
      command(MainMidlet.cancelExitCommand);
      screen(50);
      command(MainMidlet.backCommand);
      screen(12);
      for (int i = 0; i < 4; i++) {
         key('6');
      }
      command(MainMidlet.selectCommand);
      command(midlet.inviteCommand);
      status("Connection error.");
      screen(33);
      command(MainMidlet.cancelExitCommand);
      screen(12);
   }
}
