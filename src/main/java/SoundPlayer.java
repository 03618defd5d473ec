/*
 * Plays one MIDI track at a time from a resource named after an AttackPatterns.trackNames entry.
 * playSound first tears down any previous Player through stopPlayer, then records the track and
 * whether it loops. playerUpdate clears the track when a one-shot ends and, across a device loss,
 * restarts a looping one. saveLoopState parks the looping track in queuedSound and stops playback.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements GameTables, PlayerListener {

    public SoundPlayer(Codec codec) {
        currentSound = -1;
    }

    final boolean isPlaying() {
        if (player == null || currentSound == -1) {
            return false;
        }
        // 400 is Player.STARTED, so a realized, prefetched or stopped player counts as not
        // playing.
        return player.getState() == 400;
    }

    final void playSound(int soundIndex, boolean loop) {
        stopPlayer();
        if (soundIndex == -1) {
            return;
        }
        try {
            if (isPlaying()) {
                return;
            }
            player = Manager.createPlayer(
                MenuCanvas.openResource(
                    Spore2.canvas.getClass(),
                    new StringBuffer("/")
                        .append(AttackPatterns.trackNames[soundIndex])
                        .append(".mid")
                        .toString()),
                "audio/midi");
            player.addPlayerListener(this);
            // A count of -1 loops without end; 1 plays the track once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            currentSound = soundIndex;
            looping = loop;
            VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            // VolumeControl levels run 0 to 100.
            vc.setLevel(70);
            // A successful start clears any track parked by saveLoopState.
            queuedSound = -1;
        } catch (Exception ex) {
            System.out.println(new StringBuffer("playSound error: ").append(ex).toString());
        }
    }

    public final void playerUpdate(Player p, String event, Object data) {
        if (event == "endOfMedia") {
            if (!looping) {
                currentSound = -1;
            }
        } else if (event == "deviceAvailable") {
            if (resumeSound != -1) {
                playSound(resumeSound, true);
            }
        } else if (event == "deviceUnavailable") {
            // Only a looping track is remembered; deviceAvailable restarts it, looping, through
            // playSound.
            if (looping) {
                resumeSound = currentSound;
            }
        }
    }

    final void stopPlayer() {
        try {
            if (player != null) {
                player.stop();
                player.removePlayerListener(this);
                player.deallocate();
                player.close();
                Thread.sleep(20L);
            }
        } catch (Exception ignored) {
        }
        player = null;
        currentSound = -1;
        resumeSound = -1;
        looping = false;
    }

    final void saveLoopState() {
        // The guard keeps the first saved track: stopPlayer sets looping false, so a second call
        // would otherwise overwrite queuedSound with -1.
        if (queuedSound == -1) {
            queuedSound = looping ? currentSound : -1;
            stopPlayer();
        }
    }

    int currentSound;
    int queuedSound;
    private Player player;
    private boolean looping;
    private int resumeSound;
}
