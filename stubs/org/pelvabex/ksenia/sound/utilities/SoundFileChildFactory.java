/*
 * Stand-in for the host application's class of the same name, which no registry serves:
 * only the audio compression that the speech-engine plug-in calls.
 */
package org.pelvabex.ksenia.sound.utilities;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public class SoundFileChildFactory {

    public static byte[] compressAudio(byte[] audio) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(audio);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}
