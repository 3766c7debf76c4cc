/*
 * Robolectric test that creates JamaicaService and delivers one start command. It then checks
 * through the service shadow that the service went to the foreground with notification id 1 on
 * channel "100", titled with the app name, and that tapping the notification opens MainActivity.
 */
package com.lannelin.jimmycliff;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class JamaicaServiceTest {

    @Test
    public void startCommandPutsTheServiceInTheForegroundWithItsNotification() {
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        JamaicaService service = Robolectric.buildService(JamaicaService.class).create().startCommand(0, 1).get();

        ShadowService shadow = shadowOf(service);
        assertEquals(1, shadow.getLastForegroundNotificationId());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("100", notification.getChannelId());
        assertEquals(service.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
