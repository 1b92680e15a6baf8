package unnamed;

import java.util.HashMap;

public abstract class SerializerRegistry {
    public static final EncoderConfig serializers;

    static {
        HashMap map = new HashMap();
        HashMap map2 = new HashMap();
        DefaultConverter fallback = PhaseReporterHolder.defaultConverter;
        // Each class gets an encoder in map and is removed from map2, so it never has both kinds
        // of encoder.
        map.put(SerializerRegistry.class, TypeSerializerA.INSTANCE);
        map2.remove(SerializerRegistry.class);
        map.put(ModelA.class, TypeSerializerB.INSTANCE);
        map2.remove(ModelA.class);
        map.put(ModelB.class, TypeSerializerC.INSTANCE);
        map2.remove(ModelB.class);
        map.put(ModelC.class, TypeSerializerD.INSTANCE);
        map2.remove(ModelC.class);
        map.put(ModelD.class, TypeSerializerE.INSTANCE);
        map2.remove(ModelD.class);
        map.put(ModelE.class, TypeSerializerF.INSTANCE);
        map2.remove(ModelE.class);
        map.put(ModelF.class, TypeSerializerG.INSTANCE);
        map2.remove(ModelF.class);
        // The maps are copied, so the config does not share these local instances.
        serializers = new EncoderConfig(new HashMap(map), new HashMap(map2), fallback, 14);
    }
}
