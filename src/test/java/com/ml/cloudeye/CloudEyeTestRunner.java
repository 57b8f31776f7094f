package com.ml.cloudeye;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ml.cloudeye.application.CloudEyeAPP;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.StandInServers;

/**
 * Runs the app under Robolectric with the stand-in servers up; their classes stay outside the
 * sandboxes, so every test class sees the same servers.
 */
public class CloudEyeTestRunner extends RobolectricTestRunner {

    public CloudEyeTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StandInServers.start();
        } catch (IOException e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin").build();
    }

    /** Stores a device record, as the device login screens of the full app would. */
    public static void addDevice(String uid, int chanNum) {
        CloudEyeAPP.getDeviceDB().getWritableDatabase().execSQL(
                "INSERT INTO device (uid, name, username, password, channum) VALUES (?, ?, 'admin', '', ?)",
                new Object[]{uid, "Dev " + uid, chanNum});
    }

    /** Runs the main looper until the condition holds (other threads answer meanwhile), at most
     *  about 15 s of real time (the sandbox's clock only moves when a test moves it). */
    public static void waitFor(BooleanSupplier condition) {
        boolean done;
        for (int i = 0; !(done = condition.getAsBoolean()) && i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done);
    }
}
