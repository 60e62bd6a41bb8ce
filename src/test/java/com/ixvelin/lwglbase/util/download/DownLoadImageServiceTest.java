/*
 * Runs the image download task on a thread of its own against a local server, and turns its
 * callback into a return value. An enrolled face URL must yield a file holding exactly the
 * uploaded bytes, and a missing file must report failure.
 */
package com.ixvelin.lwglbase.util.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.ixvelin.lwglbase.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import labour.LabourServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class DownLoadImageServiceTest {

    /**
     * Returns the downloaded File, or the string "failed" from the failure callback. join waits
     * for run to end, so a callback made on that thread has already completed the future and get
     * returns at once.
     */
    private static Object download(String url) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        Thread thread = new Thread(new DownLoadImageService(RuntimeEnvironment.getApplication(), url,
                new DownLoadImageService.ImageDownLoadCallBack() {
                    @Override
                    public void onDownLoadSuccess(File file) {
                        result.complete(file);
                    }

                    @Override
                    public void onDownLoadFailed() {
                        result.complete("failed");
                    }
                }));
        thread.start();
        thread.join();
        return result.get();
    }

    @Test
    public void downloadsAFaceToAFileOrSaysItFailed() throws Exception {
        LabourServer server = Host.server();
        byte[] photo = Host.jpeg(Host.photo(Host.RED));
        JSONObject person = new JSONObject();
        person.put("name", "张三");
        String faceUrl = server.enroll(person, photo).getString("faceUrl");

        assertArrayEquals(photo, Files.readAllBytes(((File) download(faceUrl)).toPath()));
        // A path under the server's file route with no file behind it must reach onDownLoadFailed.
        assertEquals("failed", download(server.getBaseUrl() + "labour/file/missing.jpg"));
        server.stop();
    }
}
