/*
 * Runs under Robolectric and drives a DartConsole by text commands. It creates web view 7 with a
 * JavaScript channel named Game, then loads a URL through the web.plugin_7 method channel. It then
 * sends hello on that channel and checks that the message reached Flutter as a postMessage call.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;


import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import console.DartConsole;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private final DartConsole console = new DartConsole();

    @Before
    public void start() {
        console.start();
    }

    @Test
    public void pageAndFlutterTalkThroughTheChannel() throws Exception {
        console.run("view web.plugin 7 {\"jsChannelName\": \"Game\"}");
        WebView view = (WebView) console.views.get(7).getView();
        assertEquals(true, console.run("web.plugin_7 loadUrl {\"url\": \"https://example.com/a.html\"}").value);
        // shadowOf gives the URL that Robolectric recorded for this WebView, since no page really
        // loads under the test runner.
        assertEquals("https://example.com/a.html", shadowOf(view).getLastLoadedUrl());
        console.run("js 7 Game hello");
        // The messenger keeps its invocations in order, so the message has to be the last call
        // sent.
        BinaryMessenger.Invocation last = console.messenger.invoked.get(console.messenger.invoked.size() - 1);
        assertEquals("web.plugin_7 postMessage hello", last.toString());
    }
}
