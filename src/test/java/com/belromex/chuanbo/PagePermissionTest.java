/*
 * Checks how the main activity answers the page's WebChromeClient calls: camera, microphone and
 * location requests, the file chooser, and WeChat login and pay answers. Each test starts from the
 * consented, loaded page that setUp builds, and takes the chrome client straight off the shadow
 * WebView so requests can be fed in as the page would make them. A permission request shows a
 * rationale panel and starts a system request. answer plays the system's reply, after which the
 * test checks what the page received and that the panel has gone.
 */
package com.belromex.chuanbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.belromex.chuanbo.activity.MainActivity;
import com.belromex.chuanbo.wxapi.WXEntryActivity;
import com.belromex.chuanbo.wxapi.WXPayEntryActivity;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** What the page asks of the app: permissions, pictures, and WeChat. */
@RunWith(RobolectricTestRunner.class)
public class PagePermissionTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The client the activity installed on its WebView; the tests call it as the WebView itself
     * would.
     */
    private WebChromeClient chrome;

    @Before
    public void setUp() throws Exception {
        // Runs before startAndAgree so the activity never meets roots cached by an earlier test.
        TestSupport.clearFileProviderCache();
        controller = TestSupport.startAndAgree();
        activity = controller.get();
        chrome = shadowOf((WebView) activity.findViewById(R.id.webview)).getWebChromeClient();
    }

    /** The page's getUserMedia request as the WebView hands it over. */
    private static final class MediaRequest extends PermissionRequest {
        /**
         * The resources asked for, returned unchanged by getResources.
         */
        private final String[] resources;
        /**
         * Null until the activity grants; then it holds exactly the array the activity passed.
         */
        String[] granted;
        /**
         * Set when the activity denies; the denied test checks this is set while granted stays
         * null.
         */
        boolean denied;

        MediaRequest(String... resources) {
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse("content://com.belromex.chuanbo.provider/");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    /**
     * Finds the rationale panel by its title anywhere in the window, or returns null once the
     * panel is removed.
     */
    private View rationaleWith(String title) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the title, ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The system's answer to the last permission request, the way the system delivers it. */
    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, all the same, because each test grants or denies a
        // request as a whole.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Granting also records the permissions on the application, so later permission checks by
        // the activity see them; this is what lets the repeated request at the end skip the
        // system.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The request went out as an activity started for result, so the reply is delivered
        // against that same intent, with names and results in the standard permission-result
        // extras.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Lets the main looper run whatever the result callback posted.
        TestSupport.idle(10);
    }

    @Test
    public void cameraAndMicrophoneGrantedThenLocationDenied() {
        // Video is asked for first and audio second.
        MediaRequest media = new MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(media);
        assertNotNull(rationaleWith("麦克风和相机权限使用说明:"));
        // The system request maps video to CAMERA and audio to RECORD_AUDIO, in the page's order.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(PackageManager.PERMISSION_GRANTED);
        // The page is granted audio before video, so the activity builds its own grant array
        // rather than echoing the request.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE}, media.granted);
        // The rationale panel is removed once the system has answered.
        assertNull(rationaleWith("麦克风和相机权限使用说明:"));

        // Stays false unless the callback is called with allow set to true, so a denial that never
        // calls back also passes.
        boolean[] allowed = {false};
        // A geolocation prompt for this origin; the lambda records the allow flag it is given.
        chrome.onGeolocationPermissionsShowPrompt("content://page", (origin, allow, retain) -> allowed[0] = allow);
        assertNotNull(rationaleWith("精确位置权限使用说明:"));
        answer(PackageManager.PERMISSION_DENIED);
        // A denied location produces a toast as well as the refusal.
        assertEquals("位置权限未开放", ShadowToast.getTextOfLatestToast());
        assertTrue(!allowed[0]);
        assertNull(rationaleWith("精确位置权限使用说明:"));

        // asked again once granted: the page gets it at once, no system request
        MediaRequest again = new MediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Kept so that identity can prove no new system request follows.
        ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        chrome.onPermissionRequest(again);
        // It is the same object, so the activity never asked the system again.
        assertTrue(last == shadowOf(activity).getLastRequestedPermission());
        assertNotNull(again.granted);
    }

    @Test
    public void microphoneDenied() {
        MediaRequest media = new MediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(media);
        assertNotNull(rationaleWith("麦克风权限使用说明:"));
        answer(PackageManager.PERMISSION_DENIED);
        // A denied microphone denies the page's request and grants nothing.
        assertTrue(media.denied);
        assertNull(media.granted);
    }

    @Test
    public void chosenPicturesGoBackToThePage() throws Exception {
        // The page's maximum number of pictures, passed as a string.
        activity.setSelectImgNum("3");
        // Two slots: the first for the pick, the second for the later cancel.
        Uri[][] chosen = new Uri[2][];
        int[] calls = {0};
        // Each call fills the next slot and counts itself.
        ValueCallback<Uri[]> callback = uris -> chosen[calls[0]++] = uris;
        // Otherwise the picker may ignore this open as a double click following an earlier test's.
        TestSupport.forgetPictureSelectorClicks();
        // True tells the WebView that the activity handles the chooser itself.
        assertTrue(chrome.onShowFileChooser((WebView) activity.findViewById(R.id.webview), callback, null));
        // The picker's config for this open; its result listener stands in for the user finishing
        // or cancelling.
        SelectorConfig config = SelectorProviders.getInstance().getSelectorConfig();
        // The string "3" arrives as the number 3.
        assertEquals(3, config.maxSelectNum);

        // An existing compressed file comes back as a file URI.
        File compressed = new File(activity.getCacheDir(), "luban_1.jpg");
        compressed.createNewFile();
        LocalMedia small = new LocalMedia();
        small.setCompressPath(compressed.getAbsolutePath());
        // With no compressed path, a media id of 5 gives the media store URI for image 5.
        LocalMedia original = new LocalMedia();
        original.setId(5);
        // A compressed path whose file does not exist is left out.
        LocalMedia gone = new LocalMedia();
        gone.setCompressPath(new File(activity.getCacheDir(), "luban_gone.jpg").getAbsolutePath());
        config.onResultCallListener.onResult(new ArrayList<>(Arrays.asList(small, original, gone)));
        // Three picks give two URIs, in pick order.
        assertArrayEquals(new Uri[] {Uri.fromFile(compressed), Uri.parse("content://media/external/images/media/5")}, chosen[0]);

        // After a result, cancelling calls back again with null: calls reaches 2 and slot 1 stays
        // null.
        config.onResultCallListener.onCancel();
        assertEquals(2, calls[0]);
        assertNull(chosen[1]);
    }

    @Test
    public void weChatAnswersReachThePageOnResume() {
        // Only created, not resumed, so onResp alone must store the answer and finish.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errCode = 0;
        auth.code = "code-123";
        entry.onResp(auth);
        assertTrue(entry.isFinishing());
        // The answer reaches the page only on the main activity's next resume.
        controller.pause().resume();
        // Auth answers go to onWxAuthCallback as one quoted JSON string with errCode and code.
        assertEquals("javascript:onWxAuthCallback(\"{\\\"errCode\\\":0,\\\"code\\\":\\\"code-123\\\"}\")", TestSupport.lastUrl(activity));
        // The stored auth answer is removed once it has been handed to the page.
        assertNull(activity.getSharedPreferences("wx_info", Context.MODE_PRIVATE).getString("auth_info", null));

        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        PayResp paid = new PayResp();
        paid.errCode = -2;
        pay.onResp(paid);
        controller.pause().resume();
        // A pay answer with only errCode set reaches onWxPayCallback with just that field.
        assertEquals("javascript:onWxPayCallback(\"{\\\"errCode\\\":-2}\")", TestSupport.lastUrl(activity));
    }
}
