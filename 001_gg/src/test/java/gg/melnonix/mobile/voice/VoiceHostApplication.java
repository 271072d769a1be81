package gg.melnonix.mobile.voice;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import net.telvira.pojavlaunch.PojavApplication;

/**
 * The app under Robolectric with Android's rule for binding without BIND_AUTO_CREATE, which
 * Robolectric does not keep: such a binding to the voice service connects once the service runs
 * ({@link #serviceRunning}), not before.
 */
public class VoiceHostApplication extends PojavApplication {
    private final List<ServiceConnection> waiting = new ArrayList<>();
    private IBinder running;

    @Override
    public boolean bindService(Intent service, ServiceConnection connection, int flags) {
        ComponentName name = service.getComponent();
        if (name == null || !VoiceService.class.getName().equals(name.getClassName()) || (flags & BIND_AUTO_CREATE) != 0) {
            return super.bindService(service, connection, flags);
        }
        if (running == null) {
            waiting.add(connection);
        } else {
            IBinder binder = running;
            new Handler(getMainLooper()).post(() -> connection.onServiceConnected(name, binder));
        }
        return true;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        if (!waiting.remove(connection)) super.unbindService(connection);
    }

    /** The voice service was started (by the test, from the intent the app sent): bindings connect. */
    public void serviceRunning(VoiceService service) {
        running = service.onBind(new Intent(this, VoiceService.class));
        ComponentName name = new ComponentName(this, VoiceService.class);
        for (ServiceConnection c : new ArrayList<>(waiting)) c.onServiceConnected(name, running);
        waiting.clear();
    }
}
