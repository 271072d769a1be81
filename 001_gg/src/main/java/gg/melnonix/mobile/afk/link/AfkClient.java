package gg.melnonix.mobile.afk.link;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import gg.melnonix.mobile.afk.api.AfkAlert;
import gg.melnonix.mobile.afk.api.AfkLine;
import gg.melnonix.mobile.afk.api.AfkSendResult;
import gg.melnonix.mobile.afk.api.AfkStatus;
import gg.melnonix.mobile.afk.service.AfkService;

import java.util.List;

/**
 * Клиентская сторона канала AFK-сервиса: привязка к {@link AfkService} и разбор его сообщений.
 *
 * <p>При подключении сразу шлёт привет с флажком «полный режим». Результат отправки возвращается
 * в {@link Sink#sendResult} вместе с номером запроса.
 */
public final class AfkClient implements ServiceConnection {

    private static final String TAG = "ProjectsAfk";

    /** Приёмник сообщений от сервиса. */
    public interface Sink {
        void statuses(List<AfkStatus> statuses);
        void status(AfkStatus status);
        void backlog(String accountId, List<AfkLine> lines);
        void line(AfkLine line);
        void alert(AfkAlert alert);
        /** Ответ сервиса на отправку: номер запроса из arg1 и результат {@link AfkSendResult}. */
        void sendResult(int requestId, AfkSendResult result);
        /** Связь с сервисом появилась или пропала. */
        void connected(boolean connected);
    }

    private final Context app;
    private final Sink sink;
    private final Messenger incoming;

    private Messenger service;
    private boolean bound;
    private boolean full;

    public AfkClient(Context context, Sink sink) {
        this.app = context.getApplicationContext();
        this.sink = sink;
        // Replies are handled on the main looper, so every Sink callback runs on the main thread.
        this.incoming = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    }

    /** Привязаться к сервису, если ещё не привязаны. */
    public void open() {
        if (bound) return;
        try {
            // Flags are 0, without BIND_AUTO_CREATE, so this binding does not create the service;
            // a connection arrives only while the service exists.
            bound = app.bindService(new Intent(app, AfkService.class), this, 0);
        } catch (RuntimeException e) {
            // Привязка не удалась: остаёмся непривязанными.
            Log.w(TAG, "AFK link not bound", e);
            bound = false;
        }
    }

    /** Попрощаться с сервисом и отвязаться. */
    public void close() {
        if (!bound) return;
        // BYE must go out before service is cleared below, because send() returns false once
        // service is null; if no connection exists yet, it is skipped without error.
        send(AfkIpc.BYE, 0, null);
        try {
            app.unbindService(this);
        } catch (RuntimeException ignored) {
            // Ошибку отвязки игнорируем.
        }
        bound = false;
        service = null;
    }

    public boolean connected() {
        return service != null;
    }

    /** Включить или выключить полный режим; при наличии связи привет отправляется заново. */
    public void setFull(boolean full) {
        if (this.full == full) return;
        this.full = full;
        // Without a connection, nothing is sent here; onServiceConnected sends HELLO later with
        // the current flag.
        if (service != null) hello();
    }

    /** Отправить сообщение сервису. false, если связи нет или отправка не удалась. */
    public boolean send(int what, int arg1, Bundle data) {
        Messenger target = service;
        if (target == null) return false;
        Message m = Message.obtain(null, what, arg1, 0);
        // replyTo lets the service answer this client through incoming, which routes the answer to
        // handle().
        m.replyTo = incoming;
        if (data != null) m.setData(data);
        try {
            target.send(m);
            return true;
        } catch (RemoteException e) {
            // Биндер мёртв: сбрасываем связь.
            service = null;
            return false;
        }
    }

    private void hello() {
        send(AfkIpc.HELLO, full ? 1 : 0, null);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        // HELLO is queued before the sink hears of the connection, so anything the sink sends
        // arrives after the mode announcement.
        hello();
        sink.connected(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // bound stays true; the system keeps the binding and calls onServiceConnected again if the
        // service returns.
        service = null;
        sink.connected(false);
    }

    @Override
    public void onBindingDied(ComponentName name) {
        // Привязка умерла насовсем: отвязываемся и привязываемся заново.
        service = null;
        // Must be false before open(), or open() returns at its guard and never rebinds.
        bound = false;
        try {
            app.unbindService(this);
        } catch (RuntimeException ignored) {
            // Ошибку отвязки игнорируем.
        }
        sink.connected(false);
        open();
    }

    private boolean handle(Message m) {
        Bundle d = m.getData();
        String json = d == null ? null : d.getString(AfkIpc.KEY_JSON);
        switch (m.what) {
            case AfkIpc.STATUSES:
                // A missing or malformed payload still reaches the sink, as an empty list.
                sink.statuses(AfkIpc.statuses(json));
                return true;
            case AfkIpc.STATUS:
                if (json != null) sink.status(AfkIpc.status(AfkIpc.object(json)));
                return true;
            case AfkIpc.BACKLOG:
                // A missing account key is passed as an empty string.
                if (d != null) sink.backlog(d.getString(AfkIpc.KEY_ACCOUNT, ""), AfkIpc.lines(json));
                return true;
            case AfkIpc.LINE:
                if (json != null) sink.line(AfkIpc.line(AfkIpc.object(json)));
                return true;
            case AfkIpc.ALERT:
                AfkAlert a = json == null ? null : AfkIpc.alert(AfkIpc.object(json));
                // Alerts of an unknown kind are dropped, not forwarded.
                if (a != null) sink.alert(a);
                return true;
            case AfkIpc.SEND_RESULT:
                sink.sendResult(m.arg1, AfkSendResult.ofKey(d == null ? null : d.getString(AfkIpc.KEY_TEXT)));
                return true;
            default:
                // Returning false passes unknown codes on to the Handler's own handleMessage.
                return false;
        }
    }
}
