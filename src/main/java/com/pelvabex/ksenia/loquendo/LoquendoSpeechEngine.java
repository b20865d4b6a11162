/*
 * Provides a text-to-speech engine, registered as a service provider, that hands synthesis to an
 * external speech server reached over UDP on localhost. getCompressedSpeech, speakAsynch and
 * getVoices each first call init. init reads the server port preference, searches the mounted
 * drives for a key drive and starts the matching server program on a background thread unless one
 * is still running. Each request is a pipe-separated string whose first field is a command code: 0
 * writes a WAV file, 1 plays the speech and 2 lists voices. The request is AES-encrypted,
 * hex-encoded and sent with up to three attempts, and the reply is decoded the same way. The
 * voice, port, server thread and voice cache are static, so all instances share them.
 */
package com.pelvabex.ksenia.loquendo;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.lang3.SystemUtils;
import org.pelvabex.ksenia.sound.utilities.KseniaSpeechEngineProvider;
import org.pelvabex.ksenia.sound.utilities.SoundFileChildFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.ServiceProvider;

/**
 * This class provides all the basic functionalities for the creation of the
 * loquendo speech engine
 *
 */
@ServiceProvider(service = KseniaSpeechEngineProvider.class)
public class LoquendoSpeechEngine implements KseniaSpeechEngineProvider {

    /**
     * Voice name placed in the third field of command 0 and 1 requests; it is empty until setParam
     * sets it, and all instances share it.
     */
    private static String DEFAULT_VOICE = "";
    // Variabile per la comunicazione con il server di loquendo
    private static int DEFAULT_PORT = 4444;
    /**
     * Preference key under which init reads the server port; the same port is passed to the server
     * program when it is launched.
     */
    public static final String DEFAULT_SERVER_PORT = "DefaultServerPort";
    private DatagramSocket kkSocket = null;
    // Serve per tenere traccia dei processi processo attivati
    private static Thread SERVER_THREAD = new Thread();
    /**
     * Reset to true whenever a new server is launched.
     */
    private static boolean NEDDS_UNLOCK = true;
    /**
     * Last voice list built by getVoices; cleared whenever a new server is launched.
     */
    private static String[] Voices = null;
    /**
     * Key version code recorded by startLoquendo; -1 until then.
     */
    private int version = -1;

    @Override
    public String toString() {
        return this.getEngineName();
    }

    @Override
    public String getEngineName() {
        return NbBundle.getMessage(LoquendoSpeechEngine.class, "Loquendo_Name");
    }

    @Override
    public String getEngineDescription() {
        return NbBundle.getMessage(LoquendoSpeechEngine.class, "Loquendo_Description");
    }

    @Override
    public Image getEngineImage() {
        return null;
    }

    @Override
    public String getCopyrightNotice() {
        return "";
    }

