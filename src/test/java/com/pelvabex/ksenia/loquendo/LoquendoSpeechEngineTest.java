/*
 * Checks the speech engine as the default Lookup serves it. Dialogs are replaced by a recorder,
 * and the engine's server port preference is pointed at a loopback UDP socket. That socket
 * decrypts each hex datagram, records the text and replies through an Answer. The port must be set
 * before the engine call that contacts the server.
 */
package com.pelvabex.ksenia.loquendo;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.ServiceProvider;
import org.pelvabex.ksenia.sound.utilities.KseniaSpeechEngineProvider;

/**
 * The engine as the host gets it, behind the hardware-key check: there is no key on the test
 * machine, and the only servers here are loopback ones that refuse or answer badly.
 */
class LoquendoSpeechEngineTest {

    /**
     * Static because Lookup, not the test, creates the recording displayer, which therefore cannot
     * reach a test instance; forgetMessages empties it before each test.
     */
    private static final BlockingQueue<Object> MESSAGES = new LinkedBlockingQueue<Object>();

    /** Records the messages that the engine shows, in place of the host's dialogs. */
    @ServiceProvider(service = DialogDisplayer.class, position = 1)
    public static class RecordingDialogDisplayer extends DialogDisplayer {

        /**
         * Returning CLOSED_OPTION makes each message look dismissed, so the engine never waits on
         * a user.
         */
        @Override
        public Object notify(NotifyDescriptor descriptor) {
            MESSAGES.add(descriptor.getMessage());
            return NotifyDescriptor.CLOSED_OPTION;
        }

        @Override
        public void notifyLater(NotifyDescriptor descriptor) {
            // Asynchronous notices are recorded at once on the caller's thread, so they land in
            // MESSAGES in the order they were sent.
            notify(descriptor);
        }

        @Override
        public Dialog createDialog(DialogDescriptor descriptor) {
            throw new UnsupportedOperationException();
        }
    }

    private final KseniaSpeechEngineProvider engine = Lookup.getDefault().lookup(KseniaSpeechEngineProvider.class);
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    /**
     * Stays null in tests that start no server; closing it in stopServer makes the responder's
     * receive throw, ending its thread.
     */
    private DatagramSocket server;

    @BeforeEach
    void forgetMessages() {
        MESSAGES.clear();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    void engineIsRegisteredWithItsNameAndDescription() {
        assertInstanceOf(LoquendoSpeechEngine.class, engine);
        assertEquals(message("Loquendo_Name"), engine.getEngineName());
        assertEquals(message("Loquendo_Description"), engine.getEngineDescription());
        assertEquals(engine.getEngineName(), engine.toString());
    }

    @Test
    void withoutKeyOrServerThereAreNoVoices() throws Exception {
        // The free port is bound, stored as the server port and then closed, so nothing answers
        // there and only the missing-key message appears.
        DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("localhost"));
        useServerPort(free.getLocalPort());
        free.close();
        assertEquals(0, engine.getVoices().length);
        assertEquals(List.of(message("MSG_NoHardwareKey")), List.copyOf(MESSAGES));
    }

    @Test
    void refusedVoiceListShowsInvalidKey() throws Exception {
        startRefusingServer();
        assertEquals(0, engine.getVoices().length);
        // The engine's request text is known only after the server decrypts it; the poll waits up
        // to five seconds for it.
        assertTrue(requests.poll(5, SECONDS).startsWith("2|"));
        assertEquals(List.of(message("MSG_NoHardwareKey"), message("MSG_INVALID_KEY")), List.copyOf(MESSAGES));
    }

    @Test
    void refusedSpeechIsAskedInTheChosenVoice() throws Exception {
        startRefusingServer();
        engine.setParam("TTSDefaultVoice", "Paola");
        engine.speakAsynch("ciao");
        assertTrue(requests.poll(5, SECONDS).startsWith("1|ciao|Paola|AUDIO|"));
        // speakAsynch returns before the server replies, so both messages are awaited with
        // timeouts.
        assertEquals(message("MSG_NoHardwareKey"), MESSAGES.poll(5, SECONDS));
        assertEquals(message("MSG_INVALID_KEY"), MESSAGES.poll(5, SECONDS));
    }

    @Test
    void refusedCompressedSpeechIsEmpty() throws Exception {
        startRefusingServer();
        engine.setParam("TTSDefaultVoice", "Paola");
        assertEquals(0, engine.getCompressedSpeech("ciao").length);
        // The compressed-speech request names a fake.wav path under the netbeans.user property,
        // giving "0|ciao|Paola|WAVE|<path>|".
        String wave = System.getProperty("netbeans.user") + File.separator + "fake.wav";
        assertTrue(requests.poll(5, SECONDS).startsWith("0|ciao|Paola|WAVE|" + wave + "|"));
    }

