/*
 * A zero-argument lambda that branches on kind: kind 0 always throws the detached-fragment error,
 * and any other kind packs the payload's three longs into one BigInteger.
 */
package unnamed

import java.math.BigInteger
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class DispatchLambda(val kind: Int, val payload: Any?) : Lambda<Any>(0), Function0<Any> {
    override fun invoke(): Any {
        if (kind == 0) {
            payload as FragmentOwner?
            throw IllegalStateException("Can't access ViewModels from detached fragment")
        }
        val p = payload as LongTriple
        // Example: a=1, b=2, c=3 gives 2^64 + 2^33 + 3.
        return BigInteger.valueOf(p.a).shiftLeft(32).or(BigInteger.valueOf(p.b)).shiftLeft(32).or(
            BigInteger.valueOf(p.c)
        )
    }
}
