/*
 * Static helpers for storage access in an Android app: runtime storage-permission checks,
 * launching the system file picker, reading a picked document's display name, and copying a picked
 * Uri, a raw resource or an HTTP download into temp files under the app cache directory.
 * Picked-Uri copies go through a FileChannel transfer, while raw and download copies use an
 * 8192-byte read/write loop. Each copy helper returns the temp File, or null after printing the
 * exception. The temp files get name prefixes that ClearCachedFiles matches to purge them
 * together. The class has no fields, so calls need no particular order.
 */
package nine.material;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import nine.controller.R;

public class FileUtils
{
    public static List<String[]> ReadCsvFile(File file)
    {
        if (file != null && file.exists())
            Utils.Log("FileUtils ReadCsvFile " + file.getName());

        return null;
    }

    public static boolean WriteCsvFile(File file, List<String[]> data)
    {
        if (data != null && !data.isEmpty())
            Utils.Log("FileUtils WriteCsvFile " + file.getName() + " size:" + data.size());

        return false;
    }

    /**
     * A requestCode of zero or less only checks and never prompts, while a positive one also
     * issues a permission request with that code before returning false; below the version gate,
     * permission is taken as granted.
     */
    public static boolean HasWritePermission(Activity context, int requestCode)
    {
        if (Device.IsAbove(Build.VERSION_CODES.M))
        {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (ActivityCompat.checkSelfPermission(context, permissions[0]) != PackageManager.PERMISSION_GRANTED)
            {
                if (requestCode > 0)
                    Device.RequestPermission(context, "", permissions, requestCode);

                return false;
            }
        }
        return true;
    }

    /**
     * Same contract as HasWritePermission, for READ_EXTERNAL_STORAGE.
     */
    public static boolean HasReadPermission(Activity context, int requestCode)
    {
        if (Device.IsAbove(Build.VERSION_CODES.M))
        {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            if (ActivityCompat.checkSelfPermission(context, permissions[0]) != PackageManager.PERMISSION_GRANTED)
            {
                if (requestCode > 0)
                    Device.RequestPermission(context, "", permissions, requestCode);

                return false;
            }
        }
        return true;
    }

    //Open select file activity
    public static boolean OpenSelectFileActivity(Activity context, String mimeType, int requestCode)
    {
        // The same requestCode serves both the permission request and the picker result, so the
        // caller's result handlers must tell the two callbacks apart by their type rather than by
        // code.
        if (!HasReadPermission(context, requestCode))
            return false;

        // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the picker to items that can be opened
        // as a stream, which is what CopyUserSelectFile later needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        try
        {
            context.startActivityForResult(intent, requestCode);
        }
        catch (ActivityNotFoundException e)
        {
            Utils.ShowDialog(context, R.string.error, context.getString(R.string.use_file_explorer));
        }
        // True is returned once permission is held, including when no picker exists and the error
        // dialog was shown instead.
        return true;
    }

    //Get file name from content resolver
    public static String GetFileName(Context context, Uri uri)
    {
        String fileName = "";
        if (uri != null)
        {
            // The six-argument query overload, taking a CancellationSignal, exists only from API
            // 16, hence this version gate.
            if (Device.IsAbove(Build.VERSION_CODES.JELLY_BEAN))
            {
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);

                try
                {
                    if (cursor != null && cursor.moveToFirst())
                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
                finally
                {
                    if (cursor != null)
                        cursor.close();
                }
            }

            //File is not resolved from content resolver, just try extract file name from uri file into
            if (fileName == null || fileName.isEmpty())
            {
                File file = new File(uri.getPath());
                fileName = file.getName();
            }
        }
        return fileName.isEmpty() ? context.getString(R.string.unknown) : fileName;
    }

    //Copy user selected file into temp file
    public static File CopyUserSelectFile(Context context, File tempFile, Uri uri)
    {
        if (uri == null) return null;

        ParcelFileDescriptor parcelFileDescriptor = null;
        try
        {
            // A caller-supplied file is overwritten, because FileOutputStream truncates it; a
            // fresh one gets the "select" prefix that ClearCachedFiles recognizes.
            if (tempFile == null)
                tempFile = File.createTempFile("select", null, context.getCacheDir());

            // The descriptor is opened read-only and closed in the finally block after the copy; a
            // temp file created here stays in the cache directory when the copy fails.
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            boolean isSucceed = false;
            if (parcelFileDescriptor != null)
            {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                FileInputStream inputStream = new FileInputStream(fileDescriptor);

                //Copy file
                isSucceed = CopyFile(inputStream, tempFile);
            }
            return isSucceed ? tempFile : null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (parcelFileDescriptor != null)
                try
                {
                    parcelFileDescriptor.close();
                }
                catch (IOException ignored) {}
        }
        return null;
    }

