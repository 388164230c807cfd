/*
 * Stand-in for the native "Player" library's Player.enableLog: the switch for the library's log.
 * The stand-in RDPlayer (ShadowRDPlayer) writes its events to android.util.Log while it is on.
 */
package standin.player;

import com.evvalia.player.Player;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Player.class, isInAndroidSdk = false)
public class ShadowPlayer {
    static volatile boolean log;

    @Implementation
    protected static void enableLog(boolean enable) {
        log = enable;
    }
}