    @Test
    void truncatedVoiceListGivesNoVoices() throws Exception {
        // "Paola|Roberto|" is 14 bytes, so one padded 16-byte block, or 32 hex characters; cutting
        // to 20 leaves 10 bytes, less than a block, which cannot decrypt.
        startServer((request, sender) -> reply(sender, encrypted("Paola|Roberto|").substring(0, 20)));
        assertEquals(0, engine.getVoices().length);
    }

    @Test
    void voiceListAnsweredDuringCompressedSpeechLeavesItsSocketOpen() throws Exception {
        List<SocketAddress> waiting = new ArrayList<SocketAddress>();
        // Voice-list requests are held unanswered. The next request releases them with INVALID
        // KEY!, then gets its own reply 300 ms later, so the voice-list reply arrives while the
        // compressed-speech call is still waiting.
        startServer((request, sender) -> {
            if (request.startsWith("2|")) {
                waiting.add(sender);
                return;
            }
            for (SocketAddress voiceList : waiting) {
                reply(voiceList, encrypted("INVALID KEY!"));
            }
            waiting.clear();
            Thread.sleep(300);
            reply(sender, encrypted("INVALID KEY!"));
        });
        Thread voiceList = new Thread(engine::getVoices);
        voiceList.start();
        // Starting compressed speech only after the voice-list request has arrived makes the two
        // calls overlap.
        assertTrue(requests.poll(5, SECONDS).startsWith("2|"));
        engine.getCompressedSpeech("ciao");
        voiceList.join();
        // Across the run, the single getCompressedSpeech call must have produced exactly one "0|"
        // request.
        assertEquals(1, requests.stream().filter(request -> request.startsWith("0|")).count());
    }

    @Test
    void onlyTheKeySerialsAreValid() {
        // The two accepted serials contain 415150000BB, at offsets 0 and 1; the rejected one does
        // not.
        assertTrue(new USBDevice("415150000BB12345").validateSerial());
        assertTrue(new USBDevice("0415150000BB1234").validateSerial());
        assertFalse(new USBDevice("0000000000001A2B").validateSerial());
    }

    /**
     * Expected texts come from the engine's own bundle, so the tests follow its wording.
     */
    private static String message(String key) {
        return NbBundle.getMessage(LoquendoSpeechEngine.class, key);
    }

    private static void useServerPort(int port) {
        NbPreferences.forModule(LoquendoSpeechEngine.class).putInt(LoquendoSpeechEngine.DEFAULT_SERVER_PORT, port);
    }

    /**
     * Called once per decrypted request; an exception it throws ends the responder loop.
     */
    private interface Answer {
        void to(String request, SocketAddress sender) throws Exception;
    }

    /** A loopback server that answers INVALID KEY! to each request, in the protocol's encoding. */
    private void startRefusingServer() throws Exception {
        startServer((request, sender) -> reply(sender, encrypted("INVALID KEY!")));
    }

    /** A loopback server that records each request, decrypted, and answers it as told. */
    private void startServer(Answer answer) throws Exception {
        server = new DatagramSocket(0, InetAddress.getByName("localhost"));
        useServerPort(server.getLocalPort());
        Thread responder = new Thread(() -> {
            // One buffer is reused for every datagram; each request is copied into a String before
            // the next receive.
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    server.receive(request);
                    String hex = new String(buffer, 0, request.getLength());
                    // The hex text is parsed to bytes, decrypted, and decoded with the default
                    // charset.
                    String text = new String(aes(Cipher.DECRYPT_MODE, HexFormat.of().parseHex(hex)));
                    requests.add(text);
                    answer.to(text, request.getSocketAddress());
                }
            } catch (Exception closed) {
                // the test is over
            }
        });
        // As a daemon, a responder that is still blocked does not keep the JVM alive.
        responder.setDaemon(true);
        responder.start();
    }

    private void reply(SocketAddress to, String hex) throws Exception {
        // Hex text is ASCII, so its length equals its byte count.
        server.send(new DatagramPacket(hex.getBytes(), hex.length(), to));
    }

    private static String encrypted(String text) throws Exception {
        return HexFormat.of().formatHex(aes(Cipher.ENCRYPT_MODE, text.getBytes()));
    }

    private static byte[] aes(int mode, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        // A 16-byte key selects AES-128; the engine's requests decrypt only if it uses the same
        // key.
        cipher.init(mode, new SecretKeySpec(new byte[16], "AES"));
        return cipher.doFinal(input);
    }
}
