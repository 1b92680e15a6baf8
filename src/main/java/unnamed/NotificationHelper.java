package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.IBinder;

import com.telravia.lobby.bullet_echo_lobby_manager.ClipboardWatchService;
import com.telravia.lobby.bullet_echo_lobby_manager.MainActivity;
import com.telravia.lobby.bullet_echo_lobby_manager.TelraViaVpnService;

import java.util.Locale;

public abstract class NotificationHelper {
    public static NotificationChannel createStreamingChannel(String name) {
        // NotificationChannel exists only from API 26, so callers must check the version first.
        return new NotificationChannel("streaming", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static Locale.LanguageRange createLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }

    public static NotificationChannel createGuidesChannel(String name) {
        // One level below the high-importance channels created here.
        return new NotificationChannel("guides", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createMentionsChannel(String name) {
        return new NotificationChannel("mentions", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createNovedadesChannel(String name) {
        return new NotificationChannel("novedades", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createUpdateChannel(String name) {
        return new NotificationChannel("app_update", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createVpnChannel(String name) {
        // The ongoing notifications make no sound.
        return new NotificationChannel(TelraViaVpnService.CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createCaptureChannel(String name) {
        return new NotificationChannel(ClipboardWatchService.CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static JobWorkItem createJobWorkItem(Intent intent) {
        // JobWorkItem and JobScheduler.enqueue also require API 26.
        return new JobWorkItem(intent);
    }

    public static IBinder binderOf(BinderProvider binderProvider) {
        return binderProvider.getBinder();
    }

    public static Locale.LanguageRange parseLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }

    public static void noop() {
    }

    public static void deleteRoomPanelChannel(NotificationManager notificationManager) {
        notificationManager.deleteNotificationChannel("room_panel_fgs");
    }

    public static void enqueueJobWorkItem(JobScheduler jobScheduler, JobInfo jobInfo, JobWorkItem jobWorkItem) {
        jobScheduler.enqueue(jobInfo, jobWorkItem);
    }

    public static void startForegroundService(MainActivity mainActivity, Intent intent) {
        // A service started this way must call startForeground soon after, or the system stops it.
        mainActivity.startForegroundService(intent);
    }
}
