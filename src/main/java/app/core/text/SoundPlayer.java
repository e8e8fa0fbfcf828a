/*
 * Wraps one MIDI Player read from a resource. After construction, prepare realizes and prefetches
 * it and sets its volume, play starts a single pass, and close stops and frees it.
 */
package app.core.text;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.text.BitOps;

// One MMAPI Player for the sound /sound/<name>.mid, at the volume BitOps.soundGain
public final class SoundPlayer {
    public Player player;

    public SoundPlayer(String name) throws Exception {
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(name).append(".mid").toString());
        this.player = Manager.createPlayer(in, "audio/midi");
    }

    public boolean prepare() throws Exception {
        this.player.realize();
        this.player.prefetch();
        applyVolume();
        // Returns whether prefetch reached the PREFETCHED state, the state from which start plays
        // with the least delay.
        return this.player.getState() == Player.PREFETCHED;
    }

    public void applyVolume() {
        // MMAPI players need not offer volume control, so a player without one keeps its default
        // level.
        VolumeControl volume = (VolumeControl) this.player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(BitOps.soundGain);
        }
    }

    public void play() throws Exception {
        this.player.setLoopCount(1);
        this.player.start();
    }

    public void close() throws Exception {
        this.player.stop();
        this.player.close();
    }
}
