/*
 * Parses one comma-separated line into a word, optional space-separated phoneme letters (second
 * cell) and optional phoneme sounds (third cell), then serves them by index, returning null for
 * positions outside the arrays. Equality compares only the word, ignoring case, against either
 * another item or a plain String.
 */
package valvotix.apps.easyvsd;

public class DecodingItem {

    private String word;
    private String[] phonemeLetters;
    private String[] phonemeSounds;

    public DecodingItem(String line) {
        // For "cat, c a t, k ae t" this gives word "cat", letters [c, a, t] and sounds [k, ae, t].
        // Only the second and third cells are trimmed, so spaces around the word stay in it.
        String[] cells = line.split(",");

        this.word = cells[0];
        if (cells.length > 1) {
            this.phonemeLetters = cells[1].trim().split(" ");
        }
        if (cells.length > 2) {
            this.phonemeSounds = cells[2].trim().split(" ");
        }
    }

    public String getPhonemeSound(int i) {
        if (this.phonemeSounds != null && i >= 0 && i < this.phonemeSounds.length) {
            return this.phonemeSounds[i];
        }
        return null;
    }

    public SoundItem getWordAudio() {
        SoundItem sound = new SoundItem("Normal/" + this.word + ".mp3", SoundItem.soundType.word);
        return sound;
    }

    public String getPhonemeLetters(int i) {
        // Assumes the letters cell was parsed; check hasPronounciation before calling on a line
        // that had only one cell.
        if (i >= 0 && i < this.phonemeLetters.length) {
            return this.phonemeLetters[i];
        }
        return null;
    }

    public String getWord() {
        return this.word;
    }

    public boolean hasPronounciation() {
        return this.phonemeLetters != null && this.phonemeLetters.length > 0;
    }

    public int getPhonemeCount() {
        if (hasPronounciation()) {
            return this.phonemeLetters.length;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof DecodingItem) {
            result = ((DecodingItem) o).getWord().equalsIgnoreCase(this.getWord());
        }
        if (o instanceof String) {
            result = ((String) o).equalsIgnoreCase(this.getWord());
        }
        return result;
    }
}
