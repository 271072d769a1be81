package gg.melnonix.mobile.voice;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import gg.melnonix.mobile.afk.service.AfkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telvira.pojavlaunch.PojavApplication;

/**
 * The app under Robolectric with Android's rule for binding without BIND_AUTO_CREATE, which
 * Robolectric does not keep: such a binding to the voice service or AFK's service connects once
 * the service runs ({@link #serviceRunning}), not before.
 */
public class VoiceHostApplication extends PojavApplication {
    private final Map<String, List<ServiceConnection>> waiting = new HashMap<>();
    private final Map<String, IBinder> running = new HashMap<>();

    @Override
    public boolean bindService(Intent service, ServiceConnection connection, int flags) {
        ComponentName name = service.getComponent();
        if (name == null || !(VoiceService.class.getName().equals(name.getClassName())
                || AfkService.class.getName().equals(name.getClassName())) || (flags & BIND_AUTO_CREATE) != 0) {
            return super.bindService(service, connection, flags);
        }
        IBinder binder = running.get(name.getClassName());
        if (binder == null) {
            waiting.computeIfAbsent(name.getClassName(), k -> new ArrayList<>()).add(connection);
        } else {
            new Handler(getMainLooper()).post(() -> connection.onServiceConnected(name, binder));
        }
        return true;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        for (List<ServiceConnection> list : waiting.values()) {
            if (list.remove(connection)) return;
        }
        super.unbindService(connection);
    }

    /** The service was started (by the test, from the intent the app sent): bindings connect. */
    public void serviceRunning(Service service) {
        ComponentName name = new ComponentName(this, service.getClass());
        IBinder binder = service.onBind(new Intent(this, service.getClass()));
        running.put(name.getClassName(), binder);
        List<ServiceConnection> list = waiting.remove(name.getClassName());
        if (list != null) for (ServiceConnection c : list) c.onServiceConnected(name, binder);
    }
}
