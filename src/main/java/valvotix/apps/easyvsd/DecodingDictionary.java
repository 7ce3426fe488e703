package valvotix.apps.easyvsd;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles the creation and execution of the built-in PlayTalk sound dictionary
 *
 */
public class DecodingDictionary {
    ArrayList<DecodingItem> dictionary = new ArrayList<>();
    String dictFilePath;
    HashMap<String, SoundItem> soundDictionary;

    /** Create a decoding dictionary from an existing dictionary
     * @param dictFile Existing dictionary to use
     */
    public DecodingDictionary(String dictFile) {
        // A path that does not exist leaves dictFilePath null, so the word dictionary stays empty
        // while the sound table is still filled.
        soundDictionary = new HashMap<>();
        if (new File(dictFile).exists()) {
            dictFilePath = dictFile;
        }
        loadDictionaryFromFile();
        buildSoundDictionary();
    }

    //private functions

    /** Reload the dictionary from file
     * @return Always false
     */
    private boolean loadDictionaryFromFile() {
        // verify we have a dictionary to load
        if (!TextUtils.isEmpty(dictFilePath)) {
            // attempt to load the dictionary
            File checkDict = new File(dictFilePath);
            if (checkDict.exists()) {
                try {
                    FileInputStream dictIn = new FileInputStream(checkDict);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(dictIn));
                    while (true) {
                        String line = reader.readLine();
                        // reading stops at the end of the file or at the first empty line
                        if (TextUtils.isEmpty(line)) { return (false); }
                        DecodingItem newItem = new DecodingItem(line);
                        // contains() and indexOf() compare with DecodingItem.equals and scan the
                        // list linearly, keeping the first equal item.
                        if (!dictionary.contains(newItem)) {
                            dictionary.add(newItem);
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return (false);
    }

    /** Return the decoding item for the specified text (word)
     * @param text Text to find decoding for
     * @return Decoding object if found; NULL otherwise
     */
    public DecodingItem getDecodeItem(String text) {
        // Looks up a probe item built from the text. A match therefore depends on how DecodingItem
        // compares, and the first equal entry is returned.
        int dictEntry = dictionary.indexOf(new DecodingItem(text));
        if (dictEntry >= 0) {
            return (dictionary.get(dictEntry));
        } else {
            return(null);
        }
    }

    /** Return whether or not a word is contained in the dictionary
     * @param text Text to search for
     * @return TRUE if found, FALSE otherwise
     */
    public boolean containsWord(String text) {
        int dictEntry = dictionary.indexOf(new DecodingItem(text));
        return (dictEntry >= 0);
    }

    /** Load a file list into a hash map for faster retrieval
     */
    private void buildSoundDictionary() {
        // Several keys share one sound file, such as "a" and "ae". Each put stores its own
        // SoundItem, so a type change on one key does not affect the others.
        soundDictionary.put("a", new SoundItem("Letter/a.mp3", SoundItem.soundType.hold));
        soundDictionary.put("ae", new SoundItem("Letter/a.mp3", SoundItem.soundType.hold));
        soundDictionary.put("ô", new SoundItem("Letter/o.mp3", SoundItem.soundType.hold));
        soundDictionary.put("ao", new SoundItem("Letter/o.mp3", SoundItem.soundType.hold));
        soundDictionary.put("ä", new SoundItem("Letter/o.mp3", SoundItem.soundType.hold));
        soundDictionary.put("ax", new SoundItem("Letter/o.mp3", SoundItem.soundType.hold));
        soundDictionary.put("b", new SoundItem("Letter/b.mp3", SoundItem.soundType.stop));
        soundDictionary.put("d", new SoundItem("Letter/d.mp3", SoundItem.soundType.stop));
        soundDictionary.put("ē", new SoundItem("Letter/ea.mp3", SoundItem.soundType.hold));
        soundDictionary.put("e", new SoundItem("Letter/e.mp3", SoundItem.soundType.hold));
        soundDictionary.put("eh", new SoundItem("Letter/e.mp3", SoundItem.soundType.hold));
        soundDictionary.put("f", new SoundItem("Letter/f.mp3", SoundItem.soundType.hold));
        soundDictionary.put("g", new SoundItem("Letter/g.mp3", SoundItem.soundType.stop));
        soundDictionary.put("h", new SoundItem("Letter/h.mp3", SoundItem.soundType.hold));
        soundDictionary.put("hh", new SoundItem("Letter/h.mp3", SoundItem.soundType.hold));
        soundDictionary.put("i", new SoundItem("Letter/i.mp3", SoundItem.soundType.hold));
        soundDictionary.put("ih", new SoundItem("Letter/i.mp3", SoundItem.soundType.hold));
        soundDictionary.put("k", new SoundItem("Letter/k.mp3", SoundItem.soundType.stop));
        soundDictionary.put("ks", new SoundItem("Letter/x.mp3", SoundItem.soundType.stop));
        soundDictionary.put("l", new SoundItem("Letter/l.mp3", SoundItem.soundType.hold));
        soundDictionary.put("m", new SoundItem("Letter/m.mp3", SoundItem.soundType.hold));
        soundDictionary.put("n", new SoundItem("Letter/n.mp3", SoundItem.soundType.hold));
        soundDictionary.put("ō", new SoundItem("Letter/oa.mp3", SoundItem.soundType.hold));
        soundDictionary.put("oi", new SoundItem("Letter/oi.mp3", SoundItem.soundType.hold));
        soundDictionary.put("p", new SoundItem("Letter/p.mp3", SoundItem.soundType.stop));
        soundDictionary.put("r", new SoundItem("Letter/r.mp3", SoundItem.soundType.hold));
        soundDictionary.put("s", new SoundItem("Letter/s.mp3", SoundItem.soundType.hold));
        soundDictionary.put("t", new SoundItem("Letter/t.mp3", SoundItem.soundType.stop));
        soundDictionary.put("ə", new SoundItem("Letter/u.mp3", SoundItem.soundType.hold));
        soundDictionary.put("uh", new SoundItem("Letter/u.mp3", SoundItem.soundType.hold));
        soundDictionary.put("v", new SoundItem("Letter/v.mp3", SoundItem.soundType.hold));
        soundDictionary.put("w", new SoundItem("Letter/w.mp3", SoundItem.soundType.hold));
        soundDictionary.put("y", new SoundItem("Letter/y.mp3", SoundItem.soundType.stop));
        soundDictionary.put("z", new SoundItem("Letter/z.mp3", SoundItem.soundType.hold));
    }

    /**
     * Return the item to display for a specific sound
     * @param sound Sound to find the graphic for
     * @param type Sound type to apply, or none to keep the item's own type
     * @return The sound item, or NULL if the sound is unknown
     */
    public SoundItem getPathForSound(String sound, SoundItem.soundType type) {
        SoundItem sndItem;
        // A null sound, as a word listed without sounds gives, is unknown. Surrounding spaces are
        // ignored.
        if (sound == null) return null;
        sound = sound.trim();
        if (!soundDictionary.containsKey(sound)) {
            sndItem = null;
            // loop through to get a case insensitive match
            for (Map.Entry<String, SoundItem> entry : soundDictionary.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(sound)) {
                    sndItem = entry.getValue();
                    break;
                }
            }
        } else {
            sndItem = soundDictionary.get(sound);
        }

        // set type if one was provided
        if (sndItem != null && type != SoundItem.soundType.none) {
            // The type is written into the stored item itself, so it stays in effect for later
            // lookups that pass none.
            sndItem.type = type;
        }

        return (sndItem);
    }

    /** Overloaded method of getPathForSound(String, soundType) that keeps
     * the item's own type.
     * @param sound Sound to search for
     * @return Sound item associated with the requested sound
     */
    public SoundItem getPathForSound(String sound) {
        // Returns whatever type the stored item currently has, which may have been set by an
        // earlier call.
        return(getPathForSound(sound, SoundItem.soundType.none));
    }
}
