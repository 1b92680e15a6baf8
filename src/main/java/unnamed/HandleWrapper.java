package unnamed;

/**
 * Adds nothing to BaseHandle; it only passes the record to the superclass constructor.
 */
public final class HandleWrapper extends ConfigHolder {
    public HandleWrapper(InstanceRecord instanceRecord) {
        super(instanceRecord);
    }
}
