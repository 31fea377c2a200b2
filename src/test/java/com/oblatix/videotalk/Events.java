/*
 * Turns each talk and log callback into one text line on a blocking queue, so a test thread can
 * wait for callbacks that arrive on other threads and check them in arrival order. The tests'
 * TapView also adds lines through add, sharing that order. next waits up to 5 s and returns null
 * on timeout, which callers treat as a failure.
 */
package com.oblatix.videotalk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app's callbacks: each call becomes a line, printed too when asked.
 */
public class Events implements EZMessageCallBack, EZLogCallback {
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final boolean print;

    public Events(boolean print) {
        this.print = print;
    }

    public void add(String line) {
        if (print) {
            System.out.println("callback: " + line);
        }
        // The queue is unbounded, so add never blocks the callback's thread.
        lines.add(line);
    }

    /**
     * The next line, or null after 5 s without one.
     */
    public String next() throws InterruptedException {
        return lines.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void onRoomCreated(int roomId) {
        add("roomCreated " + roomId);
    }

    @Override
    public void onJoinRoom(int roomId) {
        add("joinRoom " + roomId);
    }

    @Override
    public void onQuitRoom(int roomId) {
        add("quitRoom " + roomId);
    }

    @Override
    public void onFirstFrameDisplayed(int width, int height) {
        add("firstFrame " + width + "x" + height);
    }

    @Override
    public void onOtherHangedUp() {
        add("hangedUp");
    }

    @Override
    public void onOtherRefused() {
        add("refused");
    }

    @Override
    public void onOtherNoneAnswered() {
        add("noneAnswered");
    }

    @Override
    public void onRcvLucidMsg(String data) {
        add("lucid " + data);
    }

    @Override
    public void onBadNet(int badType) {
        add("badNet " + badType);
    }

    @Override
    public void onBadNetStatistics(double lossRate) {
        // Double's string form gives lines such as "badNetStatistics 0.25".
        add("badNetStatistics " + lossRate);
    }

    @Override
    public void onResult(int iErrorCode) {
        add("result " + iErrorCode);
    }

    @Override
    public void onRcvLog(int type, String msg) {
        add("log " + type + " " + msg);
    }
}
