package appmain;

/**
 * Central manager for sound channels.
 *
 * <p>{@link #init(GameCanvas)} is called once; sounds are queued with the
 * queue/play methods and started by calling {@link #process()}.</p>
 *
 * <p>The four channels are wired by index:</p>
 * <ul>
 *   <li>{@link #CH_SHOT} (0) &mdash; one-shot SFX, plays once.</li>
 *   <li>{@link #CH_BGM}  (1) &mdash; looping sound.</li>
 *   <li>{@link #CH_SE}   (2) &mdash; one-shot SFX, plays once.</li>
 *   <li>{@link #CH_VOICE} (3) &mdash; looping sound.</li>
 * </ul>
 */
class SoundManager {
    /** Channel slot for one-shot shot SFX. */
    public static final int CH_SHOT = 0;
    /** Channel slot for BGM. */
    public static final int CH_BGM = 1;
    /** Channel slot for short SFX. */
    public static final int CH_SE = 2;
    /** Channel slot for the second looping channel. */
    public static final int CH_VOICE = 3;

    static GameCanvas game;
    // sounds waiting to be started
    static SoundPlayer[] pendingSounds = new SoundPlayer[4];
    // sounds currently playing
    static SoundPlayer[] playingSounds = new SoundPlayer[4];

    // bit mask of enabled channel groups
    static int enabledMask;
    static boolean enabled;
    static int defaultVolume;
    static int sfxVolume;
    // mask bits each channel needs in enabledMask
    static int[] channelMasks = {
            0x03, 0x03, 0x01, 0x02
    };
    static int[] channelVolumes = new int[4];

    SoundManager() throws Exception {
    }

    /**
     * Copies defaultVolume and sfxVolume at call time, so those must be set first; later changes
     * apply only through resetVolumes.
     */
    static void init(GameCanvas canvas) {
        game = canvas;
        // default volume each playback
        channelVolumes[CH_SHOT] = defaultVolume;
        channelVolumes[CH_BGM] = defaultVolume;
        channelVolumes[CH_SE] = sfxVolume;
        channelVolumes[CH_VOICE] = defaultVolume;
        for (int i = 0; i < 4; ++i) {
            SoundManager.pendingSounds[i] = null;
            SoundManager.playingSounds[i] = null;
        }
    }

    // handles the channels in order and stops at the first one that is busy;
    // pending one-shot sounds are dropped afterwards
    static void process() throws Exception {
        // While disabled, one-shots are dropped, but looping requests stay pending and start once
        // sound is enabled again.
        if (!enabled) {
            pendingSounds[CH_SHOT] = null;
            pendingSounds[CH_SE] = null;
            return;
        }
        try {
            for (int i = 0; i < 4; i++) {
                if (!checkNext(i) && !checkCurrent(i)) {
                    continue;
                }
                break;
            }
            // A one-shot not started in this call is lost, for example when a lower channel ended
            // the loop first.
            pendingSounds[CH_SHOT] = null;
            pendingSounds[CH_SE] = null;
        } catch (Exception e) {
            throw new WrappedException(e, "devSoundManager:process");
        }
    }

    static void resetVolumes() {
        channelVolumes[CH_SHOT] = defaultVolume;
        channelVolumes[CH_BGM] = defaultVolume;
        channelVolumes[CH_SE] = sfxVolume;
        channelVolumes[CH_VOICE] = defaultVolume;
    }

    // queue a sound on the BGM channel
    static void queueBgm(SoundPlayer sound) {
        pendingSounds[CH_BGM] = sound;
    }

    // queue a sound on channel 3
    static void queueAmbient(SoundPlayer sound) {
        pendingSounds[CH_VOICE] = sound;
    }

    // queue a sound on the SHOT channel
    static void playShotSound(SoundPlayer sound) {
        System.out.println("playShotSound:" + sound.src);
        pendingSounds[CH_SHOT] = sound;
    }

