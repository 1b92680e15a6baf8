package unnamed;

public interface Transformer {
    /**
     * Maps one insets holder to another; implementations define the change.
     */
    WindowInsetsHolder apply(WindowInsetsHolder windowInsetsHolder);
}
