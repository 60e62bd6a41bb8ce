/*
 * Checks the counts returned by the face library's two clearing calls. Empty placeholder files are
 * created under the configured directories, after the configuration has been initialised against a
 * local server.
 */
package com.ixvelin.lwglbase.faceserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixvelin.lwglbase.Host;
import com.ixvelin.lwglbase.entity.PersonInfo;
import com.ixvelin.lwglbase.util.ConfigUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import labour.LabourServer;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FaceServerTest {

    /**
     * Creates count empty files named 0.jpg upward in dir, making any missing parent folders; the
     * assertion fails if a file of that name already exists.
     */
    private static void files(String dir, int count) throws Exception {
        File folder = new File(dir);
        folder.mkdirs();
        for (int i = 0; i < count; i++) {
            assertTrue(new File(folder, i + ".jpg").createNewFile());
        }
    }

    @Test
    public void clearingCountsEveryDeletedFaceAndEmptiesTheLibrary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LabourServer server = Host.server();
        ConfigUtil.initConfig(context, Host.initData(server));
        files(ConfigUtil.ROOT_DIR + File.separator + ConfigUtil.REGISTER_DIR, 5);
        files(ConfigUtil.ROOT_DIR + File.separator + ConfigUtil.REGISTER_FAILED_DIR, 3);
        // 5 registered files plus 3 failed files gives 8.
        assertEquals(8, FaceServer.getInstance().clearDownloadFaces());

        PersonInfo person = new PersonInfo();
        person.setName("张三");
        // One in-memory entry, so the emptiness check below has something that clearAllFaces must
        // remove.
        ConfigUtil.addFaceDataList(Collections.singletonList(person));
        files(context.getFilesDir() + File.separator + ConfigUtil.SAVE_IMG_DIR, 2);
        // The returned 2 matches the two saved image files created just above.
        assertEquals(2, FaceServer.getInstance().clearAllFaces(context));
        assertTrue(FaceServer.getInstance().getFaceList().isEmpty());
        server.stop();
    }
}
