/*
 * The app's handle to TunnelVpnService. register binds to the service and follows its state,
 * which is idle until the service is reached; unregister lets go and release ends the stream.
 * Starting goes through a start command, so the tunnel outlives the binding; the other commands
 * go to the bound service.
 */
package world.awei.awvpn.vpncore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.BehaviorProcessor;
import world.awei.awvpn.TunnelState;
import world.awei.awvpn.TunnelStateImpl;

public class VpnController {

    static final TunnelState IDLE = new TunnelStateImpl(TunnelState.TunnelStatus.UNKNOWN, null);

    /** Whether register creates the service when it is not running (BIND_AUTO_CREATE). */
    private final boolean createService;
    private final BehaviorProcessor<TunnelState> states = BehaviorProcessor.createDefault(IDLE);
    private TunnelVpnService service;
    private Disposable link;
    private boolean registered;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof TunnelVpnService.LocalBinder)) {
                return;
            }
            service = ((TunnelVpnService.LocalBinder) binder).getService();
            link = service.states().subscribe(states::onNext);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            drop();
        }
    };

    public VpnController(Context context, boolean createService) {
        this.createService = createService;
    }

    public void register(Context ctx) {
        if (registered) {
            return;
        }
        registered = ctx.bindService(new Intent(ctx, TunnelVpnService.class), connection,
                createService ? Context.BIND_AUTO_CREATE : 0);
    }

    public void unregister(Context ctx) {
        if (registered) {
            registered = false;
            ctx.unbindService(connection);
        }
        drop();
    }

    public void release(Context ctx) {
        unregister(ctx);
        states.onComplete();
    }

    private void drop() {
        if (link != null) {
            link.dispose();
            link = null;
        }
        service = null;
        states.onNext(IDLE);
    }

    /** The current state first, then each change. */
    public Flowable<TunnelState> observeState() {
        return states.onBackpressureLatest();
    }

    /** Starts the VPN; consent (VpnService.prepare) must already be given. */
    public void startVpn(Context ctx) {
        ctx.startService(new Intent(ctx, TunnelVpnService.class));
    }

    /** Stops the VPN and starts it anew, with a new interface. */
    public void restartVpn(Context ctx) {
        ctx.startService(new Intent(ctx, TunnelVpnService.class).setAction(TunnelVpnService.ACTION_RESTART));
    }

    public void restartTunnel() {
        if (service != null) {
            service.restartTunnel();
        }
    }

    public void reload() {
        if (service != null) {
            service.reload();
        }
    }

    public void disconnect() {
        if (service != null) {
            service.disconnect();
        }
    }

    /** The connection's details as ASCII JSON, once the service has reported. */
    public Single<String> fetchPayload() {
        return observeState().filter(s -> !s.isIdle()).firstOrError().map(VpnController::payloadOf);
    }

    static String payloadOf(TunnelState state) throws JSONException {
        JSONObject o = new JSONObject().put("status", state.status().name());
        TunnelState.ConnectionData data = state.connectionData();
        if (data != null) {
            o.put("state", data.networkConnectionState().name())
                    .put("region", data.clientRegion())
                    .put("version", data.clientVersion())
                    .put("mode", data.propagationChannelId())
                    .put("http_port", data.httpPort());
        }
        return o.toString();
    }
}
