package unnamed;

import com.telravia.lobby.bullet_echo_lobby_manager.MainActivity;

public final class DispatchRunnable implements Runnable {
    public final MethodResult result;
    public final boolean value;

    public DispatchRunnable(MethodResult methodResult, boolean z) {
        this.result = methodResult;
        this.value = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LinkBridge linkBridge = MainActivity.linkBridge;
        Boolean bool = this.value;
        // Completes result with the stored flag, boxed to Boolean.
        this.result.success(bool);
    }
}
