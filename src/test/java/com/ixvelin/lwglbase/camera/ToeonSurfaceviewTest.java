/*
 * Drives the camera preview end to end against a local server: the host is started, cameras added,
 * the module initialised, a model installed and one person enrolled from a red photo and synced
 * before any camera opens. Frames are pushed into an opened camera, and two listeners collect
 * every drawn box and every reported person, so the assertions count list entries after waiting
 * for background work. The order matters: recognition is off for the first frame, switched on for
 * two more, then a frame with no face and then the same face again.
 */
package com.ixvelin.lwglbase.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvelin.lwglbase.FaceRecognizeModule;
import com.ixvelin.lwglbase.Host;
import com.ixvelin.lwglbase.entity.PersonInfo;
import com.ixvelin.lwglbase.model.DrawInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.PandoraEntry;
import labour.LabourServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The preview's rules: faces are matched only while recognition is on, and a face that stays in
 * front of the camera is reported once.
 */
@RunWith(RobolectricTestRunner.class)
public class ToeonSurfaceviewTest {
    /**
     * Kept in a field so tearDown stops the server even when an assertion fails part way through.
     */
    private LabourServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void matchesOnlyWhileRecognitionIsOnAndOncePerStay() throws Exception {
        server = Host.server();
        PandoraEntry entry = Host.start(true);
        Host.addCameras();
        FaceRecognizeModule module = (FaceRecognizeModule) entry.module("lwgl-FaceRecognizeModule");
        module.init(Host.initData(server), null);
        Host.installModel(server, entry);
        Host.enroll(server, entry, "P0001", "张三", Host.photo(Host.RED));
        Host.sync(module);

        // Synchronized lists, because the listeners add to them from the preview's callbacks while
        // idleUntil polls their sizes.
        List<DrawInfo> drawn = Collections.synchronizedList(new ArrayList<>());
        List<PersonInfo> recognized = Collections.synchronizedList(new ArrayList<>());
        ToeonCamera camera = new ToeonCamera(entry);
        assertTrue(camera.openCamera(0, 480, 640));
        ToeonSurfaceview view = new ToeonSurfaceview(entry);
        view.init(camera, false, (person, face, hasFace, value, time, live) -> recognized.add(person),
                (drawInfo, width, height) -> drawn.add(drawInfo), entry);

        Host.showFrame(camera, Host.photo(Host.RED));
        Host.idleUntil("the box", () -> drawn.size() == 1);
        assertTrue(recognized.isEmpty());

        view.setFaceRecognize(true);
        for (int frame = 2; frame <= 3; frame++) {
            Host.showFrame(camera, Host.photo(Host.RED));
            // Copied into an effectively final local so the lambda can capture it, since the loop
            // variable changes.
            int boxes = frame;
            Host.idleUntil("the box", () -> drawn.size() == boxes);
        }
        assertEquals(1, recognized.size());
        assertEquals("P0001", recognized.get(0).getPersonnelId());

        Host.showFrame(camera, Host.photo());
        // The frame with no face is the fourth frame, so its drawn entry at index 3 is null, and
        // the recognition listener is called a second time.
        Host.idleUntil("no face", () -> recognized.size() == 2);
        assertNull(drawn.get(3));
        Host.showFrame(camera, Host.photo(Host.RED));
        Host.idleUntil("the face again", () -> recognized.size() == 3);
    }
}
