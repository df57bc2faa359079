/*
 * Downloads one file over HTTP with OkHttp to a given path, resuming from the bytes already on
 * disk, and accepts it only when its MD5 matches a caller-supplied string. download first inspects
 * the local file. One larger than the expected total is deleted and reported as failed. One of
 * exactly that size is hashed and either reported done at once or deleted so the transfer restarts
 * at byte 0. Otherwise download sends an asynchronous ranged GET whose callback appends to or
 * rewrites the file, reports percent progress, then hashes the result. The shared call field lets
 * canceldownload stop the latest request, and every outcome goes to the DownloadListener passed
 * in.
 */
package com.quatelix.ota.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class RsDownloadUtil {

    private static final String TAG = "rsdownloadutil";
    /**
     * 单例
     */
    private static RsDownloadUtil instance;
    /**
     * 同步锁
     */
    private final static byte[] gSyncCode = new byte[0];

    /**
     * Built once in the constructor and reused by every download, with 60-second connect and read
     * timeouts and HTTP/1.1 only.
     */
    private OkHttpClient okHttpClient;

    private Context mContext;

    /**
     * Set by each download call before its request is queued, so canceldownload reaches only the
     * most recent request.
     */
    private Call call;
    /**
     * 获取单例
     */
    public static RsDownloadUtil get(Context context) {
        // The outer check skips locking once the instance exists; the inner one stops two threads
        // that both saw null from each building one. Only the Context from the first call is kept.
        if (instance == null) {
            synchronized (RsDownloadUtil.class) {
                if (instance == null) {
                    instance = new RsDownloadUtil(context);
                }
            }


        }
        return instance;
    }

    private RsDownloadUtil(Context context) {

        okHttpClient = new OkHttpClient().newBuilder().connectTimeout(60000L, TimeUnit.MILLISECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1)).readTimeout(60000L, TimeUnit.MILLISECONDS)
                .build();
        mContext = context;
    }

    /**
     * Does nothing before the first download. After cancel, a request still waiting for a response
     * ends in onFailure with 904, while one already reading the body ends in onDownloadCancel.
     */
    public void canceldownload() {
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * @param url                下载连接
     * @param saveDir            下载文件的保存路径
     * @param totalsize          文件总大小
     * @param icv                服务器提供的MD5
     * @param downloadListener   下载监听
     */
    public void download(final String url, final String saveDir, final long totalsize, final String icv, final DownloadListener downloadListener) {

        RsLog.i(TAG, "download");
        // With an empty expected MD5 every later check would fail, so the download is refused with
        // 10 before the file is touched.
        if (StringUtils.isEmpty(icv)) {
            RsLog.i(TAG, "downloadfail icv is null");
            downloadListener.onDownloadFailed(10);
            return;
        }
        long downloadsize = 0;

        try {
            File temp = new File(saveDir);
            RsLog.i(TAG, "fileexist" + temp.exists());
            // length() is 0 for a missing file, so a fresh download starts at offset 0 without a
            // separate existence check.
            downloadsize = temp.length();
            RsLog.i(TAG, "download  size" + downloadsize);
            // Example: with totalsize 1000, 1200 bytes on disk cannot be part of the file and are
            // deleted with code 13, while exactly 1000 bytes are hashed as a possibly finished
            // download.
            if (downloadsize > totalsize) {
                RsLog.i(TAG, "download  size too large");
                temp.delete();
                downloadListener.onDownloadFailed(13);
                return;
            } else if (downloadsize == totalsize) {
                RsLog.i(TAG, "download  size equal");
                //checkMD5
                String tempIcv = "";

                tempIcv = MD5FileUtil.getFileMD5(temp);

                RsLog.d(TAG, "file MD5: " + tempIcv + "server md5" + icv);
                // A complete file that matches is reported as success synchronously, on the
                // caller's thread, with no request sent.
                if (checkMD5(tempIcv, icv)) {
                    //verify ok
                    downloadListener.onDownloadSuccess(saveDir);
                    return;
                } else {
                    //md5 fail download again
                    temp.delete();
                    // A zero offset makes the request below ask for the file from its first byte.
                    downloadsize = 0;

                }

            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // File or hashing errors while checking the existing copy end the call with 12, and no
            // request is sent.
            RsLog.i(TAG, "creatfilefaild:" + e.toString());
            downloadListener.onDownloadFailed(12);
            return;
        }

        //create okhttp get request
        Request request = new Request.Builder().addHeader("Range", "bytes=" + downloadsize + "-" + totalsize).url(url).build();
        // The Range header above starts at the current file size and ends at totalsize; for
        // example, 400 bytes on disk and totalsize 1000 give bytes=400-1000. The call is stored
        // before enqueue so it can be cancelled at once.
        call = okHttpClient.newCall(request);
        // enqueue returns immediately; all later outcomes reach the listener from OkHttp's worker
        // thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                RsLog.i(TAG, "okhttpcallbackfaild:" + e.toString());
                downloadListener.onDownloadFailed(904);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                long total = totalsize;
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    // The body stream has not been taken yet, so the response is closed here; the
                    // finally block closes only the streams it opened.
                    if (!response.isSuccessful()) {
                        response.close();
                        downloadListener.onDownloadFailed(904);
                        return;
                    }
                    is = response.body().byteStream();
                    if (is == null) {
                        downloadListener.onDownloadFailed(-1);
                    }
                    File file = new File(saveDir);
                    // Only a 206 answer holds the requested range; any other carries the whole
                    // file, which then replaces the part already saved.
                    boolean append = response.code() == 206;
                    // total restarts from the file's real length when appending and from 0 when
                    // rewriting, so progress reflects the whole file and not just this response.
                    total = append ? file.length() : 0;
                    // With append false the stream truncates the existing file.
                    fos = new FileOutputStream(file, append);
                    int progress = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        total += len;
                        // Float math keeps the fraction before scaling; total 650 of totalsize
                        // 1000 gives 65. Progress is reported after every read of up to 2048
                        // bytes.
                        progress = (int) ((total * 1.0f / totalsize) * 100);
                        //下载中
                        downloadListener.onDownloading(progress);
                    }
                    fos.flush();
                    //verify fw md5
                    String fileIcv = "";

                    // The hash covers the whole file, including bytes kept from earlier attempts.
                    // A mismatch leaves the file in place with code 1606, and the next download
                    // call judges it by its size as above.
                    fileIcv = MD5FileUtil.getFileMD5(file);
                    RsLog.d(TAG, "download end file MD5: " + fileIcv + "server md5" + icv);
                    if (checkMD5(fileIcv, icv)) {
                        //完成下载
                        downloadListener.onDownloadSuccess(saveDir);
                    } else {
                        downloadListener.onDownloadFailed(1606);
                    }

                } catch (IOException ioe) {
                    // Cancelling makes the pending read throw, so isCanceled separates a user
                    // cancel from a network or disk error, which is reported as 903.
                    RsLog.i(TAG, "IOException:" + ioe.toString() + "/nis cancel:" + call.isCanceled());
                    if (call.isCanceled()) {
                        //下载被取消
                        downloadListener.onDownloadCancel();
                    } else {
                        //下载失败
                        downloadListener.onDownloadFailed(903);
                    }
                } catch (NoSuchAlgorithmException nsae) {

                    // A missing MD5 algorithm is reported with code 13.
                    RsLog.i(TAG, "NoSuchAlgorithmException:" + nsae.toString());

                    downloadListener.onDownloadFailed(13);

                } catch (Exception ex) {
                    // Any other exception, including one thrown from a listener callback inside
                    // the try, ends with -1.
                    RsLog.i(TAG, "Exception:" + ex.toString());
                    downloadListener.onDownloadFailed(-1);

                } finally {
                    // Closes whatever was opened, on every path; a close error is only logged,
                    // because the listener has already been told the outcome.
                    try {
                        if (is != null) is.close();
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                        RsLog.i(TAG, "IOException:" + e.toString());
                    }
                }
            }
        });
    }

    /**
     * @param saveDir 下载目录
     * @return 下载目录的绝对路径
     * @throws IOException 判断下载目录是否存在
     */
    private String isExistDir(String saveDir) throws IOException {
        // 下载位置
        File downloadFile = new File(mContext.getExternalFilesDir(null), saveDir);
        // mkdirs returns false when the path already exists or cannot be made; createNewFile then
        // tries to make a plain file there and does nothing if something already exists. The
        // result lies under the app's external files directory.
        if (!downloadFile.mkdirs()) {
            downloadFile.createNewFile();
        }
        return downloadFile.getAbsolutePath();
    }

    /**
     * @param path 储存目录
     * @return 判断文件是否存在
     */
    private long isExistFile(String path) throws IOException {

        File downloadFile = new File(path);
        long size = 0;
        RsLog.i(TAG, "download Dir:" + downloadFile.getPath());
        // A missing path reports size 0, the same as an empty file.
        if (downloadFile.exists()) {
            size = downloadFile.length();
        }
        return size;
    }

    private boolean checkMD5(String fileIcv, String serverIcv) {

        if (StringUtils.isEmpty(fileIcv) || StringUtils.isEmpty(serverIcv)) {
            return false;
        }
        // Case is ignored, and the computed hash may appear anywhere in the server string, so
        // "MD5:ABC" accepts a file hash of "abc". An empty value on either side returns false.
        return serverIcv.toLowerCase().contains(fileIcv.toLowerCase());
    }

    /**
     * @param url 下载连接
     * @return 获取文件名称
     */
    public static String getNameFromUrl(String url) {
        // Returns everything after the last slash; with no slash, lastIndexOf gives -1 and the
        // whole string comes back.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public static boolean fileRename(String fromName, String toName) {
        synchronized (gSyncCode) {
            File fromFile = new File(fromName);
            File toFile = new File(toName);

            // A missing source returns false without trying; otherwise the result is renameTo's
            // own, which is false when the rename does not happen.
            if (!fromFile.exists()) {
                return false;
            }

            return fromFile.renameTo(toFile);
        }
    }


    /**
     * Implemented by callers of download. onDownloading gets a percent computed against totalsize;
     * onDownloadFailed gets the numeric codes set in download.
     */
    public interface DownloadListener {

        void onDownloadSuccess(String savePath);

        void onDownloading(int progress);

        void onDownloadFailed(int failtype);

        void onDownloadCancel();
    }
}
