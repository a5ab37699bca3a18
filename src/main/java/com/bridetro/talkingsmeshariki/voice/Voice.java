package com.bridetro.talkingsmeshariki.voice;

/**
 * One voice the character repeats speech in: SoundTouch's pitch (semitones), rate and tempo
 * changes (percent), and a factor on the normalised level. The id is the VOICE product's
 * productIdInCategory.
 */
public class Voice {
  private final String id;
  private final int pitch;
  private final int rate;
  private final int tempo;
  private final double levelMagnifier;

  public Voice(String id, int pitch, int rate, int tempo, double levelMagnifier) {
    this.id = id;
    this.pitch = pitch;
    this.rate = rate;
    this.tempo = tempo;
    this.levelMagnifier = levelMagnifier;
  }

  public String getId() {
    return id;
  }

  public int getPitch() {
    return pitch;
  }

  public int getRate() {
    return rate;
  }

  public int getTempo() {
    return tempo;
  }

  public double getLevelMagnifier() {
    return levelMagnifier;
  }
}
