/*
 * Runs one FFmpeg command off the main thread, then hands its return code and the library's last
 * command output to the callback on the main thread.
 */
package app.core;

import android.os.AsyncTask;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

/**
 * Runs one FFmpeg command in the background and hands its result to the callback.
 */
public class CommandTask extends AsyncTask<String, Integer, Integer> {
    private final CommandCallback callback;
    private String output;

    public CommandTask(CommandCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... arguments) {
        int returnCode = FFmpeg.execute(arguments);
        // Kept in a field because doInBackground can return only the code.
        output = Config.getLastCommandOutput();
        return returnCode;
    }

    @Override
    protected void onPostExecute(Integer returnCode) {
        callback.apply(returnCode, output);
    }
}
