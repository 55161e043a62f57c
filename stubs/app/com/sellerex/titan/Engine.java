/*
 * Stand-in for the game engine's native side (outside code, not rebuilt here). The calls that the
 * app's native bridge makes land here: submit takes the replay JSON, checks that the run holds
 * its installed rules (rules.json) and that the seat is one of the replay's two players, and then
 * plays the replay's ticks while the engine is not paused, ten times faster than the game's 20 a
 * second; each frame the activity presents is counted and, when audio was asked for, silent 48 kHz
 * stereo PCM for the time played since submit is written to the given descriptor. Once endTick is
 * reached the engine has finished and result gives the tick it ended on and the number of
 * commands in the replay; frames (showing the end) and sound go on until the activity goes.
 * Nothing of the game itself is simulated.
 */
package com.sellerex.titan;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Engine {
    /** Time between two presented frames. */
    public static final long TICK_MS = 50;
    /** Engine time of one replay tick. */
    private static final long REPLAY_TICK_MS = 5;
    private static int endTick, frames;
    private static JSONArray timeline;
    private static long playedMs, resumedAt, firstFrameMs;
    private static boolean submitted, paused;
    private static String failure;
    private static OutputStream audio;
    private static long audioMs;

    private Engine() {}

    /** Sources look like "hi:lo=id,id;hi:lo=id"; anything else is refused. */
    public static synchronized boolean setAbilitySources(String sources) {
        return sources.matches("[0-9]+:[0-9]+=[0-9]+(,[0-9]+)*(;[0-9]+:[0-9]+=[0-9]+(,[0-9]+)*)*");
    }

    public static synchronized boolean submit(byte[] command, String files, long high, long low) {
        try {
            JSONObject replay = new JSONObject(new String(command, StandardCharsets.UTF_8));
            JSONObject battle = replay.getJSONObject("battle");
            boolean seat = false;
            for (int index = 0; index < 2; index++) {
                JSONObject avatar = battle.getJSONObject("avatar" + index);
                seat |= avatar.getLong("accountID.hi") == high && avatar.getLong("accountID.lo") == low;
            }
            if (!seat) return false;
            endTick = replay.getInt("endTick");
            timeline = replay.getJSONArray("cmd");
            failure = new File(files, "rules.json").isFile() ? null : "rules not installed in " + files;
            submitted = true;
            paused = false;
            playedMs = 0;
            frames = 0;
            resumedAt = SystemClock.uptimeMillis();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized void pause(boolean value) {
        if (!submitted || value == paused) return;
        long now = SystemClock.uptimeMillis();
        if (value) playedMs += now - resumedAt; else resumedAt = now;
        paused = value;
    }

    private static long played() {
        if (!submitted) return 0;
        return playedMs + (paused ? 0 : SystemClock.uptimeMillis() - resumedAt);
    }

    private static int tick() {
        return (int) Math.min(endTick, played() / REPLAY_TICK_MS);
    }

    /** Presents one frame while the engine runs; false when there is nothing to show. */
    static synchronized boolean present() {
        if (!submitted || paused || failure != null) return false;
        if (frames++ == 0) firstFrameMs = played();
        if (audio != null) {
            try {
                long played = played();
                audio.write(new byte[(int) (played - audioMs) * 48 * 4]);
                audioMs = played;
            } catch (Exception e) {
                audio = null;
            }
        }
        return true;
    }

    static synchronized float progress() {
        return endTick <= 0 ? 0 : tick() / (float) endTick;
    }

    public static synchronized String failure() { return failure; }

    public static synchronized long firstFrameElapsed() { return firstFrameMs; }

    public static synchronized boolean hasFinished() { return submitted && tick() >= endTick; }

    /** The stand-in has no in-game exit button. */
    public static boolean shouldExit() { return false; }

    public static synchronized String result() {
        if (!hasFinished() || failure != null) return null;
        return "{\"tick\":" + endTick + ",\"commands\":" + timeline.length() + "}";
    }

    public static synchronized int presentedFrames() { return frames; }

    /** Writes the engine's sound to a duplicate of the descriptor. */
    public static synchronized boolean enableAudio(int descriptor, int frameRate) {
        try {
            audio = new FileOutputStream("/proc/self/fd/" + descriptor);
            audioMs = played();
            return frameRate > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized boolean audioReady() { return audio != null; }
}
