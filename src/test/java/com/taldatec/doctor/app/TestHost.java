package com.taldatec.doctor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.taldatec.doctor.app.base.MyApplication;
import com.taldatec.doctor.app.bean.UserInfoBean;
import com.taldatec.doctor.app.util.HttpCallBack;
import com.taldatec.doctor.app.util.VideoRequest;

import org.eclipse.paho.android.service.MqttService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * What the host does for the program in tests, in one place: every test runs with {@link Runner};
 * a test class that needs the servers extends {@link WithBackend}, and binds MqttService before it
 * connects. The app starts with {@link #launch()}; a screen test that needs no more than a login's
 * token uses {@link #signIn}.
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * One Robolectric sandbox for every test. The backend stand-in is loaded outside it, so that it,
     * Moquette and netty keep the real clock and are not instrumented, and one copy serves every
     * test. Threads that pace themselves with SystemClock.sleep sleep for real, as on a phone.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("backend")
                    .build();
        }

        @Override
        protected Class<?>[] getExtraShadows(FrameworkMethod method) {
            return new Class<?>[]{RealSleep.class};
        }
    }

    /**
     * Robolectric's paused clock only moves its own time in SystemClock.sleep, so a thread that
     * sleeps between heartbeats would spin and send without pause.
     */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A test class that talks to the servers extends this: the backend stand-in runs on its
     * settings (see Backend) from before the class's first test until after its last.
     */
    @RunWith(Runner.class)
    public abstract static class WithBackend {
        protected static Backend backend;

        @BeforeClass
        public static void startBackend() throws Exception {
            backend = Backend.fromSettings();
            backend.start();
        }

        @AfterClass
        public static void stopBackend() throws Exception {
            backend.stop();
        }
    }

    /**
     * Android's part for MqttAndroidClient: its bindService reaches a running MqttService. Call it
     * in each test before connecting.
     */
    public static void bindMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(new Intent()));
    }

    /**
     * Runs the main looper, where MqttService's callbacks arrive, until the condition holds; fails
     * after ten seconds.
     */
    public static void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The launcher activity of the manifest, started as a phone's home screen starts it, with the
     * host's part for MQTT done.
     */
    public static Activity launch() throws ClassNotFoundException {
        bindMqttService();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Types account and password into the login screen and taps login.
     */
    public static void logIn(Activity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // ButterKnife's click debounce is static: let it re-enable
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the login leaves for the screens, alone: the user info with the token of a REST login.
     */
    public static void signIn(String account, String password) {
        VideoRequest.login(account, password, new HttpCallBack<UserInfoBean>() {
            @Override
            public void onSucceed(UserInfoBean bean) {
                MyApplication.context().setUserInfoBean(bean);
            }
        });
        await("the login of " + account, () -> MyApplication.context().getUserInfoBean() != null);
    }
}
