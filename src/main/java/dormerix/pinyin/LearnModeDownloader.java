/*
 * An AsyncTask that downloads a LearnItem's zipped question set to external storage, extracts it
 * and deletes the archive. It then records the set through QuestionSetDao and opens
 * LearnModeActivity with its id. onPreExecute prepares the directory and the progress dialog,
 * doInBackground downloads and unzips, and onPostExecute finishes. The failed flag, set at any
 * step, makes every later step return early.
 */
package dormerix.pinyin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dormerix.pinyin.db.QuestionSetDao;
import dormerix.pinyin.quiz.LearnItem;
import dormerix.pinyin.util.AdUtils;
import dormerix.pinyin.util.ExternalStorage;

public class LearnModeDownloader extends AsyncTask<String, String, String> {
    LearnModeDescActivity activity;
    LearnItem item;
    ProgressDialog progressDialog;
    final int progressStart = 0;
    /**
     * Written in onPreExecute on the UI thread and in the download's catch on the worker thread,
     * then read by the later callbacks.
     */
    boolean failed = false;
    boolean initialized = false;
    /**
     * Set by prepareDirectory only when storage is mounted; when it stays null, failed stops
     * downloadFile before it is used.
     */
    String targetDir;

    LearnModeDownloader(LearnModeDescActivity act, LearnItem target) {
        activity = act;
        item = target;
        initialized = false;
    }

    /**
     * Writes every entry under location, checking each path with entryFile. Each entry is read
     * until ZipInputStream returns -1 at the end of that entry, and every chunk is written to the
     * file.
     */
    private void unzipFile(String location, String file) throws IOException {
        FileInputStream fin = new FileInputStream(location + file);
        BufferedInputStream bis = new BufferedInputStream(fin);
        ZipInputStream zin = new ZipInputStream(bis);
        ZipEntry ze = null;

        while ((ze = zin.getNextEntry()) != null) {
            if (ze.isDirectory())
                createDirectory(location, ze.getName());
            else {
                FileOutputStream fout = new FileOutputStream(entryFile(location, ze.getName()));
                int count;
                final int bufferSize = 1024;
                byte [] buf = new byte[bufferSize];
                while ((count = zin.read(buf)) != -1) {
                    fout.write(buf, 0, count);
                }
                fout.close();
                zin.closeEntry();
            }
        }
        zin.close();
    }

    // Resolve an archive entry inside the extraction directory
    private File entryFile(String location, String name) throws IOException {
        String base = new File(location).getCanonicalPath();
        File target = new File(location + name);
        String path = target.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(base + File.separator))
            throw new IOException("Zip entry outside target directory: " + name);
        return target;
    }

    /**
     * Returns true only when storage is mounted and the target directory already exists or mkdirs
     * creates it.
     */
    private boolean prepareDirectory() {
        ExternalStorage storage = new ExternalStorage();

        if (storage.mounted) {
            // prepare to save files
            targetDir = storage.directory.getPath() + "/" + activity.getString(R.string.sdcard_directory);
            File directory = new File(targetDir);
            boolean dirReady = true;

            if (!directory.exists())
                if (!directory.mkdirs())
                    dirReady = false;

            return dirReady;
        }

        return false;
    }

    // Create directory if it does not exist
    private void createDirectory(String location, String name) throws IOException {
        File directory = entryFile(location, name);
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
    }

    protected String downloadFile(String... urls) {
        // The urls argument is ignored; the file name always comes from item.
        if (failed)
            return null;

        try {
            String totalUrl = "https://downloads.example/" + item.file;
            URL url = new URL(totalUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.connect(); // connect
            int fileLength = urlConnection.getContentLength(); // get file length

            FileOutputStream fileOutput = new FileOutputStream(new File(targetDir + "/", item.file));
            InputStream inputStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            long total = 0;
            int bufferLength = 0;
            while ((bufferLength = inputStream.read(buffer)) > 0 ) {
                total += bufferLength;
                // The percent is computed from the bytes read so far; for example, 512 of 2048
                // bytes publishes "25".
                publishProgress("" + (int) ((total * 100) / fileLength));
                fileOutput.write(buffer, 0, bufferLength);
            }

            fileOutput.close();

            unzipFile(targetDir + "/", item.file);
            // The archive is deleted only after extraction completes without an exception.
            new File(targetDir + "/", item.file).delete();
        } catch (Exception e) {
            failed = true;
            // Any exception during the download or the unzip lands here; the toast goes through
            // runOnUiThread because this code runs on the worker thread.
            progressDialog.dismiss();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.download_server_fail, Toast.LENGTH_SHORT).show();
                }
            });
        }

        return null;
    }

    /**
     * Runs on the UI thread and acts only on success: it records the set, shows the start button
     * and launches the learning screen.
     */
    protected void onDownloadFinished(String data) {
        if (failed)
            return;

        progressDialog.dismiss();

        String title = AdUtils.pickByLocale(item);
        Toast.makeText(activity, title + " " + activity.getString(R.string.download_complete), Toast.LENGTH_SHORT).show();

        QuestionSetDao.insertSet(activity, item);
        activity.startButton.setVisibility(View.VISIBLE);
        Intent i = new Intent(activity, LearnModeActivity.class);
        // pass the question set id
        i.putExtra("QS_ID", item.id);
        activity.startActivity(i);
    }

    protected void updateProgress(String... progress) {
        if (failed)
            return;

        // Progress strings are integer percents produced in downloadFile, matching the dialog's
        // maximum of 100.
        progressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected String doInBackground(String... search) {
        return downloadFile(search);
    }

    @Override
    protected void onPostExecute(String result) {
        onDownloadFinished(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // If the directory cannot be prepared, no dialog is created, and because failed is set,
        // the later steps return before they ever touch progressDialog.
        failed = false;
        if (!prepareDirectory()) {
            failed = true;
            Toast.makeText(activity, R.string.download_sdcard_writefail, Toast.LENGTH_SHORT).show();
        } else {
            progressDialog = new ProgressDialog(LearnModeDownloader.this.activity);
            progressDialog.setMessage(activity.getString(R.string.downloading));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        updateProgress(progress);
    }
}
