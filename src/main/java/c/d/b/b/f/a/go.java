package c.d.b.b.f.a;

public final class go extends k43<go, fo> implements q53 {
    private static final go DEFAULT_INSTANCE = new go();
    private int zzb;
    private int zze;
    private int zzf;

    static {
        k43.t(go.class, DEFAULT_INSTANCE);
    }

    // Dispatches the message operations: initialization flag, message info, new instance, new builder and default instance.
    @Override
    public final Object u(int operation, Object firstArg, Object secondArg) {
        int step = operation - 1;
        if (step != 0) {
            if (step == 2) {
                return new z53(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            } else if (step == 3) {
                return new go();
            } else {
                if (step == 4) {
                    return new fo();
                } else {
                    return step != 5 ? null : DEFAULT_INSTANCE;
                }
            }
        } else {
            return (byte) 1;
        }
    }

    public static go getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
