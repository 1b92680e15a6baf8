package unnamed;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class RemoveReferenceCallback implements Function1 {
    public final int kind;
    public final long identifier;

    public RemoveReferenceCallback(long identifier, int kind) {
        this.kind = kind;
        this.identifier = identifier;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // kind 0 expects a Result and only logs a failure without rethrowing. Any other kind
        // expects a ProxyApi and removes the reference from it.
        switch (this.kind) {
            case 0:
                if (LibraryTypesKt.failureOf(obj) != null) {
                    Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: " + this.identifier);
                }
                // Returns Unit whether or not the removal failed.
                return Unit.INSTANCE;
            default:
                ((ProxyApi) obj).removeReference(ProxyCodes.codec, this.identifier);
                return null;
        }
    }
}
