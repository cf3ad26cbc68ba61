/*
 * Wraps one MMAPI Player for a bundled sound resource: the constructor realizes and prefetches it,
 * start, stop and playLooped drive it, and the listener callbacks switch playback off and on as
 * the audio device goes and comes back. Every failure is swallowed, so a sound that cannot load
 * simply stays silent.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
   private boolean ready;
   private String resourceName;
   private String mimeType;
   private Player player;
   private VolumeControl volumeControl;
   public boolean audioAvailable;

   public SoundPlayer(String res, String contentType) {
      this.resourceName = res;
      this.mimeType = contentType;
      InputStream is = this.getClass().getResourceAsStream(this.resourceName);

      try {
         this.player = Manager.createPlayer(is, this.mimeType);
         if (this.player != null) {
            this.player.realize();
            this.player.prefetch();
            // Plays once by default; playLooped sets a new count before each play.
            this.player.setLoopCount(1);
         }
      } catch (Exception e) {
      }

      if (this.player != null) {
         this.player.addPlayerListener(this);
      }

      try {
         // When no player was created, the call throws, leaving volumeControl null, so setVolume
         // returns 0.
         this.volumeControl = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
      } catch (Exception e) {
      }

      // Set even when creation failed; start still checks player for null.
      this.audioAvailable = true;
      this.ready = true;
   }

   public final int setVolume(int volume) {
      try {
         return this.volumeControl.setLevel(volume);
      } catch (Exception e) {
         return 0;
      }
   }

   public final void stop() {
      if (this.player != null && this.player.getState() == Player.STARTED) {
         try {
            // Rewinding before stopping makes the next start play from the beginning; if the
            // rewind fails, the player is still stopped.
            this.player.setMediaTime(0L);
            this.player.stop();
         } catch (Exception e) {
            try {
               this.player.stop();
            } catch (Exception e2) {
            }
         }

      }
   }

   public final void playLooped(int loops) {
      try {
         // Stopping first is needed because the loop count cannot be changed while the player is
         // started.
         this.stop();
         this.player.setLoopCount(loops);
         this.start();
      } catch (Exception e) {
      }

   }

   public final void start() {
      if (this.player != null && this.audioAvailable && this.ready) {
         try {
            if (this.player.getState() == Player.PREFETCHED || this.player.getState() == Player.REALIZED) {
               this.player.start();
            }
         } catch (MediaException e) {
         }

      }
   }

   public final void playerUpdate(Player player, String eventId, Object eventData) {
      if (eventId == DEVICE_UNAVAILABLE) {
         this.audioAvailable = false;
         this.ready = false;
      } else if (eventId == DEVICE_AVAILABLE) {
         this.audioAvailable = true;
         this.ready = true;
      }

   }
}
