package com.cybetra.sdk.rest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cybetra.standin.CloudStandIn;
import com.cybetra.standin.OtaCloudStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VerifyHttpURL against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VerifyHttpURLTest {
    private static final String HOST = "http://127.0.0.1:8089";

    @After
    public void tearDown() {
        CloudStandIn.stop();
    }

    @Test
    public void onlyAnOkAnswerGoesToOnSuccess() throws Exception {
        CloudStandIn.start();
        OtaCloudStandIn.serve().put("/ota/update.zip", "zip");
        List<String> results = new ArrayList<>();
        CallBackListener listener = new CallBackListener() {
            @Override
            public void onSuccess(String response) {
                results.add("success " + response);
            }

            @Override
            public void onFailure(String error) {
                results.add("failure " + error);
            }
        };
        new VerifyHttpURL(HOST + "/ota/update.zip", false, "", listener).execute().get();
        new VerifyHttpURL(HOST + "/ota/missing.zip", false, "", listener).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("success " + HOST + "/ota/update.zip",
                "failure URL is not proper: " + HOST + "/ota/missing.zip"), results);
    }
}
