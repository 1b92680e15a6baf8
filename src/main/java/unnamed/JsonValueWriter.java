package unnamed;

import android.util.Base64;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Streams values as JSON through one JsonWriter, choosing an encoder by the value's exact runtime
 * class.
 */
public final class JsonValueWriter implements FieldWriter, ValueWriter {
    public final boolean open;
    public final JsonWriter jsonWriter;
    public final Map objectEncoders;
    public final Map valueEncoders;
    public final Converter fallbackEncoder;
    public final boolean ignoreNullValues;

    public JsonValueWriter(
            BufferedWriter writer, HashMap objectEncoders, HashMap valueEncoders, DefaultConverter fallbackEncoder,
            boolean ignoreNullValues) {
        // open is final and always true, so ensureOpen never fails for this instance.
        this.open = true;
        this.jsonWriter = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    @Override // unnamed.FieldWriter
    public final FieldWriter writeField(FieldKey key, Object value) throws IOException {
        // Goes through writeNamedValue so ignoreNullValues applies to object fields.
        writeNamedValue(value, key.name);
        return this;
    }

    @Override
    public final ValueWriter writeString(String value) throws IOException {
        ensureOpen();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public final ValueWriter writeBoolean(boolean value) throws IOException {
        ensureOpen();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public final FieldWriter writeIntField(FieldKey key, int value) throws IOException {
        String name = key.name;
        ensureOpen();
        JsonWriter jsonWriter = this.jsonWriter;
        // Primitive fields always write their name, since they can never be null and so are never
        // skipped.
        jsonWriter.name(name);
        ensureOpen();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public final FieldWriter writeLongField(FieldKey key, long value) throws IOException {
        String name = key.name;
        ensureOpen();
        JsonWriter jsonWriter = this.jsonWriter;
        jsonWriter.name(name);
        ensureOpen();
        jsonWriter.value(value);
        return this;
    }

    /**
     * The order is null, Number, arrays, Collection, Map, objectEncoders, valueEncoders, Enum,
     * then the fallback. Boxed numbers and maps therefore never reach a registered encoder.
     */
    public final JsonValueWriter writeValue(Object obj) throws IOException {
        JsonWriter jsonWriter = this.jsonWriter;
        if (obj == null) {
            jsonWriter.nullValue();
        } else if (obj instanceof Number) {
            jsonWriter.value((Number) obj);
        } else {
            Class<?> cls = obj.getClass();
            if (cls.isArray()) {
                if (obj instanceof byte[]) {
                    byte[] bArr = (byte[]) obj;
                    ensureOpen();
                    // NO_WRAP: a byte array becomes one string without line breaks instead of a
                    // JSON array.
                    jsonWriter.value(Base64.encodeToString(bArr, Base64.NO_WRAP));
                } else {
                    jsonWriter.beginArray();
                    if (obj instanceof int[]) {
                        for (int i : (int[]) obj) {
                            jsonWriter.value(i);
                        }
                    } else if (obj instanceof long[]) {
                        for (long j : (long[]) obj) {
                            ensureOpen();
                            jsonWriter.value(j);
                        }
                    } else if (obj instanceof double[]) {
                        for (double d : (double[]) obj) {
                            jsonWriter.value(d);
                        }
                    } else if (obj instanceof boolean[]) {
                        for (boolean z : (boolean[]) obj) {
                            jsonWriter.value(z);
                        }
                    } else if (obj instanceof Number[]) {
                        for (Number number : (Number[]) obj) {
                            writeValue(number);
                        }
                    } else {
                        // Elements are written recursively, so null elements become JSON null and
                        // nested collections nest.
                        for (Object obj2 : (Object[]) obj) {
                            writeValue(obj2);
                        }
                    }
                    jsonWriter.endArray();
                }
            } else if (obj instanceof Collection) {
                Collection<Object> collection = (Collection) obj;
                jsonWriter.beginArray();
                for (Object obj3 : collection) {
                    writeValue(obj3);
                }
                jsonWriter.endArray();
            } else if (obj instanceof Map) {
                Map map = (Map) obj;
                jsonWriter.beginObject();
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    Object key = entry.getKey();
                    try {
                        // A non-String key fails the cast and is rethrown as EncodingException,
                        // naming the key and its class.
                        writeNamedValue(entry.getValue(), (String) key);
                    } catch (ClassCastException e) {
                        throw new EncodingException(String.format(
                                "Only String keys are currently supported in maps, got %s of type %s instead.",
                                key,
                                key.getClass()),
                                e);
                    }
                }
                jsonWriter.endObject();
            } else {
                Class<?> cls2 = obj.getClass();
                // The lookup matches the exact class only, so a subclass of a registered type
                // falls through to later branches.
                Encoder converter = (Converter) this.objectEncoders.get(cls2);
                if (converter != null) {
                    // objectEncoders write fields, so the writer opens and closes the surrounding
                    // object for them. valueEncoders write a bare value.
                    jsonWriter.beginObject();
                    converter.encode(obj, this);
                    jsonWriter.endObject();
                } else {
                    Encoder typeAdapter = (TypeAdapter) this.valueEncoders.get(cls2);
                    if (typeAdapter != null) {
                        typeAdapter.encode(obj, this);
                    } else if (obj instanceof Enum) {
                        // An enum without a registered encoder is written as its name() string.
                        writeString(((Enum) obj).name());
                    } else {
                        jsonWriter.beginObject();
                        this.fallbackEncoder.encode(obj, this);
                        jsonWriter.endObject();
                    }
                }
            }
        }
        return this;
    }

    public final JsonValueWriter writeNamedValue(Object obj, String str) throws IOException {
        boolean z = this.ignoreNullValues;
        JsonWriter jsonWriter = this.jsonWriter;
        // With ignoreNullValues the whole name/value pair is dropped for null; otherwise an
        // explicit null is written.
        if (z) {
            if (obj != null) {
                ensureOpen();
                jsonWriter.name(str);
                writeValue(obj);
            }
        } else {
            ensureOpen();
            jsonWriter.name(str);
            if (obj == null) {
                jsonWriter.nullValue();
            } else {
                writeValue(obj);
            }
        }
        return this;
    }

    public final void ensureOpen() {
        if (this.open) {
            return;
        }
        Preconditions.fail(
                "Parent context used since this context was created. Cannot use this context anymore.");
    }
}