    //Copy file
    public static boolean CopyFile(File src, File dst)
    {
        // A missing or unreadable source throws FileNotFoundException here, which is caught so the
        // method reports false instead.
        try
        {
            //Read from source
            return CopyFile(new FileInputStream(src), dst);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Closing each channel also closes the stream it came from, so the caller's FileInputStream is
     * closed here and must not be reused.
     */
    private static boolean CopyFile(FileInputStream inputStream, File dst)
    {
        if (inputStream == null || dst == null) return false;

        boolean isSucceed = false;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try
        {
            inChannel = inputStream.getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // The whole source is copied from position zero in one transferTo call, whatever the
            // input stream's current position.
            inChannel.transferTo(0, inChannel.size(), outChannel);

            isSucceed = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (inChannel != null)
                    inChannel.close();

                if (outChannel != null)
                    outChannel.close();
            }
            catch (IOException ignored) {}
        }
        return isSucceed;
    }

    //Extract all files from zip file
    public static boolean UnzipFile(final Context context, File file, File dir, String password)
    {
        if (file == null || dir == null || !dir.exists()) return false;

        // The free-space figure is for the partition holding the zip file, and the limit is about
        // one megabyte.
        if (file.getFreeSpace() < 1000000)
        {
            Utils.Log("FileUtils NotEnoughMemory{@UnzipFiles:size:" + file.getFreeSpace() + "}");

            //Show message on UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    Utils.Toast(context, context.getString(R.string.error_not_enough_memory));
                }
            });
            return false;
        }

        Utils.Log("FileUtils UnzipFiles " + file);
        return false;
    }

    //Access raw file and copy it into a temp file
    public static File CopyRawToTempFile(Context context, int rawId)
    {
        // Zero is never a valid resource id, so it is rejected before any temp file is created.
        if (rawId == 0) return null;

        File tempFile = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try
        {
            tempFile = File.createTempFile("raw", null, context.getCacheDir());
            outputStream = new FileOutputStream(tempFile.getPath());
            inputStream = context.getResources().openRawResource(rawId);

            int length;
            byte[] buffer = new byte[8192];
            // read returns -1 only at end of stream, so each pass writes exactly the bytes just
            // read, possibly fewer than 8192.
            while ((length = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, length);

            // The finally block still flushes and closes both streams before the caller receives
            // this file.
            return tempFile;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (outputStream != null)
                {
                    outputStream.flush();
                    outputStream.close();
                }
                if (inputStream != null)
                    inputStream.close();
            }
            catch (IOException ignored) {}
        }

        return null;
    }

    //Download any file from internet to local device
    public static File DownloadToTempFile(Context context, String strUrl)
    {
        File tempFile = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        HttpURLConnection urlConnection = null;
        try
        {
            Utils.Log("FileUtils DownloadToTempFile " + strUrl);
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.connect();
            // Only 200 counts as success: a 404, or even a 206 partial response, returns null
            // before any temp file is created.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Utils.Log("FileUtils DownloadFail response:" + urlConnection.getResponseCode() + ", msg:" + urlConnection.getResponseMessage());
                urlConnection.disconnect();
                return null;
            }

            tempFile = File.createTempFile("download", null, context.getCacheDir());
            outputStream = new FileOutputStream(tempFile.getPath());
            inputStream = urlConnection.getInputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, length);

            return tempFile;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (outputStream != null)
                {
                    outputStream.flush();
                    outputStream.close();
                }
                if (inputStream != null)
                    inputStream.close();
            }
            catch (IOException ignored) {}

            // This runs on every exit path, including after the early disconnect above.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return null;
    }

    //Delete old cached files once more than 10 of them have piled up
    public static void ClearCachedFiles(Context context)
    {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) return;

        List<File> list = new ArrayList<>();
        for (File file : files)
        {
            String name = file.getName();
            if (name.startsWith("share") || name.startsWith("select") || name.startsWith("raw") || name.startsWith("download"))
                list.add(file);
        }
        if (list.size() > 10)
        {
            for (File file : list)
                file.delete();

            Utils.Log("FileUtils ClearCachedFiles");
        }
    }
}
