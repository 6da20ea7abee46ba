/*
 * An AsyncTask: doInBackground deletes each path on a worker thread, and onPostExecute passes the
 * combined result to the callback on the main thread.
 */
package com.mivorio.dev665279.app975260;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteFileCallback
    {
        void onComplete(boolean Okay);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean okay = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A path with no file counts as deleted. Only an existing file that fails to delete
            // makes the result false; for example, paths [missing, undeletable] give false.
            if (file.exists() && !file.delete()) okay = false;
        }
        return okay;
    }

    @Override
    protected void onPostExecute(Boolean okay)
    {
        if (callback != null) callback.onComplete(okay);
    }
}
