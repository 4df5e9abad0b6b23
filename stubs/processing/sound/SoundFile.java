/*
 * Stand-in for SoundFile of the Processing Sound library, which no registry here serves. It has
 * only the members the sketch calls: the file is read through PApplet.createInput, decoded to PCM
 * with Java Sound (MP3 through mp3spi) and played once on the default output.
 */
package processing.sound;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import processing.core.PApplet;

public class SoundFile {
  private Clip clip;

  public SoundFile(PApplet parent, String path) {
    try (InputStream in = parent.createInput(path)) {
      AudioInputStream coded = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
      AudioFormat f = coded.getFormat();
      AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
      byte[] data = AudioSystem.getAudioInputStream(pcm, coded).readAllBytes();
      clip = AudioSystem.getClip();
      clip.open(pcm, data, 0, data.length);
    } catch (Exception e) {
      System.err.println("SoundFile: " + path + " cannot be played: " + e);
    }
  }

  public void play() {
    if (clip != null) {
      clip.setFramePosition(0);
      clip.start();
    }
  }
}
