/*
 * Acts as an NFC card-emulation endpoint that hands a text payload from the VPN controller to a
 * reader. A reader first sends the exact selectApdu, which sets the selected flag. READ BINARY
 * commands then fetch the payload in chunks by offset; it is encoded once with a two-byte length
 * prefix and cached in pendingResponse. Reads are answered asynchronously through subscriptions.
 * Deactivation clears the flag, the cache and pending work, so the next reader starts over.
 */
package world.awei.awvpn;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import world.awei.awvpn.vpncore.VpnController;

public class AwHostApduService extends HostApduService {

    public VpnController vpnManager;

    public boolean selected;

    public final CompositeDisposable subscriptions = new CompositeDisposable();

    public static final byte[] selectApdu = new byte[]{
            0x00,
            (byte) 0xA4,
            0x04,
            0x00,
            0x0A,

            // application id, ASCII
            0x50, 0x73, 0x69, 0x70, 0x68, 0x6f, 0x6e, 0x4E, 0x66, 0x63,
            0x00
    };

    public static final byte[] statusOk = new byte[] {
            (byte) 0x90, (byte) 0x00
    };

    public final byte[] statusNotFound = new byte[]{
            (byte) 0x6A, (byte) 0x82
    };

    public byte[] pendingResponse;

    /**
     * The prefix counts its own two bytes: "abc" yields length 5 and the bytes 00 05 'a' 'b' 'c'.
     * The result is also stored in pendingResponse, which is how later reads reuse it.
     */
    public final byte[] encodeLengthPrefixed(String data) {
        final var binary = data.getBytes(StandardCharsets.US_ASCII);
        final var length = binary.length + 2;
        pendingResponse = new byte[length];
        // total length, big-endian, in the first two bytes
        pendingResponse[0] = (byte) (length >>> 8);
        pendingResponse[1] = (byte) length;

        System.arraycopy(binary, 0, pendingResponse, 2, binary.length);
        return pendingResponse;
    }

    // answers a READ BINARY: offset from P1/P2, length from Le
    public final void sendChunk(byte[] command, byte[] ignored) {
        // Masking with 255 stops bytes such as 0x80 from turning negative. Command 00 B0 00 02 03
        // gives offset 2 and length 3, so the reply is payload bytes 2 to 4 followed by 90 00.
        final var offset = (command[2] & 255) * 256 + (command[3] & 255);
        final var length = command[4] & 255;
        final var result = new byte[length + statusOk.length];
        byte[] bytes = pendingResponse;

        if (offset + length > bytes.length) {
            sendResponseApdu(statusNotFound);
            return;
        }

        System.arraycopy(bytes, offset, result, 0, length);
        System.arraycopy(statusOk, 0, result, length, statusOk.length);
        sendResponseApdu(result);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        selected = false;
        pendingResponse = null;

        vpnManager = new VpnController(this, false);
        vpnManager.register(this);
    }

    @Override
    public byte[] processCommandApdu(byte[] command, Bundle extras) {
        // The select must match byte for byte, including the trailing zero; any other form falls
        // through to the later checks.
        if (Arrays.equals(selectApdu, command)) {
            selected = true;
            return statusOk;
        }

        // Only a five-byte READ BINARY (class, instruction, P1, P2, Le) is served, and only after
        // a successful select.
        if (selected && command.length == 5 &&
            command[0] == (byte)0x00 &&
            command[1] == (byte)0xB0) {

            Single<byte[]> headerData;

            // The payload is fetched only for the first read. Later reads use the cached bytes, so
            // every chunk comes from the same encoding.
            if(pendingResponse == null) {
                headerData = vpnManager.fetchPayload().map(this::encodeLengthPrefixed);
            } else {
                headerData = Single.just(pendingResponse);
            }

            subscriptions.add(
                headerData
                .doOnSuccess(data -> sendChunk(command, data))
                .subscribe()
            );

            // the response is sent asynchronously
            return null;
        }

        // Anything else, including a read sent before the select, gets the 6A 82 status.
        return statusNotFound;
    }

    @Override
    public void onDeactivated(int reason) {
        selected = false;
        pendingResponse = null;

        // Dropping pending reads here means a late result cannot answer a reader that has already
        // left.
        subscriptions.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        vpnManager.unregister(this);
        vpnManager.release(this);
        subscriptions.dispose();
    }
}
