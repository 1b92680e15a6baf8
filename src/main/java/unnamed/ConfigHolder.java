package unnamed;

public abstract class ConfigHolder {
    public final InstanceRecord config;

    public ConfigHolder(InstanceRecord instanceRecord) {
        // Fails fast with NullPointerException when the record is null.
        instanceRecord.getClass();
        this.config = instanceRecord;
    }
}
