/*
 * Robolectric tests for update checks and downloads against a local FileServer that serves a
 * temporary folder. Each test writes files into the folder and points ServerUrl at the server. It
 * then starts a check or download through the bridge and polls with waitFor for the dialog, toast
 * or started activity. Saved files are checked in the app's external Downloads directory.
 */
package app.core;

import static com.example.wlbsdt.TestSupport.launch;
import static com.example.wlbsdt.TestSupport.store;
import static com.example.wlbsdt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.example.wlbsdt.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class AuthInitializerTest {
    private File folder;
    private FileServer server;
    private MainActivity main;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("server").toFile();
        write("app.apk", "APK");
        write("report.pdf", "%PDF");
        server = new FileServer(folder, 0);
        // Mounted storage lets getExternalFilesDir return the Downloads directory the assertions
        // read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = launch(false);
        store("ServerUrl", server.url());
        downloads = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(folder, name).toPath(), text.getBytes());
    }

    private Intent nextOpened() throws InterruptedException {
        Intent[] opened = new Intent[1];
        // The lambda stores each polled result in the array, so the intent it finds can be
        // returned after the wait.
        waitFor(() -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null);
        return opened[0];
    }

    @Test
    public void newerVersionOffersDownloadThatSavesAndOpensTheFile() throws Exception {
        // 1.2.0 is newer than the installed version. The relative package path resolves against
        // version.txt, and its name parameter gives the saved file name app-1.2.0.apk.
        write("version.txt", "1.2.0\napp.apk?name=app-1.2.0.apk\n");
        main.jsBridge.checkAppUpdate();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent opened = nextOpened();
        assertEquals("APK", new String(Files.readAllBytes(new File(downloads, "app-1.2.0.apk").toPath())));
        assertEquals("application/vnd.android.package-archive", opened.getType());
    }

    @Test
    public void sameVersionIsSaidOnlyWhenAsked() throws Exception {
        write("version.txt", "1.0.0\napp.apk\n");
        // The quiet check must show nothing, so the single toast counted comes from the check with
        // showLatest true.
        new AuthInitializer(main).checkUpdate(false);
        new AuthInitializer(main).checkUpdate(true);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadKeepsServerNameInsideDownloadsElseNamesFileByContentType() throws Exception {
        // The directory part of the name parameter is dropped: the file lands in Downloads as
        // outside.apk, not in the folder above it.
        main.jsBridge.downloadStreamFile(server.url() + "app.apk?name=../outside.apk");
        nextOpened();
        assertTrue(new File(downloads, "outside.apk").isFile());
        assertFalse(new File(downloads.getParentFile(), "outside.apk").exists());

        main.jsBridge.downloadStreamFile(server.url() + "report.pdf");
        assertEquals("application/pdf", nextOpened().getType());
        String[] pdfs = downloads.list((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        // 36 characters minus the four of ".pdf" leaves a 32-character stem, so the server name
        // "report" is not used when there is no name parameter.
        assertEquals(36, pdfs[0].length());
    }
}
