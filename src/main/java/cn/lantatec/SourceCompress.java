/*
 * Gives JavaScript a bridge module for file work: unzipping into the app cache, zipping files,
 * compressing video and images, converting between Base64 and files, and deleting the files it
 * produced. Each method answers through a JSCallback with a JSON object. Its "status" is 0 for
 * failure and 1 for success, while 2 and 3 mark start or progress messages. Those are sent with
 * invokeAndKeepAlive so the same callback can still carry the final invoke. Output files, and
 * inputs that lie inside the cache directory, go into the static CACHE_FILE_PATH set, and
 * cleanCache later walks that set to delete them.
 */
package cn.lantatec;

import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.zolad.videoslimmer.VideoSlimmer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

import me.shouheng.compress.Compress;
import me.shouheng.compress.listener.CompressListener;
import me.shouheng.compress.naming.CacheNameFactory;
import me.shouheng.compress.strategy.Strategies;

public class SourceCompress extends WXSDKEngine.DestroyableModule {
    /**
     * The set is static, so it is shared by every module instance and outlives each instance's
     * empty destroy. A concurrent set is needed because zipFiles adds to it from a background
     * thread and cleanCache removes entries while iterating over it. Duplicate paths collapse into
     * one entry.
     */
    private static final Set<String> CACHE_FILE_PATH =new ConcurrentSkipListSet<>();
    /**
     * Canonical paths resolve "..". With the separator appended, neither the directory itself nor
     * a sibling with a longer name (for example "cache2" next to "cache") counts as inside. An
     * IOException also counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Turns a throwable's full stack trace into a string, so it can be sent back to JavaScript in
     * a message field.
     */
    public static String printStackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw, true));
        return sw.getBuffer().toString();
    }

    @JSMethod(uiThread = true)
    public void unzipFile(String filePath, JSCallback jsCallback) {
        JSONObject jsonObject = new JSONObject();
        // A null or blank path gets the same reply as a file that doesn't exist.
        if(filePath==null||filePath.trim().equals("")){
            jsonObject.put("status", 0);
            jsonObject.put("msg", "压缩文件不存在");
            jsCallback.invoke(jsonObject);
            return;
        }
        if(!new File(filePath).exists()){
            jsonObject.put("status", 0);
            jsonObject.put("msg", "压缩文件不存在");
            jsCallback.invoke(jsonObject);
            return;
        }
        try {
            // Status 1 is set before extraction. FileZipUtil.unzipFile reports errors by returning
            // a shorter list rather than by throwing, so a damaged archive still yields status 1,
            // just with fewer paths in "data".
            jsonObject.put("status", 1);
            jsonObject.put("msg", "解压成功");
            List<String> paths= FileZipUtil.unzipFile(filePath, mWXSDKInstance.getContext().getCacheDir().getAbsolutePath());
           jsonObject.put("data", FileZipUtil.unzipFile(filePath, mWXSDKInstance.getContext().getCacheDir().getAbsolutePath()));
            // 用户自己的文件不算缓存, 只记录缓存目录里的压缩包
            if(isInsideDir(mWXSDKInstance.getContext().getCacheDir(), new File(filePath))){
                CACHE_FILE_PATH.add(filePath);
            }
            // Every extracted path is recorded, because extraction always targets the cache
            // directory.
            CACHE_FILE_PATH.addAll(paths);
            jsCallback.invoke(jsonObject);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject.put("status", 0);
            jsonObject.put("msg", "解压失败");
            jsCallback.invoke(jsonObject);
            return;
        }
    }

    @JSMethod(uiThread = true)
    public void zipFiles(final JSONArray files, final JSCallback jsCallback) {
        final JSONObject callbackMsg = new JSONObject();
        if(files==null||files.size()==0){
            callbackMsg.put("status",0);
            callbackMsg.put("msg","请至少选择一个文件");
            jsCallback.invoke(callbackMsg);
            return;
        }
        // The archive goes into the external cache directory and is named after System.nanoTime,
        // so calls made one after another get different names.
        final String outputFile = mWXSDKInstance.getContext().getExternalCacheDir().getAbsolutePath()+"/"+System.nanoTime()+".zip";
        Thread thread = new Thread() {
            @Override
            public void run() {
                List<String> paths = new ArrayList<>();
                for(int i=0;i<files.size();i++){
                    paths.add(files.getString(i));
                }
                for(String path:paths){
                    // Only inputs inside the internal cache directory are recorded, so a later
                    // cleanCache deletes those but leaves the user's other files alone.
                    if(isInsideDir(mWXSDKInstance.getContext().getCacheDir(), new File(path))){
                        CACHE_FILE_PATH.add(path);
                    }
                }
                try {
                    // On an I/O error, FileZipUtil.zipFiles deletes the partial archive and throws
                    // an IllegalStateException. The Throwable catch below turns that into status
                    // 0.
                    FileZipUtil.zipFiles(paths, outputFile);
                    callbackMsg.put("msg", "");
                    callbackMsg.put("data", outputFile);
                    callbackMsg.put("size", new File(outputFile).length());
                    callbackMsg.put("status", 1);
                    CACHE_FILE_PATH.add(outputFile);
                    jsCallback.invoke(callbackMsg);
                } catch (Throwable t) {
                    callbackMsg.put("status", 0);
                    callbackMsg.put("msg", "压缩失败");
                    jsCallback.invoke(callbackMsg);
                }
            }
        };
        // The start message (status 2) is sent with invokeAndKeepAlive before the thread starts,
        // so JavaScript receives it before the worker's final invoke.
        callbackMsg.put("status",2);
        callbackMsg.put("msg","开始压缩");
        jsCallback.invokeAndKeepAlive(callbackMsg);
        thread.start();
    }

    @JSMethod(uiThread = true)
    public void compressVideo(String filePath, final String outFileExt, JSONObject options, final JSCallback jsCallback) {
        // These defaults apply when options lack a key. options itself must be non-null, since
        // getInteger is called on it directly.
        int width = 800;
        int height = 600;
        int bit_rate = 2160000;
        if (options.getInteger("width")!=null) {
            width = options.getInteger("width");
        }
        if (options.getInteger("height")!=null) {
            height = options.getInteger("height");
        }
        if (options.getInteger("bitRate")!=null) {
            bit_rate = options.getInteger("bitRate");
        }
        final JSONObject callbackMsg = new JSONObject();
        File file = new File(filePath);
        if (!file.exists()) {
            callbackMsg.put("status", 0);
            callbackMsg.put("msg", "文件不存在");
            jsCallback.invoke(callbackMsg);
            return;
        }
        // A blank extension is rejected with the same message as a missing file.
        if (outFileExt == null||outFileExt.trim().equals("")) {
            callbackMsg.put("status", 0);
            callbackMsg.put("msg", "文件不存在");
            jsCallback.invoke(callbackMsg);
            return;
        }
        // The name is a 32-character hyphen-free UUID plus the caller's extension. An extension
        // containing path parts, such as "x/../../y", can move the file out of the cache
        // directory, and the check below rejects that case.
        final String resultPath = mWXSDKInstance.getContext().getCacheDir() + "/" + UUID.randomUUID().toString().replace("-", "")+"."+outFileExt;
        if (!isInsideDir(mWXSDKInstance.getContext().getCacheDir(), new File(resultPath))) {
            callbackMsg.put("status", 0);
            callbackMsg.put("msg", "文件名不合法");
            jsCallback.invoke(callbackMsg);
            return;
        }
        try {
            // One callbackMsg object is reused for every event: onStart sends status 3, onProgress
            // sends status 2 with the percent in "msg", and onFinish sends the final reply.
            VideoSlimmer.convertVideo(filePath, resultPath, width, height, bit_rate, new VideoSlimmer.ProgressListener() {
                @Override
                public void onStart() {
                    callbackMsg.put("status", 3);
                    callbackMsg.put("msg", "开始压缩");
                    jsCallback.invokeAndKeepAlive(callbackMsg);
                }

                @Override
                public void onFinish(boolean result) {
                    if (result) {
                        callbackMsg.put("status", 1);
                        // Removes the percent value that the last progress event left in "msg".
                        callbackMsg.remove("msg");
                        callbackMsg.put("data", resultPath);
                        // Only a successful result is recorded for cleanCache. A failed run's file
                        // at resultPath is not recorded.
                        callbackMsg.put("size", new File(resultPath).length());
                        CACHE_FILE_PATH.add(resultPath);
                        jsCallback.invoke(callbackMsg);

                    } else {
                        callbackMsg.put("status", 0);
                        callbackMsg.put("msg", "压缩失败");
                        jsCallback.invoke(callbackMsg);
                    }
                }

                @Override
                public void onProgress(float percent) {
                    callbackMsg.put("status", 2);
                    callbackMsg.put("msg", percent);
                    jsCallback.invokeAndKeepAlive(callbackMsg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callbackMsg.put("status", 0);
            callbackMsg.put("msg", "压缩失败");
            jsCallback.invoke(callbackMsg);
        }
    }

    @JSMethod(uiThread = true)
    public void base64ToFile(String base64Data, String filename, JSCallback jsCallback) {
        JSONObject callbackMsg = new JSONObject();
        if(base64Data==null||base64Data.trim().length()==0){
            callbackMsg.put("status",0);
            callbackMsg.put("msg","base64字符串不可为空");
            jsCallback.invoke(callbackMsg);
            return ;
        }
        if(filename==null||filename.trim().length()==0){
            // With no name given, the file gets a hyphen-free UUID and no extension.
            filename=UUID.randomUUID().toString().replace("-", "");
        }
        File file = new File(mWXSDKInstance.getContext().getCacheDir(), filename);
        // A name such as "../x" resolves outside the cache directory and is rejected before
        // anything is created.
        if(!isInsideDir(mWXSDKInstance.getContext().getCacheDir(), file)){
            callbackMsg.put("status",0);
            callbackMsg.put("msg","文件名不合法");
            jsCallback.invoke(callbackMsg);
            return;
        }
        // A missing file is created first. An existing file with the same name is overwritten by
        // the FileOutputStream below.
        if(!file.exists()){
            try {
                if(!file.createNewFile()){
                    throw new Exception();
                }
            } catch (Exception e) {
                e.printStackTrace();
                callbackMsg.put("status",0);
                callbackMsg.put("msg","base64字符串不可为空");
                jsCallback.invoke(callbackMsg);
                return;
            }

        }
        ByteArrayInputStream bis = null;
        FileOutputStream fileOutputStream =null;
        try {
            // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input, and the
            // catch below sends the stack trace back in "msg". The written file is not added to
            // CACHE_FILE_PATH, so cleanCache never deletes it.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            bis = new ByteArrayInputStream(bytes);
            fileOutputStream = new FileOutputStream(file);
            int len = 0;
            while ((len = bis.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, len);
            }
            callbackMsg.put("status",1);
            callbackMsg.put("msg","");
            callbackMsg.put("data",file.getAbsolutePath());
            jsCallback.invoke(callbackMsg);
        } catch (Throwable e) {
            e.printStackTrace();
            callbackMsg.put("status",0);
            callbackMsg.put("msg",printStackTraceToString(e));
            jsCallback.invoke(callbackMsg);
        }finally {
            if(bis!=null){
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fileOutputStream!=null){
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @JSMethod(uiThread = true)
    public void fileToBase64(String filePath, JSCallback jsCallback) {
        JSONObject callbackMsg = new JSONObject();
        File file = new File(filePath);
        // Missing paths and directories both go to the "file does not exist" branch.
        if (file.exists() &&  file.isFile()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                byte[] buffer = new byte[inputStream.available()];
                int len = inputStream.read(buffer);
                // Base64.DEFAULT inserts a line break every 76 output characters, so the returned
                // string has embedded newlines.
                String base64= Base64.encodeToString(buffer, 0, len, Base64.DEFAULT);
                callbackMsg.put("status",1);
                callbackMsg.put("data",base64);
                jsCallback.invoke(callbackMsg);
            } catch (IOException e) {
                e.printStackTrace();
                callbackMsg.put("status",0);
                callbackMsg.put("msg","无法将此文件转为base64");
                jsCallback.invoke(callbackMsg);
            } catch (Throwable t) {
                callbackMsg.put("status",0);
                callbackMsg.put("msg","无法将此文件转为base64");
                jsCallback.invoke(callbackMsg);
            } finally {
                try {
                    if (null != inputStream) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else{
            callbackMsg.put("status",0);
            callbackMsg.put("msg","文件不存在");
            jsCallback.invoke(callbackMsg);
        }
    }

    @JSMethod(uiThread = true)
    public void compressImage(String filePath, JSONObject options, final JSCallback jsCallback) {
        final JSONObject callbackMsg = new JSONObject();
        // Defaults of 960x720 and quality 80 apply when options lacks a key. As in compressVideo,
        // options must be non-null.
        int width = 960;
        int height = 720;
        int quality = 80;
        String outFileName= UUID.randomUUID().toString().replace("-","");
        if (options.getInteger("width")!=null) {
            width = options.getInteger("width");
        }
        if (options.getInteger("height")!=null) {
            height = options.getInteger("height");
        }
        if (options.getInteger("quality")!=null) {
            quality = options.getInteger("quality");
        }
        // A caller's name always gets ".jpg" added, so "photo" becomes "photo.jpg". A blank or
        // missing name falls back to the UUID.
        if(options.getString("outFileName")!=null&&!options.getString("outFileName").trim().equals("")){
            outFileName=options.getString("outFileName")+".jpg";
        }else{
            outFileName=outFileName+".jpg";
        }
        File file = new File(filePath);
        if (!file.exists()) {
            callbackMsg.put("status", 0);
            callbackMsg.put("msg","文件不存在");
            jsCallback.invoke(callbackMsg);
            return;
        }
        // Checks the output name, resolved inside the cache directory, before compression starts.
        // A name with "../" fails the check.
        if (!isInsideDir(mWXSDKInstance.getContext().getCacheDir(), new File(mWXSDKInstance.getContext().getCacheDir(), outFileName))) {
            callbackMsg.put("status", 0);
            callbackMsg.put("msg","文件名不合法");
            jsCallback.invoke(callbackMsg);
            return;
        }
        try {
            final String finalOutFileName = outFileName;
            // The name factory returns a fixed name, so the output is written to the cache
            // directory under finalOutFileName.
            Compress.with(mWXSDKInstance.getContext(), file).setQuality(quality).setCacheNameFactory(new CacheNameFactory() {
                @Override
                public String getFileName() {
                    return finalOutFileName;
                }
            }).setTargetDir(mWXSDKInstance.getContext().getCacheDir().getAbsolutePath()).setCompressListener(new CompressListener() {
                @Override
                public void onStart() {
                    callbackMsg.put("status",3);
                    callbackMsg.put("msg","开始压缩");
                    jsCallback.invokeAndKeepAlive(callbackMsg);
                }

                @Override
                public void onSuccess(File f) {
                    callbackMsg.put("status", 1);
                    // On success the path goes under "path", whereas the other methods use "data".
                    callbackMsg.put("path", f.getAbsolutePath());
                    callbackMsg.put("size", f.length());
                    callbackMsg.remove("msg");
                    System.out.println(callbackMsg);
                    CACHE_FILE_PATH.add(f.getAbsolutePath());
                    jsCallback.invoke(callbackMsg);
                }


                @Override
                public void onError(Throwable e) {
                    callbackMsg.put("status", 0);
                    callbackMsg.put("msg","压缩失败");
                    System.out.println(callbackMsg);
                    e.printStackTrace();
                    jsCallback.invoke(callbackMsg);
                }
            }).strategy(Strategies.compressor()).setMaxHeight(height).setMaxWidth(width).setScaleMode(0).launch();
        } catch (Throwable e) {
            e.printStackTrace();
            callbackMsg.put("status", 0);
            callbackMsg.put("msg","请确认文件格式，仅支持非动态图片的压缩");
            callbackMsg.put("errMsg",printStackTraceToString(e));
            jsCallback.invoke(callbackMsg);
        }
    }
    @JSMethod(uiThread = true)
    public void cleanCache(final JSCallback jsCallback) {
        JSONObject res = new JSONObject();
        List<String> files=new ArrayList<String>();
        // The concurrent set's iterator lets entries be removed during the loop. Paths whose file
        // is already gone, and files that fail to delete, stay in the set and are tried again on
        // the next call.
        for(String path:CACHE_FILE_PATH) {
            File file = new File(path);
            if(file.exists()){
                if(file.delete()){
                    files.add(file.getAbsolutePath());
                    CACHE_FILE_PATH.remove(path);
                }
            }
        }
        res.put("status",1);
        // The message ends with the count of deleted files, and "data" lists their absolute paths.
        res.put("msg","删除成功"+files.size()+"个文件");
        res.put("data",files);
        jsCallback.invoke(res);
    }

    /**
     * destroy releases nothing, so CACHE_FILE_PATH keeps its entries after the instance is
     * destroyed.
     */
    @Override
    public void destroy() {

    }
}
