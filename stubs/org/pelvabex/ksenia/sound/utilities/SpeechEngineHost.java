/*
 * Does the host application's part with its speech engines, and no more: the start of this
 * plug-in. Arguments: VOICE TEXT.
 */
package org.pelvabex.ksenia.sound.utilities;

import java.util.Arrays;
import org.openide.util.Lookup;

public class SpeechEngineHost {

    public static void main(String[] args) {
        for (KseniaSpeechEngineProvider engine : Lookup.getDefault().lookupAll(KseniaSpeechEngineProvider.class)) {
            System.out.println(engine.getEngineName() + ": " + engine.getEngineDescription());
            engine.setParam("TTSDefaultVoice", args[0]);
            System.out.println("Voices: " + Arrays.toString(engine.getVoices()));
            engine.speakAsynch(args[1]);
            System.out.println("Compressed speech: " + engine.getCompressedSpeech(args[1]).length + " bytes");
        }
    }
}
