/*
 * Checks that the chat plugin's show call opens the conversation screen with the client info sent
 * from Dart, and that the chat service stays open only while that screen is started.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.flutter.FlutterApp;
import com.meiqia.core.MQManager;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import console.DartConsole;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final DartConsole console = new DartConsole();

    @Before
    public void start() {
        console.start();
    }

    @Test
    public void showOpensTheChatScreenWhileItIsStarted() {
        console.call("mq.plugin", "initSDK", Collections.singletonMap("id", "key-2"));
        HashMap<String, String> info = new HashMap<>();
        info.put("name", "Li Lei");
        Map<String, Object> args = Collections.singletonMap("info", info);
        assertEquals(true, console.call("mq.plugin", "show", args).value);
        // Lets the started screen come up so it becomes the top activity.
        console.settle();
        MQConversationActivity chat = (MQConversationActivity) console.top();
        assertEquals(info, chat.getIntent().getSerializableExtra(MQConversationActivity.CLIENT_INFO));
        assertTrue(MQManager.getInstance(chat).isServiceOpen());
        // Index 1 is the chat screen; stopping it must close the service.
        console.activities.get(1).pause().stop();
        assertFalse(MQManager.getInstance(chat).isServiceOpen());

        // A show with no info still answers true, and afterwards the count of activities stays at
        // two.
        assertEquals(true, console.call("mq.plugin", "show", Collections.emptyMap()).value);
        console.settle();
        assertEquals(2, console.activities.size());
    }
}
