/*
 * Stand-in for the host application's class of the same name, which no registry serves:
 * just the methods that the speech-engine plug-in implements.
 */
package org.pelvabex.ksenia.sound.utilities;

import java.awt.Image;
import java.io.File;

public interface KseniaSpeechEngineProvider {

    String getEngineName();

    String getEngineDescription();

    Image getEngineImage();

    String getCopyrightNotice();

    byte[] getCompressedSpeech(String text);

    File getOutputWaveFile(String text);

    void speakAsynch(String text);

    String[] getVoices();

    void setParam(String key, Object value);
}
