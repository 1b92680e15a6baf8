package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Máquina de estados de la sala: pasa a PARTIDA mientras haya entradas registradas y
 * vuelve a LOBBY cuando el registro lleva vacío al menos {@link #timeoutMillis} ms.
 */
public final class LobbyStateTracker {
    public int removedCount;  // Entradas caducadas eliminadas en la última poda.
    public final ClockFunction clock;
    public final HashMap<Object, Long> lastSeen;
    public LobbyState state;
    public long emptySince;  // Instante en que el registro quedó vacío; Long.MIN_VALUE = no vacío.
    public long timeoutMillis;

    public LobbyStateTracker(ClockFunction clock) {
        this.clock = clock;
        lastSeen = new HashMap<>();
        state = LobbyState.SIN_DATO;
        emptySince = Long.MIN_VALUE;
        timeoutMillis = 5000L;
    }

    /** Devuelve el nuevo estado, o null si no hubo cambio. */
    public final LobbyState evaluate(long now) {
        // Any registered entry forces PARTIDA and clears the empty timer, so a later empty spell
        // is timed from scratch.
        if (!lastSeen.isEmpty()) {
            this.emptySince = Long.MIN_VALUE;
            LobbyState next = LobbyState.PARTIDA;
            if (next == this.state) {
                return null;
            }
            this.state = next;
            return next;
        }
        LobbyState current = this.state;
        // An empty registry outside PARTIDA never starts the timer; only a running match can time
        // out back to LOBBY.
        if (current != LobbyState.PARTIDA) {
            this.emptySince = Long.MIN_VALUE;
            return null;
        }
        // The first evaluation that sees the registry empty starts the timer at this call's time.
        if (this.emptySince == Long.MIN_VALUE) {
            this.emptySince = now;
        }
        // Example: empty since 1000 with a 5000 ms timeout switches to LOBBY once now reaches
        // 6000.
        if (now - this.emptySince >= timeoutMillis) {
            this.emptySince = Long.MIN_VALUE;
            LobbyState next = LobbyState.LOBBY;
            if (next == current) {
                return null;
            }
            this.state = next;
            return next;
        }
        return null;
    }

    public final LobbyState prune() {
        long now = clock.invoke();
        Iterator<Map.Entry<Object, Long>> iterator = lastSeen.entrySet().iterator();
        int removed = 0;
        while (iterator.hasNext()) {
            // Descarta entradas sin actividad durante más de 2 horas.
            if (now - iterator.next().getValue() > 7200000L) {
                iterator.remove();
                removed++;
            }
        }
        removedCount = removed;
        // The timeout is reset only when this pass itself emptied the registry.
        if (removed > 0 && lastSeen.isEmpty()) {
            timeoutMillis = 5000L;
        }
        // Evaluates with the same clock reading used for pruning.
        return evaluate(now);
    }
}
