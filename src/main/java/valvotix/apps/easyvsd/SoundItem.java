/*
 * Pairs a sound file name with a soundType category and resolves that name to a file in a Decoding
 * folder under the public DCIM directory.
 */
package valvotix.apps.easyvsd;

import android.os.Environment;

import java.io.File;

public class SoundItem {
    public enum soundType { silence, stop, hold, word, none }

    public String filename;
    public soundType type;

    public SoundItem(String filename, soundType type){
        this.filename = filename;
        this.type = type;
    }

    public String getPath(){
        return  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Decoding").getPath() + File.separator + filename;
    }
}
