package com.motorola.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.text.TextUtils;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.JobSchedulerService;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.mainplm.PlmSettingsProvider;
import com.motorola.cloud.CloudStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app on a Moto device: the platform settings provider pointing
 * MMAPI_URL at the cloud stand-in, boot completed delivered through the manifest, and each service
 * that the app starts run as Android runs it.
 */
public abstract class AndroidHost {
    protected Application app;
    protected CloudStandIn cloud;
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;

    @Before
    public void motoDevice() throws Exception {
        clearStaticState(); // a new process, whatever ran before in this JVM
        app = RuntimeEnvironment.getApplication();
        PackageInfo plm = new PackageInfo();
        plm.packageName = "com.motorola.ccc.mainplm";
        plm.applicationInfo = new ApplicationInfo();
        plm.applicationInfo.packageName = plm.packageName;
        plm.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(plm);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("3082010a0282010100c0ffee") };
        Robolectric.setupContentProvider(PlmSettingsProvider.class, PlmSettingsProvider.AUTHORITY);

        cloud = new CloudStandIn(Configuration.MMAPI_APP_ID.defaultValue(),
                Configuration.MMAPI_APP_SECRET.defaultValue());
        cloud.start();
        platformSetting(Configuration.SETTINGS_DB_FLAG.dbName(), "true");
        platformSetting(Configuration.MMAPI_URL.dbName(), "localhost:" + cloud.getPort());
    }

    @After
    public void stopCloud() throws Exception {
        endProcess();
        cloud.stop();
    }

    /**
     * Ends the app's process: its services stop and its static state goes with it (the
     * Application object, and the platform's stand-ins in stubs/, stay).
     */
    protected void endProcess() throws Exception {
        stopServices();
        clearStaticState();
    }

    private void clearStaticState() throws Exception {
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(f).toString().replaceAll("(\\$.*)?\\.class$", "");
                if (name.endsWith("/R") || name.endsWith("DeviceAdminApplication")
                        || Files.exists(Paths.get("stubs", name + ".java"))) {
                    continue;
                }
                name = classes.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
                for (Field field : Class.forName(name, false, getClass().getClassLoader()).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    Class<?> type = field.getType();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && (type.getName().startsWith("com.motorola.")
                            || type == Context.class || type == SharedPreferences.class
                            || type == ContentProviderClient.class)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }

    protected void platformSetting(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        cv.put("category", "");
        app.getContentResolver().insert(PlmSettingsProvider.CONTENT_URI, cv);
    }

    /** Delivers a broadcast as Android does, then runs the services the app started. */
    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        runStartedServices();
    }

    protected void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // an implicit intent is resolved through the manifest, as Android does
            String name = next.getComponent() != null ? next.getComponent().getClassName()
                    : app.getPackageManager().resolveService(next, 0).serviceInfo.name;
            ServiceController<? extends Service> service = mServices.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                mServices.put(name, service);
            }
            service.withIntent(next).startCommand(0, ++mStartId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the app's pending job for this action, as JobScheduler does when its time comes. */
    protected boolean runJob(String action) {
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (action.equals(job.getExtras().getString("action"))) {
                JobService service = Robolectric.buildService(JobSchedulerService.class).create().get();
                service.onStartJob(new JobParameters(null, "", job.getId(), job.getExtras(), null, null,
                        0, false, false, false, null, null, null));
                runStartedServices();
                return true;
            }
        }
        return false;
    }

    /** Lets the app's threads and main looper run until the condition holds (at most 20 s). */
    protected boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            runStartedServices();
        }
        return condition.getAsBoolean();
    }

    /** The last broadcast the app sent with this action, or null. */
    protected Intent sent(String action) {
        Intent last = null;
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        synchronized (intents) { // the app's threads add to it as they send
            for (Intent i : intents) {
                if (action.equals(i.getAction())) {
                    last = i;
                }
            }
        }
        return last;
    }

    /**
     * Two days pass, so the device session has run out. The JVM clock can't be moved, so the
     * provisioning time is moved back by two days instead.
     */
    protected void twoDaysPass() {
        platformSetting(Configuration.PROVISION_TIME.dbName(),
                String.valueOf(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
    }

    /** The number of requests the cloud stand-in got for this method and path prefix. */
    protected int requests(String method, String pathPrefix) {
        int n = 0;
        for (CloudStandIn.Recorded r : cloud.getRequests()) {
            if (r.method.equals(method) && r.path.startsWith(pathPrefix)) {
                n++;
            }
        }
        return n;
    }

    protected String setting(Configuration config) {
        return CCESettings.getValue(app, config.dbName(), null);
    }

    /** Boots the app and waits until the device has logged in with the cloud. */
    protected boolean boot() throws InterruptedException {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return waitFor(() -> sent("com.motorola.blur.service.mmapi.succesful.login") != null);
    }

    /** Stops the services the app runs, as Android does when it ends the process's components. */
    protected void stopServices() {
        for (ServiceController<? extends Service> service : mServices.values()) {
            service.destroy();
        }
        mServices.clear();
    }
}