    // ritorna il Buffer
    @Override
    public byte[] getCompressedSpeech(String text) {
        // Makes sure the server is running before the request is sent.
        init();
        // The server writes the synthesized WAV to this path, in the netbeans.user directory or
        // the home directory when that property is unset; the file is read back and deleted below.
        String path = System.getProperty("netbeans.user", System.getProperty("user.home")) + File.separator + "fake.wav";

        // Fields are command 0, text, voice, output format, output path, configuration file and
        // server key, each followed by a pipe.
        String info = "0|" + text + "|" + DEFAULT_VOICE + "|WAVE|" + path + "|default.ini|" + "YOUR_SERVER_KEY" + "|";//mettere la serial del server 

        byte[] received = new byte[1024];
        byte[] send = encrypt(info).getBytes();
        // a socket of this call's own, so that another call cannot close or use it
        DatagramSocket kkSocket = null;
        // Attempt counter: a timeout or other IOException adds one, and a received reply jumps it
        // to 3, so at most three sends are made.
        int Tentativi = 0;
        while (Tentativi < 3) {

            try {

                kkSocket = new DatagramSocket();

                //TODO parametrizzare il numero di IP
                InetAddress address = InetAddress.getByName("localhost");
                DatagramPacket sendPacket = new DatagramPacket(send, send.length, address, DEFAULT_PORT);
                System.out.println("SENDING MESSAGE");
                kkSocket.send(sendPacket);

                // The timeout grows with the text so longer synthesis has time to finish; for
                // example, 100 characters give 3000 + 5000 = 8000 ms.
                kkSocket.setSoTimeout(3000 + 50 * text.length());

                DatagramPacket receivePacket = new DatagramPacket(received, received.length);
                kkSocket.receive(receivePacket);
                Tentativi = 3;
                // getData returns the whole 1024-byte buffer; trim strips the zero bytes after the
                // reply, since they are below U+0020, before hex decoding.
                String fromServer = new String(receivePacket.getData());
                fromServer = decrypt(fromServer.trim());
                System.out.println("FROM LOQUENDO: " + fromServer);

            } catch (IOException ex) {
                System.out.println("Timing Out");
                Tentativi++;
            }
            kkSocket.close();
        }
        // Read once the loop ends, whether or not a reply arrived; if the file cannot be read, the
        // exception is printed and an empty array is returned.
        File file = new File(path);
        byte[] theFile = new byte[0];
        try {
            AudioInputStream ais = AudioSystem.getAudioInputStream(file);
            // For a file-backed stream, available gives the byte count of the remaining audio
            // data, so the whole payload is read into one buffer.
            theFile = new byte[ais.available()];
            ais.readNBytes(theFile, 0, theFile.length);
            // check if resampling is needed
            if (ais.getFormat().getSampleRate() == 22050) {
                //first step --> reduction 22050 -> 11025
                byte[] eightBit = new byte[theFile.length / 2];
                // Keeps every odd-index byte and halves the length; for example, bytes b0 b1 b2 b3
                // become b1 b3.
                for (int i = 0, j = 1; j < theFile.length; j += 2, i++) {
                    eightBit[i] = theFile[j];

                }
                //second step --> conversion 11025 -> 8000
                byte[] eightupled = new byte[eightBit.length * 8];
                // Writes each byte eight times in a row into an array eight times the input
                // length; slots the loop does not reach stay zero.
                int j = 0;
                for (int i = 1; i < eightBit.length; i++) {
                    eightupled[j++] = eightBit[i];
                    eightupled[j++] = eightBit[i];
                    eightupled[j++] = eightBit[i];
                    eightupled[j++] = eightBit[i];
                    eightupled[j++] = eightBit[i];
                    eightupled[j++] = eightBit[i];
                    eightupled[j++] = eightBit[i];
                    eightupled[j++] = eightBit[i];
                }
                // Taking every eleventh byte of the eightfold array gives a rate ratio of 8/11;
                // for example, 11 input bytes become 88 and then 8.
                byte[] finalArray = new byte[eightupled.length / 11];
                int u = 0;
                for (int i = 0; i < eightupled.length; i += 11) {
                    // The loop runs ceil(length/11) times while the array holds floor(length/11)
                    // slots; for 96 bytes that is 9 passes and 8 slots, so the last pass writes
                    // nothing.
                    if (u < finalArray.length) {
                        finalArray[u] = eightupled[i];
                    }
                    u++;
                }
                theFile = finalArray;

            }

            //compressing audio
            theFile = SoundFileChildFactory.compressAudio(theFile);
            // The stream is closed before the delete so the file is no longer held open.
            ais.close();
            // Removes the WAV so that only the returned bytes remain.
            file.delete();
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } catch (UnsupportedAudioFileException ex) {
            Exceptions.printStackTrace(ex);
        }
        return theFile;
    }

    // ritorna File --> non supportato da Loquendo
    @Override
    public File getOutputWaveFile(String text) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private void Unlock() {
    }

