package com.elnezo.cuebiqsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnezo.cuebiqsdk.kotlinfeat.QTry;
import com.elnezo.cuebiqsdk.models.consent.GAID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashSet;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class ElnezoApiTest {

    @Test
    public void headersGiveTheirNameAndValue() {
        HttpHeader accept = new HttpHeader.Accept(StandardMediaType.JSON);
        assertEquals("accept", accept.getName());
        assertEquals("application/json; charset=utf-8", accept.getValue());
        HttpHeader auth = new HttpHeader.ElnezoAuth("key");
        assertEquals("x-beintoo-auth", auth.getName());
        assertEquals("key", auth.getValue());
        assertEquals("If-None-Match", new HttpHeader.IfNoneMatch("e1").getName());
    }

    @Test
    public void coverageFlagsFollowTheGaidStatus() {
        kotlin.Pair<String, String> optedOut = QueryParamFlags.Companion.forCoverage(new GAID.Available("id", GAID.Status.OPTED_OUT)).getFlags();
        kotlin.Pair<String, String> notOptedOut = QueryParamFlags.Companion.forCoverage(new GAID.Available("id", GAID.Status.NOT_OPTED_OUT)).getFlags();
        assertEquals("f", optedOut.getFirst());
        assertTrue(optedOut.getSecond().matches("11[01][01]0"));
        assertEquals("10" + optedOut.getSecond().substring(2), notOptedOut.getSecond());
    }

    @Test
    public void buildRequestCarriesItsHeaders() throws Exception {
        RequestConfiguration configuration = new RequestConfiguration(HttpAction.Get.INSTANCE,
                new LinkedHashSet<>(Arrays.asList(new HttpHeader.PackageName("com.example"), new HttpHeader.IpHeader("10.0.0.1"))),
                new URL("https://api.example/settings"));
        QTry<Request, ?> built = configuration.buildRequest();
        Request request = ((QTry.Success<Request>) built).getValue();
        assertEquals("com.example", request.header("x-elnezo-package"));
        assertEquals("10.0.0.1", request.header("x-forwarded-for"));
        assertEquals("GET", request.method());
    }

    @Test
    public void aFailureWhileBuildingComesBackAsAFailedTry() throws Exception {
        RequestConfiguration configuration = new RequestConfiguration(HttpAction.Get.INSTANCE,
                new LinkedHashSet<>(Arrays.asList(new HttpHeader.IfNoneMatch("bad\nvalue"))),
                new URL("https://api.example/settings"));
        assertTrue(configuration.buildRequest() instanceof QTry.Failure);
    }
}
