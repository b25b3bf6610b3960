/*
 * Holds the game canvas's shared static machinery: text pages kept as arrays of glyph codes and
 * built from shared fragments, conversion between strings and those codes, a single-record save
 * slot in RMS, one MMAPI Player for music and sounds with priority and suspend/resume handling,
 * and key input folded into per-action bitmasks. Canvas key events update the held and tapped
 * masks. A resume key reopens the player and replays any music track queued while suspended.
 * Nearly all state is static, so every method works on the one instance set up by the constructor,
 * which also reads volume and timing settings from a bundled resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {

    private static int[] groupStarts = { 0, 6, 15, 19, 22, 40, 43, 56, 65 };

    private static int[] frameIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41, 45, 46, 50, 51, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 65 };

    private static int[] keyMap;

    private static int[] keyIndexTable;

    private static boolean flagT;
    private static boolean flagU;

    private static String titleText;
    private static String messageText;

    /**
     * Glyph alphabet: a character's position in this array is its glyph code, used by both
     * encodeText and getPageText.
     */
    private static char[] charBuffer;
    private static byte optionValue;
    private static byte[] dataBuffer;
    private static byte[] dataBufferC;
    private static short[] codeBuffer;
    private static short[] choiceRecords;
    private static byte[] dataBufferF;
    private static Sprite currentSprite;
    private static byte[][][] imageData;
    private static int[][] introState;
    /**
     * Not read by any method here.
     */
    private static short[][] layoutTables;
    private static Sprite[] sprites;
    /**
     * Per-slot page layouts whose 0xFFFF entries reference textFragments; expandedTexts holds the
     * same slots once those references are resolved.
     */
    private static short[][] rawTexts;
    private static short[][] expandedTexts;
    private static short[] animFrames2;
    private static short[][] textFragments;

    /**
     * Pages already held in full form; getPage returns these directly and builds from rawTexts
     * only when an entry is null.
     */
    private static short[][] frameData;
    private static int[] indexListJ;
    private static int[] listK;

    private static boolean flagV;

    private static boolean storageDisabled = false;

    private static byte phase = 0;

    /**
     * Priority of each sound, indexed by the low nine bits of a track id; playTrack compares the
     * playing and the requested entries.
     */
    private static int[] durationTable;

    /**
     * Volume levels read from the settings resource: volumeHigh is applied to tracks of format
     * group 0, fuelReserve to group 1.
     */
    private static byte volumeHigh;
    private static byte fuelReserve;

    private static boolean flagX;
    private static boolean dirty2;
    private static boolean flagZ;

    /**
     * Set while the player is released; while it is set playTrack only queues music and
     * selectTrack refuses with -1.
     */
    private static boolean suspended;
    /**
     * Raised while keyPressed reopens the player on resume; waitWhileBusy spins on it so
     * selectTrack and releasePlayer never interleave with that work.
     */
    private static boolean busy;
    private static boolean busy2;
    private static int currentId;
    private static Player musicPlayer;
    private static InputStream musicStream;
    private static int musicVolume;
    private static boolean continuable;
    /**
     * Remaining loop count kept for reopening a track on resume; a negative value means endless
     * looping.
     */
    private static int counterB;
    private static String[] menuLabels;
    /**
     * Music track requested while suspended, replayed with the loop count in counterD on resume;
     * -1 means none pending.
     */
    private static int lastMusicId;
    private static int counterD;

    /**
     * Bitmask of actions whose keys are held, one bit per actionTable row.
     */
    private static long currentKeys;
    private static long elapsedA;
    private static long elapsedB;
    private static int counterE;
    private static long[] keyTimestamps;
    private static long elapsedC;
    private static long prevHeld;
    private static long lastInputTime;
    /**
     * Last eight digits typed through action keys 0 to 9, kept below codeModulus (10^8) and
     * compared against two fixed codes.
     */
    private static int codeAccum;
    private static int codeModulus;
    private static boolean cheatEnabled;

    /**
     * One row per action; each row lists the key codes mapped to that action, and row i sets bit
     * 1L << i in every key mask.
     */
    private static final int[][] actionTable;

    private static int cheatState;

    private static Game instance;

    private static Display display;

    public static Random random;

    private static long frameStart;

    private static long lastFrameStart;

    /**
     * Bit flags; while bit value 2 is set keyPressed only responds to the resume action, and 4 is
     * set by the constructor.
     */
    private static int dirtyFlags;

    public static short autoPauseMillis;

    private static acecombat midlet;

    public static int screenId;
    public static int dialogH;
    public static int cursorX;
    public static int cursorY;
    public static int frameTick;

    private static boolean flagJ;

    /**
     * Resolves page pageIndex: frameData wins if present; otherwise the raw layout from the cache
     * slot is expanded once and stored in expandedTexts. Example: layout {5, 0xFFFF, 2, 7} with
     * fragment 2 of length 3 gives length 4 - 2 + 3 = 5 and merged {5, f0, f1, f2, 7}.
     */
    private static short[] getPage(int pageIndex) {
        if (frameData[pageIndex] == null) {
            int localIndex = indexOfCacheSlot(pageIndex);
            if (expandedTexts[localIndex] == null) {
                short[][] entries = expandedTexts;
                short[] layout;
                int length = (layout = rawTexts[localIndex]).length;
                // 0xFFFF followed by an index marks a reference to a shared fragment
                for (int i = 0; i < layout.length; i++) {
                    if ((layout[i] & 0xffff) == 65535) {
                        length -= 2;
                        i++;
                        short fragment = layout[i];
                        if (textFragments[fragment] == null) {
                            textFragments[fragment] = getLabelData(fragment);
                        }
                        length += textFragments[fragment].length;
                    }
                }
                int i = 0;
                short[] merged = new short[length];
                // Second pass copies plain codes and splices in fragment contents, skipping the
                // index entry after each marker.
                for (int i2 = 0; i2 < layout.length; i2++) {
                    if ((layout[i2] & 0xffff) == 65535) {
                        i2++;
                        for (int i4 = 0; i4 < textFragments[layout[i2]].length;) {
                            merged[i++] = textFragments[layout[i2]][i4];
                            i4++;
                        }
                    } else {
                        merged[i++] = layout[i2];
                    }
                }
                entries[localIndex] = merged;
                // After merging, the slot that findCacheSlot gives for this page's animFrames2
                // entry is handed to evictCacheSlot.
                evictCacheSlot(findCacheSlot(animFrames2[localIndex], false));
            }
            return expandedTexts[localIndex];
        }
        return frameData[pageIndex];
    }

    /**
     * Maps each character to its index in charBuffer; a newline becomes -2 and the pairs "_W" and
     * "_Y" become -4 followed by 1 or 0. The array always has the string's length, so "A_W" gives
     * {a, -4, 1}. Returns null at the first character missing from charBuffer.
     */
    public static short[] encodeText(String text) {
        int length = text.length();
        char[] chars = text.toCharArray();
        short[] codes = new short[length];

        for (int i1 = 0; i1 < length; i1++) {
            char c1;
            if ((c1 = chars[i1]) == '\n') {
                codes[i1] = -2;
            } else if (i1 < length - 1 && c1 == '_' && chars[i1 + 1] == 'W') {
                codes[i1] = -4;
                codes[i1 + 1] = 1;
                i1++;
            } else if (i1 < length - 1 && c1 == '_' && chars[i1 + 1] == 'Y') {
                codes[i1] = -4;
                codes[i1 + 1] = 0;
                i1++;
            } else {
                int i2;
                for (i2 = 0; i2 < charBuffer.length; i2++) {
                    if (c1 == charBuffer[i2]) {
                        codes[i1] = (short) i2;
                        break;
                    }
                }

                if (i2 == charBuffer.length) {
                    return null;
                }
            }
        }

        return codes;
    }

    /**
     * A wrapped layout holds four header entries and then two entries per item, so a length of 10
     * gives (10 - 4) / 2 = 3 items.
     */
    private static int countEntries(int pageIndex, int width) {
        return (getWrappedLayout(pageIndex, width).length - 4) / 2;
    }

    /**
     * Inverse of encodeText: masking with 0xFFFF turns -2 into 0xFFFE (newline) and -4 into
     * 0xFFFC, whose following entry chooses 'W' for 1 and 'Y' otherwise. A null page gives an
     * empty string.
     */
    private static String getPageText(int pageIndex) {
        short[] codes;
        if ((codes = getPage(pageIndex)) == null) {
            return "";
        }
        int length = codes.length;
        StringBuffer buffer = new StringBuffer();
        int i = 0;

        while (true) {
            if (i >= length) {
                return buffer.toString();
            }

            int code;
            if ((code = codes[i] & '\uffff') == '\ufffe') {
                buffer.append('\n');
            } else if (code == '\ufffc') {
                buffer.append('_');
                if ((codes[i + 1] & '\uffff') == 1) {
                    buffer.append('W');
                } else {
                    buffer.append('Y');
                }

                // Skips the selector entry that follows the -4 marker, so the pair is consumed as
                // one.
                ++i;
            } else {
                buffer.append(charBuffer[code]);
            }

            ++i;
        }
    }

    private static int lookupIndex(String name) {
        return measureSequence(encodeText(name));
    }

    private static int getPageChecksum(int pageIndex) {
        return measureSequence(getPage(pageIndex));
    }

    private static int mapIndex(int index) {
        return listK[indexListJ[index]];
    }

    /**
     * Opens the named store, making it if it is not listed; all exceptions are swallowed, so the
     * result can be null. A newly created store (next record id 1) gets one empty record, so
     * record id 1 always exists for getRecord and setRecord.
     */
    private static RecordStore openStore(String name) {
        RecordStore store = null;
        String[] names = null;

        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {
        }

        if (names != null) {
            int i;
            try {
                for (i = 0; i < names.length; ++i) {
                    if (names[i].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }

                if (i == names.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception e) {
            }
        }

        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {
            }
        }

        try {
            if (store.getNextRecordID() == 1) {
                RecordStore target = store;

                try {
                    int lastRecord = 0;

                    // With lastRecord at 0 this loop adds exactly one record.
                    for (int n = 0; n <= lastRecord; ++n) {
                        target.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        return store;
    }

    /**
     * Returns the bytes of record 1 as a stream, or null when storage is disabled or any step
     * fails.
     */
    private static ByteArrayInputStream readSaveStream() {
        ByteArrayInputStream stream = null;
        if (storageDisabled) {
            return null;
        } else {
            RecordStore store = openStore("ProjectNameRMS");

            try {
                byte[] record;
                if ((record = store.getRecord(1)) != null) {
                    stream = new ByteArrayInputStream(record);
                }

                store.closeRecordStore();
            } catch (Exception e) {
            }

            return stream;
        }
    }

    /**
     * Replaces record 1 with the stream's bytes. Any failure sets storageDisabled for good, so
     * later reads and writes return at once, and phase becomes 1; success leaves phase at 0.
     */
    private static boolean writeSaveData(ByteArrayOutputStream stream) {
        if (storageDisabled) {
            return false;
        } else {
            boolean saved = false;
            Object o1 = null;
            Object o2 = null;

            try {
                byte[] buf = stream.toByteArray();

                RecordStore store;
                (store = openStore("ProjectNameRMS")).setRecord(1, buf, 0, buf.length);
                store.closeRecordStore();
                saved = true;
            } catch (Exception e) {
            }

            storageDisabled |= !saved;
            phase = saved ? (byte) 0 : 1;
            return saved;
        }
    }

    /**
     * Forgets the current track (id and volume group become -1) and closes the player, so the next
     * request must open a new one.
     */
    private static void stopAndReset() {
        currentId = -1;
        musicVolume = -1;
        closePlayer();
        continuable = false;
    }

    private static void closePlayer() {
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Applies the level for the track's volume group before starting; the player starts even when
     * no VolumeControl is offered.
     */
    private static void startPlayer() {
        try {
            VolumeControl control;
            if ((control = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl")) != null) {
                if (musicVolume == 0) {
                    control.setLevel(volumeHigh);
                } else {
                    control.setLevel(fuelReserve);
                }
            }

            musicPlayer.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Track id layout: bits 0-8 pick resource "a" plus that number, bits 13-14 pick the volume
     * group and the content type from menuLabels, and bit 15 marks music. Example: 8208 (0x2010)
     * opens "a16" with group 1. The player is prefetched, not started.
     */
    private static void openTrack() {
        try {
            musicStream = openResource(new StringBuffer().append("a").append(currentId & 511).toString());
            musicVolume = currentId >> 13 & 3;
            (musicPlayer = Manager.createPlayer(musicStream, menuLabels[musicVolume])).prefetch();
        } catch (Throwable e) {
        }

    }

    private static void stopPlayer() {
        try {
            musicPlayer.stop();
        } catch (Throwable e) {
        }

        counterB = 0;
        lastMusicId = -1;
    }

    /**
     * Makes trackId the loaded track, returning -1 while suspended and 0 otherwise; reopening is
     * skipped when it is already current. busy2 stays raised for the whole call.
     */
    private static int selectTrack(int trackId) {
        busy2 = true;
        waitWhileBusy();
        if (suspended) {
            busy2 = false;
            return -1;
        } else {
            if (currentId == trackId) {
                busy2 = false;
                return 0;
            } else {
                if (currentId > 0) {
                    stopAndReset();
                }

                currentId = trackId;
                openTrack();
                busy2 = false;
                return 0;
            }
        }
    }

    /**
     * Plays trackId with loop count format. While suspended, music requests (bit 15) are queued
     * for resume and others are dropped; groups 2 and 3 are ignored. Music needs flagX and other
     * sounds need dirty2. Non-music never interrupts an open player, and a started track yields
     * only when its durationTable entry is below the new one's.
     */
    public static void playTrack(int trackId, int format) {
        if (suspended) {
            if ((trackId & '\u8000') != 0) {
                lastMusicId = trackId;
                counterD = format;
            }

        } else if ((trackId >> 13 & 3) >= 2) {
        } else {
            // 400 is Player.STARTED; an open player that has stopped without looping left is
            // discarded first.
            if (musicPlayer != null && musicPlayer.getState() != 400 && counterB == 0) {
                stopAndReset();
            }

            boolean isMusic;
            if ((isMusic = (trackId & '\u8000') != 0) && !flagX || !isMusic && !dirty2) {
                return;
            }

            if (musicPlayer != null) {
                if (!isMusic) {
                    return;
                }

                if (musicPlayer.getState() == 400) {
                    int playingId = currentId;
                    if ((durationTable[playingId & 511] >= durationTable[trackId & 511] ? 1 : 0) != 0) {
                        return;
                    }
                }

                if (currentId != trackId) {
                    stopAndReset();
                }
            }

            continuable = isMusic;
            if (currentId != trackId) {
                selectTrack(trackId);
            }

            try {
                // Rewinding and restarting means a repeat request for the current track restarts
                // it rather than being ignored.
                musicPlayer.setLoopCount(format);
                // A negative (endless) loop count is remembered in counterB so resume can restore
                // it.
                if (format < 0) {
                    counterB = format;
                }
            } catch (Throwable e) {
            }

            try {
                musicPlayer.setMediaTime(0L);
            } catch (Throwable e) {
            }

            startPlayer();
        }
    }

    private static void waitWhileBusy() {
        while (busy) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignore) {
            }
        }

    }

    /**
     * Clears any queued music and, unless suspended, closes the player and requests garbage
     * collection to free its memory.
     */
    private static void releasePlayer() {
        lastMusicId = -1;
        waitWhileBusy();
        if (!suspended) {
            if (musicPlayer != null) {
                stopAndReset();
            }

            continuable = false;
            System.gc();
        }
    }

    /**
     * Stops the player only when trackId is the loaded track and it is running; otherwise just
     * clears the stored loop count.
     */
    private static void stopIfCurrent(int trackId) {
        if (currentId == trackId) {
            if (musicPlayer != null && musicPlayer.getState() == 400) {
                stopPlayer();
            } else {
                counterB = 0;
            }
        }
    }

    private static void resetLoops() {
        if (!suspended) {
            if (currentId >= 0) {
                if (musicPlayer != null && musicPlayer.getState() == 400) {
                    stopPlayer();
                } else {
                    counterB = 0;
                }
            }

            continuable = false;
        }
    }

    /**
     * True only while the player is started. A non-negative id must match the current track, -1
     * matches any track, -3 matches only music, and every other negative id returns true.
     */
    private static boolean isTrackActive(int trackId) {
        if (musicPlayer != null && musicPlayer.getState() == 400) {
            if (trackId >= 0) {
                if (trackId == currentId) {
                    return true;
                }
            } else {
                if (trackId == -1) {
                    return true;
                }
                if (trackId != -3) {
                    return true;
                }
                if ((currentId & '\u8000') != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void vibrate() {
        if (flagZ) {
            try {
                display.vibrate(500);
            } catch (Throwable e) {
            }
        }

    }

    /**
     * Sets the music (flagX) and sound (dirty2) permissions, stopping the current track first when
     * asked.
     */
    private static void setPlayFlagsAndReset(boolean trackValue, boolean trackValue2, boolean trackValue3) {
        if (trackValue3) {
            resetLoops();
        }

        flagX = trackValue;
        dirty2 = trackValue2;
    }

    private static void setPlayFlags(boolean trackValue, boolean trackValue2) {
        setPlayFlagsAndReset(trackValue, trackValue2, true);
    }

    /**
     * Disabling also calls vibrate(0) so a running vibration ends at once.
     */
    private static void setVibrate(boolean enabled) {
        flagZ = enabled;
        if (!enabled) {
            display.vibrate(0);
        }

    }

    /**
     * ORs bit i for each actionTable row that contains keyCode, so a key listed in two rows yields
     * two bits; an unmapped key yields 0.
     */
    private static long getKeyMask(int keyCode) {
        long mask = 0L;
        for (int i2 = 0; i2 < actionTable.length; i2++) {
            for (int i3 = 0; i3 < actionTable[i2].length; i3++) {
                if (actionTable[i2][i3] == keyCode) {
                    mask |= 1L << i2;
                }
            }
        }
        return mask;
    }

    private static void releaseKey(int keyCode) {
        long mask;
        if ((mask = getKeyMask(keyCode)) == 0L) {
        } else {
            currentKeys &= ~mask;
            // elapsedC collects actions released since resetInputState last cleared it.
            elapsedC |= mask;
        }
    }

    /**
     * Unmapped keys and key code 0 are ignored. In the state flagged by dirtyFlags bit 2 only the
     * action with mask 32 is handled, as resume; otherwise the key is added to the held and
     * pressed masks.
     */
    public final void keyPressed(int keyCode) {
        currentKeys = 0L;
        elapsedB = 0L;

        long mask;
        if (keyCode != 0 && (mask = getKeyMask(keyCode)) != 0L) {
            if ((dirtyFlags & 2) == 2) {
                if ((mask & 32L) != 0L) {
                    if ((dirtyFlags & 2) == 2) {
                        resetInputState();
                        System.gc();
                        // Resume: the track that was playing at suspension is reopened with one
                        // loop fewer, an endless count is restored as -1, and a queued music track
                        // is then replayed. busy is raised around the reopen.
                        if (suspended) {
                            busy = true;
                            suspended = false;
                            if (counterB != 0) {
                                --counterB;
                                openTrack();
                                if (counterB < 0) {
                                    counterB = -1;

                                    try {
                                        musicPlayer.setLoopCount(counterB);
                                    } catch (Throwable e) {
                                    }
                                }

                                startPlayer();
                            }

                            busy = false;
                            if (lastMusicId >= 0) {
                                playTrack(lastMusicId, counterD);
                                lastMusicId = -1;
                            }
                        }

                        System.gc();
                        flagJ = true;
                        // Screen-specific cleanup: 90 clears PlayerEntity.reloadState and stops
                        // track 8208, 115 and 116 reopen menus, and 50 or 56 stop tracks 32776 and
                        // 32777.
                        if (90 == screenId && PlayerEntity.reloadState != 0) {
                            PlayerEntity.reloadState = 0;
                            stopIfCurrent(8208);
                        }

                        if (115 == screenId) {
                            openMenu(9);
                        }

                        if (116 == screenId) {
                            setState(50);
                            openMenu(18);
                        }

                        resetInputState();
                        if (50 == screenId || 56 == screenId) {
                            stopIfCurrent(32776);
                            stopIfCurrent(32777);
                        }

                        dirtyFlags = 1;
                        // The final value 5 drops bit 2, so later presses go through normal input
                        // handling.
                        dirtyFlags = 5;
                        // Restarts frame timing so the time spent in the bit-2 state is not
                        // counted as one long frame.
                        updateFrameTime();
                    }

                }
            } else {
                // Masks 1 to 512 are actions 0 to 9, used as digits. Each press shifts a digit in
                // and keeps the last eight, so actions 3 then 7 give 37. A match with either fixed
                // code sets a bit of cheatState and clears the accumulator.
                if (cheatEnabled && mask >= 1L && mask <= 512L) {
                    codeAccum *= 10;
                    codeAccum += keyIndex(mask) - keyIndex(1L);
                    switch (codeAccum = codeAccum % codeModulus) {
                        case 61363848:
                            cheatState |= 2;
                            codeAccum = 0;
                            break;
                        case 84836316:
                            cheatState |= 1;
                            codeAccum = 0;
                            break;
                    }
                }

                currentKeys |= mask;
                elapsedA |= mask;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        currentKeys = 0L;
        elapsedB = 0L;
        releaseKey(keyCode);
    }

    /**
     * Sizes keyTimestamps to the action count and builds codeModulus = 10^8, using codeAccum as
     * the loop counter before zeroing it.
     */
    private static void initKeys() {
        keyTimestamps = new long[counterE = actionTable.length];
        codeModulus = 1;
        cheatState = 0;
        for (codeAccum = 0; codeAccum < 8; ++codeAccum) {
            codeModulus *= 10;
        }

        codeAccum = 0;
    }

    private static void resetInputState() {
        elapsedA = 0L;
        elapsedB = 0L;
        elapsedC = 0L;
        currentKeys = 0L;
        prevHeld = 0L;
        // Restarts the idle timer along with clearing every key mask.
        lastInputTime = System.currentTimeMillis();
    }

    /**
     * Returns the action whose single bit equals mask, or Integer.MIN_VALUE when mask has no bit
     * or several bits.
     */
    private static int keyIndex(long mask) {
        for (int i = 0; i < actionTable.length; ++i) {
            if (1L << i == mask) {
                return i;
            }
        }

        return Integer.MIN_VALUE;
    }

    public static boolean isTapped(long mask) {
        if ((elapsedB & mask) != 0L) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isHeld(long mask) {
        if ((currentKeys & mask) != 0L) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isPrevHeld(long mask) {
        if ((prevHeld & mask) != 0L) {
            return true;
        } else {
            return false;
        }
    }

    protected Game() {
    }

    /**
     * Reads settings from resource "c.p": two bytes for the volume levels, one skipped byte and a
     * short for autoPauseMillis. A zero keeps the default, and any read failure leaves the
     * defaults, with autoPauseMillis at -1.
     */
    public Game(acecombat midlet, Display display) {
        this.midlet = midlet;
        instance = this;
        this.display = display;
        autoPauseMillis = -1;

        try {
            DataInputStream dis;
            byte savedSetting;
            if ((savedSetting = (dis = openResource("c.p")).readByte()) != 0) {
                volumeHigh = savedSetting;
            }

            if ((savedSetting = dis.readByte()) != 0) {
                fuelReserve = savedSetting;
            }

            dis.readByte();
            short savedVibrate;
            if ((savedVibrate = dis.readShort()) != 0) {
                autoPauseMillis = savedVibrate;
            }

            dis.close();
        } catch (Throwable e) {
        }

        random = new Random();
        this.setFullScreenMode(true);
        initKeys();
        updateFrameTime();
        dirtyFlags |= 4;
    }

    /**
     * Returns milliseconds since the previous call and starts a new frame; the first call measures
     * from time 0.
     */
    private static long updateFrameTime() {
        long elapsed;
        elapsed = (frameStart = System.currentTimeMillis()) - lastFrameStart;
        lastFrameStart = frameStart;
        return elapsed;
    }

    /**
     * Runs shutdown before notifying the MIDlet, and an exception from either step is swallowed.
     */
    private static void exitGame() {
        try {
            shutdown();
            ((MIDlet) midlet).notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /**
     * Prefixes "/" so the name is resolved from the root of the archive that holds the acecombat
     * class; a missing resource throws IOException rather than returning null.
     */
    private static DataInputStream openResource(String name) throws IOException, ClassNotFoundException {
        String path = new StringBuffer().append("/").append(name).toString();
        InputStream stream;
        if ((stream = Class.forName("acecombat").getResourceAsStream(path)) == null) {
            throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
        } else {
            return new DataInputStream(stream);
        }
    }
}
