package app.download;

/**
 * The call went through: the licence or trial state it checked or wrote is good.
 */
public final class SuccessState extends BaseResult {
    public static final SuccessState INSTANCE = new SuccessState();

    private SuccessState() {
    }
}
