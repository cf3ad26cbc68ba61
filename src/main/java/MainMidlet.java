/*
 * Serves as the MIDlet entry point: it builds its soft-key commands, starts the splash screen on
 * the first start, and turns form and soft-key commands into GameScreen actions. SplashCanvas.run
 * creates gameScreen on the splash thread, so the methods that use it depend on that having
 * finished. showLogin and showInvite record a request type on gameScreen and show a form through
 * showForm. commandAction copies the entered text into gameScreen.account or the invite fields,
 * calls switchScreenDelayed(33) and shows the game screen again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet implements CommandListener {
   public TextField passwordField;
   public TextField phoneField;
   public Display display;
   public SplashCanvas splashScreen;
   public GameScreen gameScreen;
   /**
    * commandAction turns these static commands into soft-key codes passed to
    * gameScreen.keyPressed.
    */
   public static Command optionCommand;
   public Command loginCommand;
   public Command inviteCommand;
   public static Command selectCommand;
   public static Command backCommand;
   public static Command nextCommand;
   public static Command blankCommand;
   public static Command skipCommand;
   public Command cancelCommand;
   public static Command cancelExitCommand;
   public static Command resumeCommand;
   public static Command uploadCommand;
   /**
    * Guards startApp so that a resume after pauseApp does not start a second splash thread.
    */
   public boolean firstStart = true;
   public TextField messageField;
   public TextField friendPhoneField;
   public String inviteMessage;
   public String friendPhone;

   public MainMidlet() {
      // Type 5 is Command.SCREEN; the last argument is the priority, where a lower number ranks
      // higher.
      this.loginCommand = new Command("Login", 5, 1);
      this.cancelCommand = new Command("Cancel", 5, 1);
      blankCommand = new Command(" ", 5, 1);
      backCommand = new Command("Back", 5, 2);
      nextCommand = new Command("Next", 5, 2);
      skipCommand = new Command("Skip", 5, 1);
      optionCommand = new Command("Option", 5, 1);
      selectCommand = new Command("Select", 5, 1);
      cancelExitCommand = new Command("Cancel", 5, 2);
      resumeCommand = new Command("Resume", 5, 1);
      uploadCommand = new Command("Upload", 5, 1);
      this.inviteCommand = new Command("Invite", 5, 1);
      this.display = Display.getDisplay(this);
      this.splashScreen = new SplashCanvas(this);
   }

   public final void startApp() throws MIDletStateChangeException {
      if (this.firstStart) {
         this.firstStart = false;
         // The splash work runs on its own thread, so startApp returns while the game screen is
         // still being built.
         this.splashScreen.thread = new Thread(this.splashScreen);
         this.splashScreen.thread.start();
         this.display.setCurrent(this.splashScreen);
      }
   }

   public final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
      try {
         // If gameScreen or its timer was never created, the exception is swallowed so that
         // shutdown still completes.
         this.gameScreen.timer.cancel();
      } catch (Exception e) {
      }

      System.gc();
   }

   /**
    * Shows the login form for request type 1 (phone number) or 2 (password alone).
    */
   public final void showLogin(int requestType) {
      this.gameScreen.requestType = requestType;
      // Both fields are built on every call, even though only one is shown, so commandAction can
      // read either; the phone field starts with the stored number.
      this.phoneField = new TextField("Phone number", this.gameScreen.account.phoneNumber, 20, TextField.PHONENUMBER);
      this.passwordField = new TextField("Password", "", 20, TextField.PASSWORD);
      this.showForm("Login", requestType == 2 ? this.passwordField : this.phoneField, null, this.loginCommand);
   }

   /**
    * Shows the invite form: the friend's phone number and a message (request type 4).
    */
   public final void showInvite() {
      this.gameScreen.requestType = 4;
      this.friendPhoneField = new TextField("Friend's phone number", "", 20, TextField.PHONENUMBER);
      this.messageField = new TextField("Message", "", 100, TextField.ANY);
      this.showForm("Invite", this.friendPhoneField, this.messageField, this.inviteCommand);
   }

   /**
    * Builds a new Form on each call with one or two fields, the given confirm command and Cancel,
    * and routes all of them back to commandAction.
    */
   public final void showForm(String title, TextField first, TextField second, Command ok) {
      Form form = new Form(title);
      form.append(first);
      if (second != null) {
         form.append(second);
      }

      form.addCommand(ok);
      form.addCommand(this.cancelCommand);
      form.setCommandListener(this);
      this.display.setCurrent(form);
   }

   public final void commandAction(Command cmd, Displayable disp) {
      // Cancel drops whatever was typed and returns to the game, replaying the intro music once
      // when audio is available.
      if (cmd == this.cancelCommand) {
         this.display.setCurrent(this.gameScreen);
         if (GameScreen.introMusic.audioAvailable) {
            GameScreen.introMusic.playLooped(1);
         }
      } else if (cmd == this.loginCommand) {
         // The phone field feeds account.phoneNumber; the password field is read only for request
         // type 2, where it is the only one shown.
         this.gameScreen.account.phoneNumber = this.phoneField.getString();
         if (this.gameScreen.requestType == 2) {
            this.gameScreen.account.password = this.passwordField.getString();
         }

         // Login and invite both end the same way: switchScreenDelayed(33), then the game screen
         // is shown again.
         this.gameScreen.switchScreenDelayed(33);
         this.display.setCurrent(this.gameScreen);
      } else if (cmd == this.inviteCommand) {
         this.friendPhone = this.friendPhoneField.getString();
         this.inviteMessage = this.messageField.getString();
         this.gameScreen.switchScreenDelayed(33);
         this.display.setCurrent(this.gameScreen);
      } else if (cmd != backCommand && cmd != nextCommand && cmd != cancelExitCommand) {
         // right soft key
         if (cmd == skipCommand || cmd == selectCommand || cmd == optionCommand || cmd == resumeCommand || cmd == uploadCommand) {
            // Forwarding key code -6 makes these commands behave like a press of that key.
            this.gameScreen.keyPressed(-6);
         }
      } else {
         // left soft key
         this.gameScreen.keyPressed(-7);
      }

   }
}
