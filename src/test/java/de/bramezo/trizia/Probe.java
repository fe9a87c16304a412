package de.bramezo.trizia;

import java.util.concurrent.CountDownLatch;

/**
 * The tests' runner, and the class that they copy into plugin folders and jars.
 */
public class Probe implements Runnable {

    public static final CountDownLatch RAN = new CountDownLatch(1);

    public static volatile String thread;

    @Override
    public void run() {
        thread = Thread.currentThread().getName();
        RAN.countDown();
    }
}
