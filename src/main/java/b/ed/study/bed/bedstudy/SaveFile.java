/*
 * Lets the user fetch one document and open it in the reader. onCreate reads the pdfLink extra,
 * turns share links into direct download links and works out the local file name, then
 * downloadORview looks for that file in the folder named by folderNameToSave under the public
 * Downloads directory. If the file is there, the reader activity is started with its path. If not,
 * the download button queues a DownloadManager request to that same folder. A background thread
 * then polls the request's status and posts progress, success or failure to the main thread. The
 * volatile downloading flag is what connects the polling thread, the posted UI updates and the
 * back-press handler.
 */
package b.ed.study.bed.bedstudy;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;

public class SaveFile extends AppCompatActivity {
    ProgressDialog progressDialog;
    Button bDownload, bViewPdfFiles;
    PDFDoc pdfDoc;
    /**
     * Stays "noFile" only until onCreate replaces it. onCreate always assigns it from the link, so
     * lookup and download both use the derived name.
     */
    String fileNameTosave = "noFile";
    /**
     * A subfolder path joined to Environment.DIRECTORY_DOWNLOADS. It starts with a slash so that
     * plain concatenation gives a nested path, and the lookup in filefound and the download
     * destination must build it the same way.
     */
    String folderNameToSave = "/.qbzA";
    /**
     * Empty until filefound finds a match and stores the file's absolute path here. A reader
     * launch from the view button before that passes an empty path.
     */
    String rsdPath = "";
    DownloadManager downloadManager;
    /**
     * Overwritten by the intent extra in onCreate before any use, so this initial value is never
     * downloaded.
     */
    String pdfLink = "https://files.example/s/sample/sample.pdf?dl=1";
    /***************************Download Stat************************/
    LinearLayout llProgressbar;
    private TextView downloadedSizeView;
    private TextView totalSizeView;
    private TextView percentageView;
    private ProgressBar downloadProgressBar;
    private int downloadedSizeColor;
    private int totalSizeColor;
    private int percentageColor;
    private Button cancelButton;
    /**
     * Set by enqueue in downloadITProgress. The cancel button, onBackPressed and the polling query
     * all use this id to refer to the same request.
     */
    private long downloadID;
    /**
     * Written both by the polling thread and by runnables on the main thread. Volatile makes a
     * false written on the main thread visible to the loop condition on the worker thread.
     */
    private volatile boolean downloading;
    /***************************Download Stat************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_file);
        pdfLink = getIntent().getStringExtra("pdfLink");
        // getStringExtra returns null when the extra is absent, so this activity needs a pdfLink
        // extra or replace throws. Rewriting dl=0 to dl=1 happens before the branches below, so it
        // also affects the file name derived from the URL.
        pdfLink = pdfLink.replace("dl=0","dl=1");
        // Turn share links into direct download links and derive the local file name
        if (pdfLink.contains("https://drive.google.com/open?id=")) {
            fileNameTosave =pdfLink.replace("https://drive.google.com/open?id=","");
            pdfLink="https://drive.google.com/uc?authuser=0&id="+fileNameTosave+"&export=download";
        }else if(pdfLink.contains("https://drive.google.com/file/d/")){
            // The two usp tails are stripped one after the other, so file/d/ID/view?usp=drivesdk
            // and file/d/ID/view?usp=sharing both leave just ID as the name.
            fileNameTosave =pdfLink.replace("https://drive.google.com/file/d/","");
            fileNameTosave =fileNameTosave.replace("/view?usp=drivesdk","");
            fileNameTosave =fileNameTosave.replace("/view?usp=sharing","");
            pdfLink="https://drive.google.com/uc?authuser=0&id="+fileNameTosave+"&export=download";
        }else if(pdfLink.contains("drive")){
            // Any other link containing "drive": file/d/ links are taken above, so the whole
            // link text, less a "/view?usp=sharing" tail, becomes the file name.
            fileNameTosave =pdfLink.replace("https://drive.google.com/file/d/","");
            fileNameTosave =fileNameTosave.replace("/view?usp=sharing","");
            pdfLink="https://drive.google.com/uc?authuser=0&id="+fileNameTosave+"&export=download";
        }else{
            // Worked example: a link ending in /Doc_id_12-3.pdf?dl=1 gives "Doc_id_12-3.pdf?dl=1".
            // Removing .pdf, Doc_id_ and ?dl= then leaves "12-31", because the digit after dl=
            // stays. Dropping - and % gives "1231", and the line below makes it "1231.rsd".
            fileNameTosave = pdfLink.substring(pdfLink.lastIndexOf("/") + 1);
            fileNameTosave = fileNameTosave.replace(".pdf", "");
            fileNameTosave = fileNameTosave.replace("Doc_id_", "");
            fileNameTosave = fileNameTosave.replace("?dl=", "");
            fileNameTosave = fileNameTosave.replace("-", "");
            fileNameTosave = fileNameTosave.replace("%", "");
            fileNameTosave = fileNameTosave + ".rsd";
        }
        bDownload = findViewById(R.id.bDownload);
        bViewPdfFiles = findViewById(R.id.bViewPdfFiles);
        llProgressbar = findViewById(R.id.llProgressbar);
        // Network state is checked only at click time. Without a connection the click shows a
        // toast and no request is queued.
        bDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkAvailable()) {
                    downloadITProgress(pdfLink, fileNameTosave);
                } else {
                    Toast.makeText(SaveFile.this, "Check Your internet", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Passes the current field values. rsdPath is filled only when filefound matched, so this
        // relies on the earlier lookup.
        bViewPdfFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRSDreader(rsdPath,folderNameToSave,fileNameTosave);
            }
        });
        // Must run after the findViewById calls above, because downloadORview hides llProgressbar
        // when the file is found.
        downloadORview();
    }

    @Override
    public void onBackPressed() {
        // Only an active download is removed. The manager is fetched again here because the field
        // is set only after a download starts.
        if (downloading) {
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadManager.remove(downloadID);
            Toast.makeText(this, "Downlooad Cancelded", Toast.LENGTH_SHORT).show();
        }
        super.onBackPressed();
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, so the null check alone
     * means offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Same check as downloadORview, except that a found file only switches the buttons and does
     * not open the reader.
     */
    public void downloadORviewOLD() {
        Button btnDL = findViewById(R.id.bDownload);
        Button bViewPdfFiles = findViewById(R.id.bViewPdfFiles);
        if (filefound()) {
            // Here we have already the pdf downloaded.
            btnDL.setVisibility(View.GONE);
            bViewPdfFiles.setVisibility(View.VISIBLE);
            llProgressbar.setVisibility(View.GONE);

        } else {
            bViewPdfFiles.setVisibility(View.GONE);
            btnDL.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Called once from onCreate. When the file exists the reader is launched at once, so the view
     * button mainly serves a return to this screen. When it does not exist, only the download
     * button is shown.
     */
    public void downloadORview()
    {
        Button btnDL = findViewById(R.id.bDownload);
        Button bViewPdfFiles = findViewById(R.id.bViewPdfFiles);
        if (filefound()) {
            // Here we have already the pdf downloaded.
            btnDL.setVisibility(View.GONE);
            bViewPdfFiles.setVisibility(View.VISIBLE);
            llProgressbar.setVisibility(View.GONE);
            openRSDreader(rsdPath, folderNameToSave, fileNameTosave);

        } else {
            bViewPdfFiles.setVisibility(View.GONE);
            btnDL.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Unlike downloadORview, a found file opens the reader without changing which buttons are
     * visible.
     */
    public void downloadORviewNew()
    {
        Button btnDL = findViewById(R.id.bDownload);
        Button bViewPdfFiles = findViewById(R.id.bViewPdfFiles);
        if (filefound()) {
            // Here we have already the pdf downloaded.
            openRSDreader(rsdPath, folderNameToSave, fileNameTosave);

        } else {
            bViewPdfFiles.setVisibility(View.GONE);
            btnDL.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Same name-based scan as filefound, and it also stores the match in pdfDoc and rsdPath.
     */
    private boolean filefoundOLD() {
        // This is for load the files according with a search by name.
        if (haveStoragePermission()) {
            String carpetaPdf;
            carpetaPdf = Environment.DIRECTORY_DOWNLOADS + folderNameToSave;
            File directory = Environment.getExternalStoragePublicDirectory(carpetaPdf);
            ArrayList<PDFDoc> finaldirectory = new ArrayList<>();

            if (directory.exists()) {
                File[] files = directory.listFiles();

                for (int i = 0; files != null && i < files.length; i++) {
                    File file = files[i];

                    if (file.getName().equals(fileNameTosave)) {
                        pdfDoc = new PDFDoc();
                        pdfDoc.setName(file.getName());
                        pdfDoc.setPath(file.getAbsolutePath());
                        finaldirectory.add(pdfDoc);
                        rsdPath = pdfDoc.getPath();
                        return true;
                    }
                }
            }
        } else {
            haveStoragePermission();
        }
        return false;
    }
    /**
     * The file is matched by its exact name, fileNameTosave, and its path is stored in rsdPath.
     * The method returns false while storage permission is not yet granted, so a first launch
     * shows the download button even if the file exists.
     */
    private boolean filefound() {
        // This is for load the files according with a search by name.
        if (haveStoragePermission()) {
            String carpetaPdf;
            // Environment.DIRECTORY_DOWNLOADS plus folderNameToSave names the same location that
            // downloadITProgress passes to setDestinationInExternalPublicDir, so a finished
            // download is found here on the next lookup.
            carpetaPdf = Environment.DIRECTORY_DOWNLOADS + this.folderNameToSave;
            File directory = Environment.getExternalStoragePublicDirectory(carpetaPdf);
            ArrayList<PDFDoc> finaldirectory = new ArrayList<>();

            if (directory.exists()) {
                // listFiles returns null when the path exists but cannot be listed; that counts as
                // not found.
                File[] files = directory.listFiles();

                for (int i = 0; files != null && i < files.length; i++) {
                    File file = files[i];

                    // The match is exact and case-sensitive. A partial download that already sits
                    // under the same name also counts as found.
                    if (file.getName().equals(this.fileNameTosave)) {
                        pdfDoc = new PDFDoc();
                        pdfDoc.setName(file.getName());
                        pdfDoc.setPath(file.getAbsolutePath());
                        finaldirectory.add(pdfDoc);
                        // Stored in a field so the view button and downloadORview can hand the
                        // path to the reader without scanning again.
                        this.rsdPath = pdfDoc.getPath();
                        return true;
                    }
                }
            }
        } else {
            haveStoragePermission();
        }
        return false;
    }
    /**
     * Returns true right away below API 23, where storage permission is granted at install.
     */
    public boolean haveStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The Log.e calls report both success and failure at error level under the same tag.
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error", "You have permission");
                return true;
            } else {

                Log.e("Permission error", "You have asked for permission");
                // The request is asynchronous and the method returns false before the user
                // answers. Request code 1 is shared with haveNetworkPermission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.e("Permission error", "You already have the permission");
            return true;
        }
    }

    /**
     * Uses the same pattern as haveStoragePermission, including request code 1, for the network
     * state permission.
     */
    public boolean haveNetworkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error", "You have permission");
                return true;
            } else {

                Log.e("Permission error", "You have asked for permission");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_NETWORK_STATE}, 1);
                return false;
            }
        } else {
            Log.e("Permission error", "You already have the permission");
            return true;
        }
    }

    /**
     * The parameters shadow the fields of the same names. The extra keys are what the reader
     * activity receives. The link travels under the key pdfLINK and comes from the pdfLink field,
     * not from a parameter.
     */
    public void openRSDreader(String rsdPath,String folderNameToSave,String fileNameTosave) {
        Intent intent = new Intent(this, RSDreader.class);
        intent.putExtra("rsdPath", rsdPath);
        intent.putExtra("folderNameToSave", folderNameToSave);
        intent.putExtra("fileNameTosave", fileNameTosave);
        intent.putExtra("pdfLINK", pdfLink);
        startActivity(intent);
    }
    /**
     * Earlier form of downloadITProgress. The download button stays hidden from the start, and the
     * cancel button only makes the progress row and download button visible again.
     */
    public void downloadITProgressOLD(String pdfLink, String fileNameTosave) {
        this.downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri Download_Uri = Uri.parse(pdfLink);
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
        //Set the local destination for the downloaded file to a path within the public Downloads directory
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // The destination is relative to the public Downloads directory, for example "/.qbzA" +
        // "/" + "1231.rsd" under it. That keeps the download and the filefound lookup pointing at
        // one file.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, this.folderNameToSave + "/" + fileNameTosave);
        downloadID = downloadManager.enqueue(request);
        bDownload.setVisibility(View.GONE);

        downloadedSizeView = findViewById(R.id.downloadedSize);
        totalSizeView = findViewById(R.id.totalSize);
        percentageView = findViewById(R.id.percentage);
        downloadProgressBar = findViewById(R.id.downloadProgressBar);
        downloadedSizeColor = Color.BLACK;
        totalSizeColor = Color.BLACK;
        percentageColor = Color.BLACK;
        downloadedSizeView.setTextColor(ColorStateList.valueOf(downloadedSizeColor));
        totalSizeView.setTextColor(ColorStateList.valueOf(totalSizeColor));
        percentageView.setTextColor(ColorStateList.valueOf(percentageColor));
        llProgressbar = findViewById(R.id.llProgressbar);
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadManager != null) {
                    downloadManager.remove(downloadID);
                }
                llProgressbar.setVisibility(View.VISIBLE);
                bDownload.setVisibility(View.VISIBLE);

            }
        });
        // Poll the download status and update the progress views on the main thread
        new Thread(){
            @Override
            public void run() {
                downloading = true;
                do {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadID);
                    Cursor cursor = downloadManager.query(q);
                    if (cursor.moveToFirst()) {
                        final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        final int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        // Reads the byte counts with getInt, while downloadITProgress reads them
                        // with getLong.
                        final long bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final long bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        final long download_percentage;
                        if (bytes_total <= 0) {
                            download_percentage = 0;
                        } else {
                            download_percentage = (bytes_downloaded * 100l) / bytes_total;
                        }
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloading = false;
                                    llProgressbar.setVisibility(View.GONE);
                                    bViewPdfFiles.setVisibility(View.VISIBLE);
                                } else if(status==DownloadManager.STATUS_FAILED){
                                    downloading = false;
                                    downloadedSizeView.setText("");
                                    totalSizeView.setText("");
                                    percentageView.setText("");
                                    downloadProgressBar.setIndeterminate(true);
                                    llProgressbar.setVisibility(View.VISIBLE);
                                    bDownload.setVisibility(View.VISIBLE);
                                } else if (status == DownloadManager.STATUS_RUNNING) {
                                    downloading = true;
                                    downloadProgressBar.setIndeterminate(false);
                                    downloadedSizeView.setText(String.format("%.3fMB", bytes_downloaded * 1.00 / 1024 / 1024));
                                    totalSizeView.setText(String.format("%.2fMB", bytes_total * 1.00 / 1024 / 1024));
                                    percentageView.setText((int) download_percentage + "%");
                                    downloadProgressBar.setProgress((int) download_percentage);
                                    bDownload.setVisibility(View.GONE);
                                    bViewPdfFiles.setVisibility(View.GONE);
                                }else {
                                    downloading = true;
                                    downloadedSizeView.setText("");
                                    totalSizeView.setText("");
                                    percentageView.setText("");
                                    downloadProgressBar.setIndeterminate(true);
                                }
                            }
                        });
                    } else {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                downloading = false;
                                downloadedSizeView.setText("0MB");
                                totalSizeView.setText("0MB");
                                percentageView.setText("0%");
                                downloadProgressBar.setProgress(0);
                                llProgressbar.setVisibility(View.VISIBLE);
                                bDownload.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                    cursor.close();
                } while (downloading && !isDestroyed());
            }
        }.start();
    }
    /**
     * Queues the download with a hidden system notification, so the progress views here are the
     * only progress shown. It then wires the cancel button and starts a thread that polls the
     * request until it finishes, fails, disappears or the activity is destroyed.
     */
    public void downloadITProgress(String pdfLink, String fileNameTosave) {
        downloadProgressBar = findViewById(R.id.downloadProgressBar);
        this.downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri Download_Uri = Uri.parse(pdfLink);
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
        //Set the local destination for the downloaded file to a path within the public Downloads directory
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // Gives the same folder and name that filefound later scans for, so a completed download
        // is found on the next launch.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, this.folderNameToSave + "/" + fileNameTosave);
        // enqueue returns at once with an id and the transfer runs in the system service. All
        // later status comes from querying by this id.
        downloadID = downloadManager.enqueue(request);
        downloadedSizeView = findViewById(R.id.downloadedSize);
        totalSizeView = findViewById(R.id.totalSize);
        percentageView = findViewById(R.id.percentage);
        downloadProgressBar = findViewById(R.id.downloadProgressBar);
        downloadedSizeColor = Color.BLACK;
        totalSizeColor = Color.BLACK;
        percentageColor = Color.BLACK;
        downloadedSizeView.setTextColor(ColorStateList.valueOf(downloadedSizeColor));
        totalSizeView.setTextColor(ColorStateList.valueOf(totalSizeColor));
        percentageView.setTextColor(ColorStateList.valueOf(percentageColor));
        llProgressbar = findViewById(R.id.llProgressbar);
        cancelButton = findViewById(R.id.cancelButton);
        // After remove, the next poll finds no row for downloadID. The empty-cursor branch then
        // clears downloading, which ends the loop.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadManager != null) {
                    // The check guards the case where the manager was never fetched, though this
                    // listener is installed after it is set.
                    downloadManager.remove(downloadID);
                }
                downloadedSizeView.setText("0MB");
                totalSizeView.setText("0MB");
                percentageView.setText("0%");
                downloadProgressBar.setProgress(0);
                llProgressbar.setVisibility(View.VISIBLE);
                bDownload.setVisibility(View.VISIBLE);
                bViewPdfFiles.setVisibility(View.INVISIBLE);
            }
        });
        // Poll the download status and update the progress views on the main thread
        new Thread() {
            @Override
            public void run() {
                // downloading is set once here; the loop ends when a posted runnable clears it
                // or the screen is destroyed. The loop has no delay between queries.
                downloading = true;
                do {
                    showDialog(0);
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadID);
                    Cursor cursor = downloadManager.query(q);
                    // An empty cursor means no record exists for downloadID, for example after the
                    // cancel button or onBackPressed removed it.
                    if (cursor.moveToFirst()) {
                        final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        final int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        final long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        final long download_percentage;
                        // The total size is not yet known early in a download and is then not
                        // positive. This guard avoids dividing by zero and shows 0 percent
                        // meanwhile.
                        if (bytes_total <= 0) {
                            download_percentage = 0;
                        } else {
                            // Multiplying before dividing keeps integer precision. For example,
                            // 512000 of 2048000 bytes gives 51200000 / 2048000 = 25.
                            download_percentage = (bytes_downloaded * 100l) / bytes_total;
                        }
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                // Paused or pending downloads leave the views unchanged and keep
                                // the loop running.
                                if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING) {
                                    Log.i("ColumnStatusTage2", "statusDownloadManager.STATUS_PAUSED"+reason);
                                    downloading = true;
                                } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    Log.i("ColumnStatusTage2", "statusDownloadManager.STATUS_SUCCESSFUL"+reason);
                                    downloading = false;
                                    llProgressbar.setVisibility(View.GONE);
                                    bViewPdfFiles.setVisibility(View.VISIBLE);
                                } else if (status == DownloadManager.STATUS_FAILED) {
                                    Log.i("ColumnStatusTage2", "statusDownloadManager.STATUS_FAILED"+reason);
                                    downloading = false;
                                    downloadedSizeView.setText("");
                                    totalSizeView.setText("");
                                    percentageView.setText("");
                                    downloadProgressBar.setIndeterminate(true);
                                    llProgressbar.setVisibility(View.VISIBLE);
                                    bDownload.setVisibility(View.VISIBLE);
                                } else if (status == DownloadManager.STATUS_RUNNING) {
                                    Log.i("ColumnStatusTage2", "statusDownloadManager.STATUS_RUNNING"+reason);
                                    downloading = true;
                                    downloadProgressBar.setIndeterminate(false);
                                    downloadProgressBar.setProgress((int) download_percentage);
                                    // 1048576 bytes prints as "1.000MB" here and as "1.00MB" in
                                    // the total, because of the differing format precision.
                                    downloadedSizeView.setText(String.format("%.3fMB", bytes_downloaded * 1.00 / 1024 / 1024));
                                    totalSizeView.setText(String.format("%.2fMB", bytes_total * 1.00 / 1024 / 1024));
                                    percentageView.setText((int) download_percentage + "%");
                                    bDownload.setVisibility(View.GONE);
                                    bViewPdfFiles.setVisibility(View.GONE);
                                } else {
                                    Log.i("ColumnStatusTage2", "statusDownloadManager.Else"+reason);
                                    downloading = true;
                                    downloadedSizeView.setText("");
                                    totalSizeView.setText("");
                                    percentageView.setText("");
                                }
                            }
                        });
                    } else {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("ColumnStatusTage1", "statusElse."+"Else");
                                downloading = false;
                                downloadedSizeView.setText("0MB");
                                totalSizeView.setText("0MB");
                                percentageView.setText("0%");
                                downloadProgressBar.setProgress(0);
                                llProgressbar.setVisibility(View.VISIBLE);
                                bDownload.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // Closing the cursor on each pass matters, because the loop queries the
                    // provider repeatedly with no pause.
                    cursor.close();
                } while (downloading && !isDestroyed());
            }
        }.start();
    }
}
