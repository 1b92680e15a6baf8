package unnamed

import java.io.IOException

// The types JsonValueWriter and SerializerRegistry write through.

class FieldKey(@JvmField val name: String)

interface FieldWriter {
    @Throws(IOException::class)
    fun writeField(key: FieldKey, value: Any?): FieldWriter

    @Throws(IOException::class)
    fun writeIntField(key: FieldKey, value: Int): FieldWriter

    @Throws(IOException::class)
    fun writeLongField(key: FieldKey, value: Long): FieldWriter
}

interface ValueWriter {
    @Throws(IOException::class)
    fun writeString(value: String?): ValueWriter

    @Throws(IOException::class)
    fun writeBoolean(value: Boolean): ValueWriter
}

interface Encoder<T, C> {
    @Throws(IOException::class)
    fun encode(value: T, context: C)
}

/** Writes an object's fields; the writer opens and closes the object around it. */
fun interface Converter : Encoder<Any?, FieldWriter>

/** Writes one bare value. */
fun interface TypeAdapter : Encoder<Any?, ValueWriter>

/** The fallback for a class with no encoder: it fails naming the class. */
class DefaultConverter : Converter {
    override fun encode(value: Any?, context: FieldWriter) {
        throw EncodingException("Couldn't find encoder for type " + value!!.javaClass.canonicalName, null)
    }
}

class EncodingException(message: String, cause: Throwable?) : RuntimeException(message, cause)

object Preconditions {
    @JvmStatic
    fun fail(message: String) {
        throw IllegalStateException(message)
    }

    @JvmStatic
    fun failNull(message: String) {
        throw NullPointerException(message)
    }
}

class EncoderConfig(
    val objectEncoders: Map<Class<*>, Converter>,
    val valueEncoders: Map<Class<*>, TypeAdapter>,
    val fallback: Converter,
    val flags: Int,
)

class ModelA
class ModelB
class ModelC
class ModelD
class ModelE
class ModelF

/** Writes no field: SerializerRegistry's models carry none. */
open class NoFieldsEncoder : Converter {
    override fun encode(value: Any?, context: FieldWriter) {}
}

object TypeSerializerA : NoFieldsEncoder()
object TypeSerializerB : NoFieldsEncoder()
object TypeSerializerC : NoFieldsEncoder()
object TypeSerializerD : NoFieldsEncoder()
object TypeSerializerE : NoFieldsEncoder()
object TypeSerializerF : NoFieldsEncoder()
object TypeSerializerG : NoFieldsEncoder()
