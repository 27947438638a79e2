/*
 * Talks to the card-emulation service through its Messenger binder, the way the NFC stack does.
 * Reads are refused before the select command; after it, the payload reads as a two-byte length
 * header followed by the body. The tunnel VPN service is created and registered for bindService
 * before the APDU service is built, and the payload expected is its stopped status. Each answer
 * arrives through the reader Messenger into replies, which send polls.
 */
package world.awei.awvpn;

import static android.nfc.cardemulation.HostApduService.KEY_DATA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import world.awei.awvpn.vpncore.TunnelVpnService;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AwHostApduServiceTest {

    /**
     * Answers in arrival order; send indexes into it by the size it had before sending.
     */
    final List<byte[]> replies = new ArrayList<>();
    Messenger service;
    /**
     * Set as replyTo on every command, so each answer's data bytes land in replies.
     */
    final Messenger reader = new Messenger(new IMessenger.Stub() {
        @Override
        public void send(Message m) {
            replies.add(m.getData().getByteArray(KEY_DATA));
        }
    });

    /** Sends one APDU as the NFC stack does and waits for the answer. */
    byte[] send(byte... apdu) throws Exception {
        Message m = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
        Bundle data = new Bundle();
        data.putByteArray(KEY_DATA, apdu);
        m.setData(data);
        m.replyTo = reader;
        // n is taken before sending, so replies.get(n) is the answer to this command. The loop
        // waits at most 100 × 10 ms; with no answer, get(n) throws IndexOutOfBoundsException.
        int n = replies.size();
        service.send(m);
        for (int i = 0; i < 100 && replies.size() == n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return replies.get(n);
    }

    @Test
    public void answersSelectAndReadsThePayloadInChunks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.android.controller.ServiceController<TunnelVpnService> tc =
                Robolectric.buildService(TunnelVpnService.class).create();
        TunnelVpnService tunnel = tc.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TunnelVpnService.class), tunnel.onBind(new Intent()));
        AwHostApduService apdu = Robolectric.buildService(AwHostApduService.class).create().get();
        service = new Messenger(apdu.onBind(new Intent(HostApduService.SERVICE_INTERFACE)));

        // Before select, a read gets a two-byte status other than the 90 00 that answers the
        // select.
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, send(read(0, 2)));
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, send(AwHostApduService.selectApdu));
        byte[] head = send(read(0, 2));
        // & 255 turns each signed byte into 0..255 before combining. For example, 00 16 gives 0 ×
        // 256 + 22 = 22, which counts the two header bytes plus the 20-character JSON.
        int length = (head[0] & 255) * 256 + (head[1] & 255);
        // Reads the remaining length - 2 bytes from offset 2. The answer is those bytes followed
        // by two status bytes, so body holds length bytes in all.
        byte[] body = send(read(2, length - 2));
        assertEquals("{\"status\":\"STOPPED\"}", new String(body, 0, length - 2, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, Arrays.copyOfRange(body, length - 2, length));
        // Destroys the tunnel service created above, ending its lifecycle within the test.
        tc.destroy();
    }

    /** READ BINARY of length bytes at offset. */
    static byte[] read(int offset, int length) {
        // Bytes are class 00, instruction B0, offset high byte, offset low byte, then length. For
        // example, read(2, 20) gives 00 B0 00 02 14. Only offsets up to 65535 and lengths up to
        // 255 survive the byte casts.
        return new byte[]{0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) length};
    }
}