    // queue a sound on the SE channel
    static void playSE(SoundPlayer sound) throws Exception {
        System.out.println("playSE:" + sound.src);
        pendingSounds[CH_SE] = sound;
    }

    // stop all playing sounds
    static void stopPlaying() {
        try {
            for (int i = 0; i < 4; ++i) {
                if (playingSounds[i] != null) {
                    playingSounds[i].stop();
                }
            }
        } catch (Exception e) {}
    }

    // starts the pending sound of a channel;
    // returns true if the channel took a new sound, false if nothing changed
    static boolean checkNext(int ch) throws Exception {
        try {
            switch (ch) {
                default:
                    return false;
            case CH_BGM:
            case CH_VOICE:
                // Requesting the sound already assigned leaves it running untouched.
                if (pendingSounds[ch] == playingSounds[ch]) {
                    return false;
                }
                // A request whose player has no source is ignored and the current loop kept.
                if (pendingSounds[ch] != null && !pendingSounds[ch].hasSource) {
                    pendingSounds[ch] = playingSounds[ch];
                    return false;
                }
                // stopPlaying stops every channel, so starting a loop also silences one-shots.
                stopPlaying();
                // The sound is recorded even when it cannot start now (volume 0 or masked), so
                // checkCurrent can start it later; a null request just stops the loop.
                playingSounds[ch] = pendingSounds[ch];
                if (pendingSounds[ch] != null && channelVolumes[ch] > 0 && (enabledMask & channelMasks[ch]) != 0) {
                    stopPlaying();
                    playingSounds[ch].play(channelVolumes[ch], true); // repeat true
                }
                break;
            case CH_SHOT:
            case CH_SE:
                if (pendingSounds[ch] == null) {
                    return false;
                }
                if (!pendingSounds[ch].hasSource) {
                    pendingSounds[ch] = null;
                    return false;
                }
                // Mask bits: 0x01 enables channel 2, 0x02 channel 3, and either bit channels 0 and
                // 1.
                if ((enabledMask & channelMasks[ch]) != 0 && channelVolumes[ch] > 0) {
                    stopPlaying();
                    playingSounds[ch] = pendingSounds[ch];
                    pendingSounds[ch] = null;
                    playingSounds[ch].play(channelVolumes[ch], false); // repeat false
                } else {
                    // discard queue
                    pendingSounds[ch] = null;
                    playingSounds[ch] = null;
                }
                // Returns true even when the sound was discarded, which still ends process's pass
                // over later channels.
                return true;
            }
            return true;
        } catch (Exception e) {
            throw new WrappedException(e, "checkNext");
        }
    }

    // keeps the current sound of a channel going;
    // returns false if nothing is playing or the channel is disabled
    static boolean checkCurrent(int ch) throws Exception {
        try {
            if (playingSounds[ch] == null) {
                return false;
            }
            switch (ch) {
                default:
                    return false;
            case CH_BGM:
            case CH_VOICE:
                break;
            case CH_SHOT:
            case CH_SE:
                // With the mask cleared, a one-shot falls through, and the check below returns
                // false without releasing it.
                if ((enabledMask & channelMasks[ch]) != 0) {
                    playingSounds[ch].resume();
                    if (playingSounds[ch].isPlaying()) {
                        return true;
                    }
                    // finished: release the player
                    playingSounds[ch].stop();
                    playingSounds[ch] = null;
                    return false;
                }
                break;
            }
            // A loop kept at volume zero plays nothing, so the channel counts as free.
            if ((enabledMask & channelMasks[ch]) == 0 || channelVolumes[ch] <= 0) {
                return false;
            }
            playingSounds[ch].resume();
            // A stopped loop restarts from the beginning, provided its volume is above zero.
            if (!playingSounds[ch].isPlaying() && channelVolumes[ch] > 0) {
                // restart a looping sound that has stopped
                stopPlaying();
                playingSounds[ch].play(channelVolumes[ch], true);
            }
            return true;
        } catch (Exception e) {
            throw new WrappedException(e, "checkCurrent");
        }
    }

}
