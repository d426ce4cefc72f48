package app.device.info;

import java.util.Random;

import util.IoUtil;

/**
 * Intentionally crashes the host process, either by killing it or by throwing an exception.
 *
 * <p>Used as a tamper response when a security policy violation is detected.
 */
public final class CrashRunnable implements Runnable {

    @Override
    public void run() {
        // Coin flip: kill the process directly or throw an exception.
        if (new Random().nextBoolean()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        // Throw a randomly chosen runtime exception, instantiated by class name.
        String className;
        int nextInt = new Random().nextInt(5);
        if (nextInt == 0) {
            className = IoUtil.decodeC(430, 35, 103);
        } else if (nextInt == 1) {
            className = IoUtil.decodeC(465, 34, 71);
        } else if (nextInt == 2) {
            className = IoUtil.decodeC(499, 30, 77);
        } else if (nextInt == 3) {
            className = IoUtil.decodeC(529, 31, 75);
        } else {
            className = IoUtil.decodeC(560, 41, 115);
        }
        RuntimeException re;
        try {
            re = (RuntimeException) Class.forName(className).getConstructor().newInstance();
        } catch (Exception unused) {
            re = new RuntimeException();
        }
        throw re;
    }
}
