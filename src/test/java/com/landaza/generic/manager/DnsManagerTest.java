/*
 * Starts a local DNS server process once for the class and points the Robolectric device's active
 * network at it. Each test clears the DnsManager singleton, calls findUrlFromDns through find,
 * waits for the background refresh, then runs main-looper work so the callback results are
 * collected in the order they arrive.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the jobs against dnsmasq, the stand-in for the DNS server, on 127.0.0.2 (the default resolver is 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    /**
     * All three TXT records are published under this one name, and the expected missing-URL
     * messages name it as well.
     */
    private static final String DOMAIN = "txt-config.directory.example";
    private static Process dnsmasq;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    @BeforeClass
    public static void startDnsServer() throws Exception {
        // -k keeps the process in the foreground so destroy can stop it, and --no-resolv and
        // --no-hosts leave only the three TXT records below to answer from; each holds key|url,
        // and emptyUrl has nothing after the bar.
        dnsmasq = new ProcessBuilder("dnsmasq", "-k", "--no-resolv", "--no-hosts", "--pid-file",
                "--listen-address=127.0.0.2", "--bind-interfaces", "-p", "53",
                "--txt-record=" + DOMAIN + ",serverUrl|http://dns.example/",
                "--txt-record=" + DOMAIN + ",dnsOnlyUrl|http://dns.example/only",
                "--txt-record=" + DOMAIN + ",emptyUrl|").inheritIO().start();
        // Waits for a TCP connection, the transport prepare sets for lookups, and asserts on each
        // failure that the process is still alive, so a failed start ends the loop.
        while (true) {
            try (Socket socket = new Socket("127.0.0.2", 53)) {
                break;
            } catch (IOException e) {
                assertTrue(dnsmasq.isAlive());
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDnsServer() {
        dnsmasq.destroy();
    }

    @Before
    public void resetManagerAndPointDeviceAtDnsServer() throws Exception {
        // Nulls the private static singleton so no records cached by an earlier test survive; the
        // first lookup in each test then starts from nothing.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.2"));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
    }

    /** Calls findUrlFromDns and returns what reached the callback once the DNS refresh has finished. */
    private List<String> find(String key) throws Exception {
        List<String> results = new ArrayList<>();
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                results.add(url);
            }

            @Override
            public void onError(String message, int code) {
                results.add(code + " " + message);
            }
        });
        // SERIAL_EXECUTOR runs one task at a time in queue order, so this marker only counts down
        // after any refresh queued before it on that executor; the 60-second limit fails a hung
        // lookup.
        CountDownLatch refreshed = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(refreshed::countDown);
        assertTrue(refreshed.await(60, TimeUnit.SECONDS));
        // Delivers callbacks still queued on the main looper, so results is complete.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void defaultUrlComesAtOnceThenTheDnsRecordReplacesIt() throws Exception {
        // The first call answers with the default before anything is cached; the second sees the
        // record that the first refresh stored.
        assertEquals(List.of("https://www.staff-benefits.example/"), find(DnsManager.SERVER_URL));
        assertEquals(List.of("http://dns.example/"), find(DnsManager.SERVER_URL));
    }

    @Test
    public void urlPublishedOnlyInDnsIsFoundThroughTheDeviceDnsServer() throws Exception {
        assertEquals(List.of("http://dns.example/only"), find("dnsOnlyUrl"));
    }

    @Test
    public void missingUrlAndLostConnectionAreReported() throws Exception {
        // A key with no TXT record is reported with code -2.
        assertEquals(List.of("-2 " + context.getString(R.string.dns_missing_url, "absentUrl", DOMAIN)),
                find("absentUrl"));
        find("dnsOnlyUrl"); // this refresh caches every record, the empty one too
        assertEquals(List.of("-2 " + context.getString(R.string.dns_missing_url, "emptyUrl", DOMAIN)),
                find("emptyUrl"));
        // With no active network info, code -1 and the no-Internet message are reported instead.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertEquals(List.of("-1 " + context.getString(R.string.networking_noInternet_message)),
                find("absentUrl"));
    }
}