    // Effettua uno speece asincrono , non rende il file audio ma solo l'invio della richiesta al server
    @Override
    public void speakAsynch(final String text) {
        // Runs on the caller's thread, so any server launch or key dialog happens before the
        // worker thread starts.
        init();
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                String finalText;
                // a socket of this thread's own, so that closing it does not close the caller's
                DatagramSocket kkSocket = null;
                // For the two voice names checked here, the text is encoded to the named ISO-8859
                // charset and decoded back with the platform default charset. If that charset is
                // unavailable, the text is sent unchanged.
                if (DEFAULT_VOICE.equals("Milena")) {
                    try {
                        finalText = new String(text.getBytes("ISO-8859-5"));
                    } catch (UnsupportedEncodingException ex) {
                        finalText = text;
                    }
                } else if (DEFAULT_VOICE.equals("Melina")) {
                    try {
                        finalText = new String(text.getBytes("ISO-8859-7"));
                    } catch (UnsupportedEncodingException ex) {
                        finalText = text;
                    }
                } else {
                    finalText = text;
                }
                // creazione della stringa da mandare al server
                String info = "1|" + finalText + "|" + DEFAULT_VOICE + "|AUDIO|path|default.ini|" + "YOUR_SERVER_KEY" + "|";
                byte[] received = new byte[1024];
                // Command 1 has the server play the speech itself; no audio comes back here, only
                // a status reply.
                byte[] send = encrypt(info).getBytes();
                int Tentativi = 0;
                while (Tentativi < 3) {
                    try {
                        kkSocket = new DatagramSocket();
                        //TODO parametrizzare il numero di IP
                        InetAddress address = InetAddress.getByName("localhost");
                        DatagramPacket sendPacket = new DatagramPacket(send, send.length, address, DEFAULT_PORT);
                        System.out.println("SENDING MESSAGE");
                        kkSocket.send(sendPacket);
                        // Waits longer than the file request; for example, 100 characters wait
                        // 5000 + 20000 = 25000 ms.
                        kkSocket.setSoTimeout(5000 + 200 * finalText.length());
                        DatagramPacket receivePacket = new DatagramPacket(received, received.length);
                        kkSocket.receive(receivePacket);
                        Tentativi = 3;
                        String fromServer = new String(receivePacket.getData());
                        fromServer = decrypt(fromServer.trim());
                        System.out.println("FROM LOQUENDO: " + fromServer);
                        // notifyLater queues the dialog so this worker thread does not block on
                        // it.
                        if ("INVALID KEY!".equals(fromServer)) {
                            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(LoquendoSpeechEngine.class, "MSG_INVALID_KEY"));
                            DialogDisplayer.getDefault().notifyLater(msg);
                        }
                    } catch (IOException ex) {
                        System.out.println("Timing Out");
                        Tentativi++;
                    }
                    kkSocket.close();
                }
            }
        });//TODO assegnare un nome al thread
        // The method returns at once; replies and timeouts are only printed.
        t.start();
    }

    // ritorna la lista di voci del sintetizzatore di default
    @Override
    public String[] getVoices() {
        // Ensures the server is up before asking for voices.
        init();//inizializzazione per l'avvio del server
        ArrayList<String> result = new ArrayList<String>();
        // Command 2 requests the voice list; the text and voice fields hold the fixed values a and
        // b.
        String info = "2|a|b|AUDIO|path|default.ini|" + "YOUR_SERVER_KEY" + "|";//mettere la serial del server 
        byte[] received = new byte[1024];
        byte[] send = encrypt(info).getBytes();
        // a socket of this call's own, so that another call cannot close or use it
        DatagramSocket kkSocket = null;
        int Tentativi = 0;
        while (Tentativi < 3) {
            try {
                kkSocket = new DatagramSocket();
                //TODO parametrizzare il numero di IP
                InetAddress address = InetAddress.getByName("localhost");
                DatagramPacket sendPacket = new DatagramPacket(send, send.length, address, DEFAULT_PORT);
                System.out.println("SENDING MESSAGE");
                kkSocket.send(sendPacket);
                // A fixed one-second wait per attempt, since no text length is involved.
                kkSocket.setSoTimeout(1000);
                DatagramPacket receivePacket = new DatagramPacket(received, received.length);
                kkSocket.receive(receivePacket);
                Tentativi = 3;
                String fromServer = new String(receivePacket.getData());
                fromServer = decrypt(fromServer.trim());
                System.out.println("FROM LOQUENDO: " + fromServer);
                if ("INVALID KEY!".equals(fromServer)) {
                    NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(LoquendoSpeechEngine.class, "MSG_INVALID_KEY"));
                    DialogDisplayer.getDefault().notifyLater(msg);
                }
                // A null reply, as decrypt returns on failure, is parsed as empty, so no voices
                // are added.
                StringBuilder sb = new StringBuilder(fromServer != null ? fromServer : "");
                // Splits the reply into pipe-terminated fields; for example, v1|v2| gives v1 and
                // v2, and any text after the last pipe is dropped.
                while (sb.indexOf("|") != -1) {
                    String res = sb.substring(0, sb.indexOf("|"));
                    result.add(res);
                    sb = new StringBuilder(sb.substring(sb.indexOf("|") + 1));
                }
            } catch (IOException ex) {
                System.out.println("Timing Out");
                Tentativi++;
            }
            kkSocket.close();
            // Overwritten after every attempt, so after three timeouts the cache holds an empty
            // array rather than null.
            Voices = result.toArray(new String[0]);
        }
        return Voices;
    }

    //sets the parameters of this implementation
    @Override
    public void setParam(String key, Object value) {
        // Only the TTSDefaultVoice key is handled and other keys are ignored; the voice is static,
        // so the change applies to later requests from every instance.
        if (key.equals("TTSDefaultVoice")) {
            DEFAULT_VOICE = value.toString();
        }
    }

    /**
     * Impostazioni iniziali
     */
    private void init() {

        // Read on every call, so a changed preference is used by the next request; 4444 when
        // unset.
        DEFAULT_PORT = NbPreferences.forModule(LoquendoSpeechEngine.class).getInt(DEFAULT_SERVER_PORT, 4444);
        System.out.println("STARTING SERVER");
        this.startLoquendo();
        this.Unlock();

    }

    /**
     * Start up del server di Loquendo
     */
    private void startLoquendo() {
        // The key lookup is redone on each init, so inserting or swapping the drive changes the
        // result on the next request.
        LoquendoKey theKey = checkLoquendoVersion();

        File toExecute = null;
        // Version 1 runs server.bat from the key root regardless of operating system.
        if (theKey.getVersion() == 1) {
        	toExecute = new File(theKey.getRoot()+File.separator+"server.bat");
            useProcessBuilder(theKey.getRoot(), toExecute);
        } else if (theKey.getVersion() == 2) {
        	// Version 2 picks a launcher by operating system; on any other system nothing is
        	// started.
        	if (org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS){
                File winSxS=new File("C:"+File.separator+"Windows"+File.separator+"winSxS");
                // Lists the WinSxS entries whose names contain the given marker, matching
                // case-insensitively by upper-casing both sides.
                String [] directories = winSxS.list( new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.toUpperCase().contains("x86_Microsoft.VC80.CRT_1fc8b3b9a1e18e3b_8.0.50727".toUpperCase()); 
                        }
                    });
                // Starts the server only when at least one matching entry exists; otherwise a
                // blocking dialog shows MSG_NO_REDIST.
                if(directories.length>0){
                    toExecute = new File(theKey.getRoot() + File.separator + "server_v2.bat");
                    useProcessBuilder(theKey.getRoot(), toExecute);
                }else{
                    NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(LoquendoSpeechEngine.class, "MSG_NO_REDIST"));
                    DialogDisplayer.getDefault().notify(msg);
                }
            }else if(org.apache.commons.lang3.SystemUtils.IS_OS_LINUX){
                toExecute = new File(theKey.getRoot() + File.separator + "loquendo_server_linux.exe");
                useProcessBuilder(theKey.getRoot(), toExecute);
            }else if(org.apache.commons.lang3.SystemUtils.IS_OS_MAC){
                toExecute = new File(theKey.getRoot() + File.separator + "loquendo_server_mac.exe");
                useProcessBuilder(theKey.getRoot(), toExecute);
            }
        } else if (theKey.getVersion() == -1) {
            // -1 means no marker file was found on any root.
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(LoquendoSpeechEngine.class, "MSG_NoHardwareKey"));
            DialogDisplayer.getDefault().notify(msg);
        } else {
            // The only other code checkLoquendoVersion returns is -2, from a failed serial check.
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(LoquendoSpeechEngine.class, "MSG_INVALID_KEY"));
            DialogDisplayer.getDefault().notify(msg);
        }

        // Stored whatever the outcome, including negative codes.
        version = theKey.getVersion();
    }

    /**
     * Hex-encodes each byte as two lowercase digits, for example 0x0a as 0a and 0xff as ff; the &
     * 0xff maps negative bytes into 0 to 255.
     */
    private String asHex(byte buf[]) {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; i++) {
            // Long.toString gives a single digit below 16, so the leading zero keeps every byte at
            // two characters, which fromHexString relies on.
            if ((buf[i] & 0xff) < 0x10) {
                strbuf.append("0");
            }

            strbuf.append(Long.toString(buf[i] & 0xff, 16));
        }

        return strbuf.toString();
    }

    /**
     * Inverse of asHex: each pair of characters becomes one byte, so "0aff" gives 0x0a, 0xff; a
     * trailing odd character is ignored.
     */
    private byte[] fromHexString(String source) {
        byte[] result = new byte[source.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // A non-hex pair throws NumberFormatException, which decrypt catches and turns into
            // null.
            result[i] = (byte) Integer.parseInt(source.substring(i * 2, i * 2 + 2), 16);

        }

        return result;
    }

    /**
     * Encrypts with AES under a fixed 16-byte key, using the provider's default mode and padding
     * for plain "AES", and returns the result hex-encoded; any failure is logged and null is
     * returned.
     */
    private String encrypt(String in) {
        String result = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            byte[] keyBytes = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            SecretKeySpec k = new SecretKeySpec(keyBytes, "AES");
            try {
                cipher.init(Cipher.ENCRYPT_MODE, k);
                byte[] encrypted = cipher.doFinal(in.getBytes());
                // Hex encoding keeps the ciphertext printable so it can be sent as the bytes of a
                // string.
                result = asHex(encrypted);
            } catch (InvalidKeyException ex) {
                Logger.getLogger(LoquendoSpeechEngine.class.getName()).log(Level.SEVERE, null, ex);
            } catch (Exception e) {
                Logger.getLogger(LoquendoSpeechEngine.class.getName()).log(Level.SEVERE, null, e);
            }
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(LoquendoSpeechEngine.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchPaddingException ex) {
            Logger.getLogger(LoquendoSpeechEngine.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    /**
     * Reverses encrypt: it hex-decodes, decrypts with the same key and builds a string with the
     * platform default charset. Any failure, including malformed hex or bad padding, is logged and
     * null is returned.
     */
    private String decrypt(String in) {
        String result = null;
        try {

            Cipher cipher = Cipher.getInstance("AES");
            byte[] keyBytes = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            SecretKeySpec k = new SecretKeySpec(keyBytes, "AES");
            try {
                cipher.init(Cipher.DECRYPT_MODE, k);
                byte[] original = cipher.doFinal(fromHexString(in));
                result = new String(original);
            } catch (InvalidKeyException ex) {
                Logger.getLogger(LoquendoSpeechEngine.class.getName()).log(Level.SEVERE, null, ex);
            } catch (Exception e) {
                Logger.getLogger(LoquendoSpeechEngine.class.getName()).log(Level.SEVERE, null, e);
            }
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(LoquendoSpeechEngine.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchPaddingException ex) {
            Logger.getLogger(LoquendoSpeechEngine.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;

    }

    private void useProcessBuilder(final File lroot, final File bat) {
        // A live server thread means a server was started and is still producing output, so
        // repeated init calls do not launch a second copy.
        if (!SERVER_THREAD.isAlive()) {
            NEDDS_UNLOCK = true;
            Voices = null;
            SERVER_THREAD = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The arguments are the launcher path, the key root and the UDP port the
                        // requests use.
                        List<String> command = new ArrayList<String>();
                        command.add(bat.getAbsolutePath());
                        command.add(lroot.getAbsolutePath());
                        command.add(String.valueOf(DEFAULT_PORT));

                        ProcessBuilder builder = new ProcessBuilder(command);
                        // Runs in the key root so relative paths used by the launcher resolve
                        // there.
                        builder.directory(lroot);
                        final Process process = builder.start();
                        InputStream is = process.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader br = new BufferedReader(isr);
                        String line;
                        // Reads until the server closes its output; this keeps the thread alive
                        // for as long as that stream is open, which is what the isAlive check
                        // depends on.
                        while ((line = br.readLine()) != null) {
                            System.out.println("SERVER--- " + line);
                        }
                        System.out.println("SERVER TERMINATED!");
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                        Logger.getLogger(LoquendoSpeechEngine.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            SERVER_THREAD.start();
        }
    }

    //Controlla se al correttezza della lettura della chiave Ksenia
    private LoquendoKey checkLoquendoVersion() {
    	// Returns version 2 with its root if a root holds the server executable marker, or 1 if it
    	// holds the jar marker. It returns -2 if a listed USB device fails the serial check and -1
    	// if no root has a marker.
    	File[] roots = null;
        List<USBDevice> usbDevices = new ArrayList<USBDevice>();
        // On Windows the roots are every filesystem root, and USB devices come from WinUSBHelper.
        if (org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS) {
           roots = File.listRoots();
           usbDevices = WinUSBHelper.findMountedDevices();
           
        }else if(org.apache.commons.lang3.SystemUtils.IS_OS_LINUX){
           ArrayList <File> mountList = new ArrayList<File>();
           try{
           // On Linux the mount points come from the output of the mount command.
           Process mount = Runtime.getRuntime().exec("mount");
           BufferedReader br = new BufferedReader(new InputStreamReader(mount.getInputStream()));
            String line;
            try{
            while((line = br.readLine()) != null){
                // Takes the third space-separated field as the mount point; for example,
                // "/dev/sdb1 on /media/key type vfat" gives /media/key.
                mountList.add(new File(line.split(" ")[2]));
            }
            }finally{
                if(br!=null){
                    br.close();
                }
            }
           }catch(IOException ioex){
               System.out.println("mount command failed");
           }
           roots = mountList.toArray(new File [0]);          
        }else if(org.apache.commons.lang3.SystemUtils.IS_OS_MAC){
            ArrayList <File> mountList = new ArrayList<File>();
            FileSystem fileSystem = FileSystems.getDefault();
            for(FileStore store: fileSystem.getFileStores()){
                // Uses the text before the first "(" of the store's string form, trimmed, as its
                // mount point.
                List <String> pathSegments = Arrays.asList(store.toString().split("\\("));
                mountList.add(new File(pathSegments.get(0).trim()));         
            }            
            roots = mountList.toArray(new File [0]);
            try {
                // Any failure here leaves the USB list empty.
                usbDevices = MacOSUSBHelper.findMountedDevicesOsX();
            } catch (Exception ex) {
                
            }
       }
        File v1;
        File v2;
        // Roots are checked in order, and the first with a marker file decides the result.
        for (File root : roots) {
            //TODO scrivere con gli altri sistemi operativi
            v1 = new File(root.getPath() + File.separator + "LoquendoForKsenia.jar");
            v2 = new File(root.getPath() + File.separator + "loquendo_server_win.exe");
            System.out.println(v1.toString());
            System.out.println(v2.toString());
            // The version 2 marker is checked first, so a root holding both files counts as
            // version 2.
            if (v2.exists()) {
                // Every listed USB device must pass validateSerial; a single failure returns -2
                // even though a marker was found.
                for (USBDevice usb : usbDevices) {
                    if (!usb.validateSerial()) {
                        return new LoquendoKey(-2, null);
                    }
                }
                return new LoquendoKey(2, root);
            }
            if (v1.exists()) {
                for (USBDevice usb : usbDevices) {
                    if (!usb.validateSerial()) {
                        return new LoquendoKey(-2, null);
                    }
                }
                return new LoquendoKey(1, root);
            }
        }
        // No root held either marker file.
        return new LoquendoKey(-1, null);
    }

    //Informazioni sulla chiave loquendo
    private class LoquendoKey {

        /**
         * Version code: 2 or 1 for a found key, -1 when none is found, -2 when a serial fails.
         */
        private final int version;
        /**
         * The root holding the marker file; null for the negative codes.
         */
        private final File root;

        public LoquendoKey(int i, File r) {
            this.version = i;
            this.root = r;
        }

        public int getVersion() {
            return version;
        }

        public File getRoot() {
            return root;
        }

    }

}
